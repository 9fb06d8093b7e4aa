package com.nortazo.tamarind.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

/**
 * Caches the app's version name, version code and first-install time in static fields for the
 * getters. loadVersion must run first; until it does, or if the package lookup fails, the getters
 * return an empty name, 0 and 0.
 */
public final class AppUtils {

    private static String versionName = "";
    private static int versionCode;
    private static long firstInstallTime;

    public static void loadVersion(Context context) {
        try {
            // The package manager is queried through the application context, so any Context the
            // caller passes works.
            PackageInfo pinfo = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getApplicationContext()
                            .getPackageName(), 0);
            versionName = pinfo.versionName;
            versionCode = pinfo.versionCode;
            firstInstallTime = pinfo.firstInstallTime;
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static String getVersion() {
        return versionName;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static long getFirstInstallTime() {
        return firstInstallTime;
    }
}
