package com.dorravik.intra.utils.fpauth;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class FingerPrintUtils {

    private FingerPrintUtils() {

    }

    /** Opens the system's security settings, where fingerprints are registered. */
    public static void openSecuritySettings(Context context) {
        // Pass an Activity: the intent has no FLAG_ACTIVITY_NEW_TASK, which starting from other
        // contexts needs.
        context.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }
}
