package com.dorravik.intra.utils.fpauth;

import android.hardware.fingerprint.FingerprintManager;

/**
 * What FingerPrintAuthHelper reports to the screen that asked for a fingerprint.
 */
public interface FingerPrintAuthCallback {

    void onNoFingerPrintHardwareFound();

    void onNoFingerPrintRegistered();

    /**
     * Sent instead of every other callback on versions before Android 6.0, which have no
     * FingerprintManager.
     */
    void onBelowMarshmallow();

    /**
     * cryptoObject is null, because startAuth passes no crypto object to authenticate.
     */
    void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject);

    /**
     * @param errorCode    FingerPrintAuthHelper.CANNOT_RECOGNIZE_ERROR, RECOVERABLE_ERROR or NON_RECOVERABLE_ERROR
     * @param errorMessage the system's message, where it gives one
     */
    void onAuthFailed(int errorCode, String errorMessage);
}
