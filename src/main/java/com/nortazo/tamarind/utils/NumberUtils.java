/*
 * Formats numbers as strings. Coordinates get a dot decimal separator and up to eight fraction
 * digits, counts get dot grouping, and view counts are shortened with K, M or B suffixes.
 */
package com.nortazo.tamarind.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class NumberUtils {
    private static final DecimalFormatSymbols usSymbols = new DecimalFormatSymbols(Locale.US);

    public static String formatCoordinate(final double aNumber) {
        // The separators are fixed so the output does not depend on the device locale. The "#.#"
        // pattern has no grouping, so 1234.5 gives "1234.5".
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
        dfs.setDecimalSeparator('.');
        dfs.setGroupingSeparator(',');
        DecimalFormat formatter = new DecimalFormat("#.#", dfs);
        formatter.setMaximumFractionDigits(8);
        return formatter.format(aNumber);
    }

    /**
     * Dot grouping, so 1234567 gives "1.234.567".
     */
    public static String formatNumber(final long aNumber) {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
        dfs.setDecimalSeparator(',');
        dfs.setGroupingSeparator('.');
        DecimalFormat formatter = new DecimalFormat("#,###", dfs);
        formatter.setMaximumFractionDigits(0);
        return formatter.format(aNumber);
    }
    
    public static String formatViewCount(final long aNumber) {
        try {
            if (aNumber <=0) return "0";
            final String[] units = new String[]{"", "K", "M", "B"};
            // Counts thousands groups: 1,500 gives log10 3.18 / 3, so 1 (K), and 2,500,000 gives 2
            // (M). Values from 10^12 upward are clamped to B.
            int digitGroups = (int) (Math.log10((double) aNumber) / Math.log10(1000));

            if (digitGroups > units.length - 1) {
                digitGroups = units.length - 1;
            }

            // Divides by 1000^digitGroups and keeps one decimal with HALF_DOWN. For example, 1,550
            // becomes 1.55, then 1.5, giving "1.5K". 999,999 becomes 999.999, then 1000.0, giving
            // "1,000K".
            BigDecimal roundedValue = BigDecimal.valueOf(aNumber / Math.pow(1000, digitGroups)).setScale(1, RoundingMode.HALF_DOWN);

            return new DecimalFormat("#,##0.#", NumberUtils.usSymbols).format(roundedValue.doubleValue()) + units[digitGroups];
        } catch (Exception e) {
            return new DecimalFormat("#,##0.#", NumberUtils.usSymbols).format(aNumber);
        }
    }
}
