/*
 * Answers device questions for the app: a hashed device ID, a display name, brand checks against
 * Build fields, the app's data directory, and whether developer options are on.
 */
package com.nortazo.tamarind.utils;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

import java.io.File;
import java.util.Optional;

import org.apache.commons.lang3.text.WordUtils;

public final class DeviceUtils {
    public static final String XIAOMI = "xiaomi";
    public static final String POCO = "poco";

    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Returns MD5 of ANDROID_ID in upper-case hex instead of the raw ID, so the result stays
        // only as stable as ANDROID_ID.
        return DataUtils.MD5Hash(androidId).toUpperCase();
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // A case-sensitive prefix test; e.g. manufacturer abc and model Z2 give "Abc Z2", while
        // model "abc Z2" also gives "Abc Z2" without repeating the maker.
        if (model.startsWith(manufacturer)) {
            return WordUtils.capitalize(model);
        } else {
            return WordUtils.capitalize(manufacturer) + " " + model;
        }
    }

    public static boolean isXiaomi() {
        return isXiaomiDevices() || isPocoDevices();
    }

    public static boolean isXiaomiDevices() {
        // Matches when brand or manufacturer equals the constant ignoring case, or when the
        // lower-cased fingerprint contains it.
        return Build.BRAND.equalsIgnoreCase(XIAOMI)
                || Build.MANUFACTURER.equalsIgnoreCase(XIAOMI)
                || Build.FINGERPRINT.toLowerCase().contains(XIAOMI);
    }

    public static boolean isPocoDevices() {
        return Build.BRAND.equalsIgnoreCase(POCO)
                || Build.MANUFACTURER.equalsIgnoreCase(POCO)
                || Build.FINGERPRINT.toLowerCase().contains(POCO);
    }

    public static String getInternalStorageDataDir(Context context) throws Exception {
        // Context.getDataDir needs API level 24 or later.
        File dataDir = context.getDataDir();
        return new File(dataDir, "").getAbsolutePath();
    }

    /*
    This method return the initial part of a given path corresponding to your app's Data Dir
     */
    public static Optional<String> extractInternalStorageDataDirFromPath(Context context, String pathFullName) {
        try {
            String packageName = context.getApplicationContext().getPackageName();

            if (pathFullName.contains(packageName)) {
                // Keeps the path up to the end of the first occurrence of the package name; e.g.
                // /data/user/0/com.a.b/files with package com.a.b gives /data/user/0/com.a.b. A
                // null path or any exception yields empty.
                return Optional.of(pathFullName.substring(0, pathFullName.indexOf(packageName) + packageName.length()));
            }
        } catch (Exception ignored) {
        }
        return Optional.empty();
    }

    public static boolean isDevelopmentSettingsEnabled(Context context) {
        // Check if developer restrictions are enabled on the device.
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // The default of 1 on eng builds applies only when the setting is absent.
        boolean developerSettingsEnabled = Settings.Global.getInt(
                context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                Build.TYPE.equals("eng") ? 1 : 0) != 0;

        // True only when debugging features are not restricted for the user and the setting is
        // non-zero.
        return !userManager.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES) && developerSettingsEnabled;
    }

}
