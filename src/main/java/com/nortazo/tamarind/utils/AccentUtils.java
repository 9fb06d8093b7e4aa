package com.nortazo.tamarind.utils;

import java.util.regex.Pattern;

/**
 * Removes Vietnamese diacritics and keeps everything else, case included: "Đà Nẵng" becomes
 * "Da Nang".
 */
public final class AccentUtils {
    private static final Pattern MARKS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    public static String normalize(String text) {
        String s = java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD);
        return MARKS.matcher(s).replaceAll("").replace('đ', 'd').replace('Đ', 'D');
    }
}
