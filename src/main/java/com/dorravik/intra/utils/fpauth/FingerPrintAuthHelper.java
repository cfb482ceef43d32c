/*
 * Runs one fingerprint check on the framework's FingerprintManager and turns each outcome into a
 * call on the screen's FingerPrintAuthCallback. startAuth first checks, in order, for an Android
 * version below M, absent hardware and no enrolled finger. It reports the first of these that
 * applies and returns. Otherwise it starts listening under a fresh CancellationSignal, which
 * stopAuth cancels. The framework's own error and help codes are dropped and replaced by this
 * class's three constants, while the system's text is passed along.
 */
package com.dorravik.intra.utils.fpauth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Listens for a fingerprint on the framework's FingerprintManager and reports to a FingerPrintAuthCallback.
 */
public class FingerPrintAuthHelper {

    /** A finger was read but not recognised. */
    public static final int CANNOT_RECOGNIZE_ERROR = 456;
    /** The sensor asks for another try (dirty sensor, finger moved too fast...). */
    public static final int RECOVERABLE_ERROR = 843;
    /** The sensor stopped listening (locked out, cancelled...). */
    public static final int NON_RECOVERABLE_ERROR = 566;

    private final Context mContext;
    private final FingerPrintAuthCallback mCallback;
    /**
     * Non-null from the listen that startAuth begins until stopAuth runs; cancelling it ends that
     * listen.
     */
    private CancellationSignal mCancellationSignal = null;

    private FingerPrintAuthHelper(Context context, FingerPrintAuthCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Each call builds a separate helper, and helpers share no state.
     */
    public static FingerPrintAuthHelper getHelper(Context context, FingerPrintAuthCallback callback) {
        return new FingerPrintAuthHelper(context, callback);
    }

    public void startAuth() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mCallback.onBelowMarshmallow();
            return;
        }
        FingerprintManager manager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null || !manager.isHardwareDetected()) {
            mCallback.onNoFingerPrintHardwareFound();
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            mCallback.onNoFingerPrintRegistered();
            return;
        }
        // Ends any earlier listen first, so calling startAuth twice leaves only one listen active.
        stopAuth();
        mCancellationSignal = new CancellationSignal();
        // Passes no crypto object and no flags; the null handler leaves callback delivery to the
        // framework's default.
        manager.authenticate(null, mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                mCallback.onAuthFailed(NON_RECOVERABLE_ERROR, String.valueOf(errString));
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                mCallback.onAuthFailed(RECOVERABLE_ERROR, String.valueOf(helpString));
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                mCallback.onAuthSuccess(result.getCryptoObject());
            }

            @Override
            public void onAuthenticationFailed() {
                // A read that matched no enrolled finger. The framework gives no text for it, so
                // the message is null.
                mCallback.onAuthFailed(CANNOT_RECOGNIZE_ERROR, null);
            }
        }, null);
    }

    /**
     * With nothing listening it does nothing, so a second call or a call before startAuth has no
     * effect.
     */
    public void stopAuth() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }
}
