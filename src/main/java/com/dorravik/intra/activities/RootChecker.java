package com.dorravik.intra.activities;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device appears to be rooted: a build signed with test keys,
 * or a su binary in one of the usual system paths.
 */
public class RootChecker {

    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    /**
     * Static checks only; no instances.
     */
    private RootChecker() {

    }

    /**
     * Stops at the first hit. false only means none of these checks matched.
     */
    public static boolean isDeviceRooted() {
        String buildTags = Build.TAGS;
        // Build.TAGS can be null.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
