/*
 * Collects device and display properties into a string map for reporting. The four groups each sit
 * in their own try block, so a failure in one is logged and the map still returns whatever the
 * others added. Some values appear twice under different keys, such as Model and MODEL.
 */
package com.nortazo.tamarind.utils;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nortazo.tamarind.MyApplication;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DeviceInfoUtils {
    public static Map<String, String> getDetails() {
        // LinkedHashMap keeps keys in the order they are put, so readers see the groups in
        // sequence.
        Map<String, String> map = new LinkedHashMap<>();

        try {
            // Manufacturer details
            final String osVersion = System.getProperty("os.version"); // OS version
            final String device = Build.DEVICE; // Device
            final String model = Build.MODEL; // Model
            final String product = Build.PRODUCT; // Product

            // These puts run only after all four reads succeed, so a failed read adds none of
            // these keys.
            map.put("OS version", osVersion);
            map.put("Device", device);
            map.put("Model", model);
            map.put("Product", product);
        } catch (Exception e) {
            Log.d("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }

        try {
            String releaseVersion = android.os.Build.VERSION.RELEASE; // Build.VERSION.RELEASE
            // The SDK level is an int, turned into text so that every map value is a String.
            String version = String.valueOf(Build.VERSION.SDK_INT); // Build.VERSION.SDK_INT
            String board = android.os.Build.BOARD; // Build.BOARD
            String bootloader = android.os.Build.BOOTLOADER; // Build.BOOTLOADER
            String brand = Build.BRAND; // Build.BRAND
            String display = Build.DISPLAY; // Build.DISPLAY
            String hardware = Build.HARDWARE; // Build.HARDWARE
            String host = Build.HOST; // Build.HOST
            String buildId = Build.ID; // Build.ID
            String manufacturer = Build.MANUFACTURER; // Build.MANUFACTURER
            String model = Build.MODEL; // Build.MODEL
            String product = Build.PRODUCT; // Build.PRODUCT
            String serial = Build.SERIAL; // Build.SERIAL
            String tags = Build.TAGS; // Build.TAGS
            // The build time is a long timestamp, stored as its decimal text.
            String time = String.valueOf(Build.TIME); // Build.TIME
            String type = Build.TYPE; // Build.TYPE
            String unknown = android.os.Build.UNKNOWN; // Build.UNKNOWN
            // USER is always stored as an empty string rather than read from Build.
            String user = ""; // Build.USER

            map.put("VERSION.RELEASE", releaseVersion);
            map.put("VERSION.SDK.NUMBER", version);
            map.put("BOARD", board);
            map.put("BOOTLOADER", bootloader);
            map.put("BRAND", brand);
            map.put("DISPLAY", display);
            map.put("HARDWARE", hardware);
            map.put("HOST", host);
            map.put("ID", buildId);
            map.put("MANUFACTURER", manufacturer);
            map.put("MODEL", model);
            map.put("PRODUCT", product);
            map.put("SERIAL", serial);
            map.put("TAGS", tags);
            map.put("TIME", time);
            map.put("TYPE", type);
            map.put("UNKNOWN", unknown);
            map.put("USER", user);
        } catch (Exception e) {
            Log.d("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }

        try {
            // Relies on the application context from MyApplication; if that lookup throws, this
            // group is skipped and logged.
            String screenWidth = String.valueOf(MyApplication.getAppContext().getResources().getDisplayMetrics().widthPixels);
            String screenHeight = String.valueOf(MyApplication.getAppContext().getResources().getDisplayMetrics().heightPixels);

            map.put("ScreenWidth", screenWidth);
            map.put("ScreenHeight", screenHeight);
        } catch (Exception e) {
            Log.d("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }

        try {
            // Get DisplayMetrics object
            DisplayMetrics displayMetrics = MyApplication.getAppContext().getResources().getDisplayMetrics();
            // Get screen density and DPI
            float density = displayMetrics.density;
            // Derived as density times the 160 dpi baseline instead of being read directly; e.g.
            // density 2.75 gives 440.
            int densityDpi = (int) (displayMetrics.density * 160.0f);

            map.put("Density", String.valueOf(density));
            map.put("DensityDpi", String.valueOf(densityDpi));
        } catch (Exception e) {
            Log.d("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        // Never null; after failures it just holds fewer entries.
        return map;
    }
}
