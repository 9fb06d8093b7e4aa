/*
 * Classifies the device's memory once, when the class loads, from the total reported in
 * /proc/meminfo. The static block stores level 0 for at most 2048 MB, 1 for at most 3076 MB, and
 * -1 above that or when reading fails. isLowRam reports true for levels 0 and 1.
 */
package com.nortazo.tamarind.utils;

import java.io.RandomAccessFile;

public final class RamUtils {
    private static final long LOW_RAM_LV0 = 2 * 1024;
    private static final long LOW_RAM_LV1 = 3076L;
    private static int lowRamLvl;

    public static long getRamSizeInMB() {
        long totalMemory = -1;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            // The first line of /proc/meminfo is MemTotal in kB. Stripping everything but digits
            // and dots leaves the number, which is then divided by 1024 to give MB.
            String load = reader.readLine();

            // Get the Number value from the string
            load = load.replaceAll("[^\\d.]", "");
            totalMemory = Long.parseLong(load);
            totalMemory /= 1024;
            reader.close();
        } catch (Exception ex) {
        }
        // Any read or parse failure leaves the -1 sentinel, which the static block treats as not
        // low on memory.
        return totalMemory;
    }

    static {
        long totalMemory = RamUtils.getRamSizeInMB();
        if (totalMemory != -1) {
            if (totalMemory <= LOW_RAM_LV0) {
                lowRamLvl = 0;
            } else if (totalMemory <= LOW_RAM_LV1) {
                lowRamLvl = 1;
            } else {
                lowRamLvl = -1;
            }
        } else {
            lowRamLvl = -1;
        }
    }

    public static boolean isLowRam() {
        return lowRamLvl != -1;
    }
}
