/*
 * Folds text into lowercase, accent-free forms for keyword search and builds keyword arrays from
 * them. Every normalize variant decomposes to NFD, strips combining marks, maps đ and Đ to d,
 * drops BOM and no-break space characters, then lowercases and trims. normalize2 also deletes
 * everything except ASCII letters, digits and spaces, while normalize3 turns punctuation into
 * spaces and collapses repeated spaces. buildSequenceKeyword, buildExactKeyword and buildKeyword
 * each run their input through one or two of these variants.
 */
package com.nortazo.tamarind.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public final class Normalizer {
    public Normalizer() {
    }

    public static String normalize(String aStr) {
        if (aStr == null) {
            return aStr;
        }
        // NFD splits a letter such as "ả" into "a" plus combining marks, which the pattern
        // removes. "đ" has no decomposition, so it needs the explicit replacements.
        String s = java.text.Normalizer.normalize(aStr.trim(), java.text.Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        String s1 = pattern.matcher(s).replaceAll("");
        String s2 = s1.replaceAll("đ", "d");
        String s3 = s2.replaceAll("Đ", "d");

        String s4 = s3.replaceAll("\uFEFF", ""); // remove BOM marker

        return s4.replaceAll("\u00a0", "").toLowerCase().trim();
    }

    public static String normalize2(String aStr) {
        if (aStr == null) {
            return aStr;
        }
        String s = java.text.Normalizer.normalize(aStr.trim(), java.text.Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        String s1 = pattern.matcher(s).replaceAll("");
        String s2 = s1.replaceAll("đ", "d");
        String s3 = s2.replaceAll("Đ", "d");
        // This step runs after accents are stripped, so "Tình yêu!" becomes "Tinh yeu" instead of
        // losing its accented letters. Characters from other scripts are removed entirely.
        String s4 = s3.replaceAll("[^a-zA-Z0-9 ]", "");
        String s5 = s4.replaceAll(" +", " ");

        String s6 = s5.replaceAll("\uFEFF", ""); // remove BOM marker

        return s6.replaceAll("\u00a0", "").toLowerCase().trim();
    }

    public static String normalize3(String aStr) {
        if (aStr == null) {
            return aStr;
        }
        aStr = aStr.trim();
        String s = java.text.Normalizer.normalize(aStr, java.text.Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

        // Each listed punctuation character becomes a space, so "A-B" yields the words "a b". The
        // en dash and square brackets are replaced in separate steps below.
        Pattern pattern2 = Pattern.compile("[&\\/\\\\#,+()$~%!.„'\":*‚^_¤?<>|@ª{«»§}©®™-]");

        String s1 = pattern.matcher(s).replaceAll("");
        String s2 = s1.replaceAll("đ", "d");
        String s3 = s2.replaceAll("Đ", "d");
        String s4 = pattern2.matcher(s3).replaceAll(" ");
        String s5 = s4.replaceAll("[–]", " ");
        String s6 = s5.replaceAll("\\[", " ");
        String s7 = s6.replaceAll("\\]", " ");
        // Collapses the space runs those replacements create: "x , y" becomes "x   y", then "x y".
        String s8 = s7.replaceAll(" +", " ");

        String s10 = s8.replaceAll("\uFEFF", ""); // remove BOM marker

        String s11 = s10.replaceAll("\u00a0", "");

        return s11.toLowerCase().trim();
    }

    /**
     * Returns every contiguous run of words starting at each word, with duplicates removed and
     * first-seen order kept. For example, "a b c" gives [a, a b, a b c, b, b c, c]. The output
     * grows quadratically with the word count, and a blank input gives an empty array.
     */
    public static String[] buildSequenceKeyword(String aStr) {
        if (aStr == null) {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }
        String normStr = normalize3(aStr);
        String[] splits = normStr.split(" ");
        Set<String> sKeywords = new LinkedHashSet<>();
        // every contiguous word sequence starting at each word
        for (int i = 0; i < splits.length; i++) {
            String temp = "";
            for (int j = i; j < splits.length; j++) {
                temp = temp + " " + splits[j];
                // Needed because of the leading-space join: an empty normalized string splits into
                // a single "", which would otherwise add an empty keyword.
                if (StringUtils.isNotBlank(temp)) {
                    sKeywords.add(temp.trim());
                }
            }
        }
        return sKeywords.toArray(new String[sKeywords.size()]);
    }

    /**
     * The set drops the duplicate when normalize and normalize2 agree, so the array holds one or
     * two strings. A null input makes both return null and yields an array with one null element.
     */
    public static String[] buildExactKeyword(String aStr) {
        Set<String> sKeywords = new HashSet<>();
        sKeywords.add(normalize(aStr));
        sKeywords.add(normalize2(aStr));
        return sKeywords.toArray(new String[sKeywords.size()]);
    }

    /**
     * Splits the normalize form on single spaces without collapsing them, so "a  b" gives [a, "",
     * b].
     */
    public static String[] buildKeyword(String aStr) {
        if (aStr == null) {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }
        String normStr = normalize(aStr);
        String[] splits = normStr.split(" ");
        return splits;
    }

    /**
     * For testing
     */
    public static void main(String[] args) {
        String[] keywords = buildKeyword("ảnh gái xinh");
        System.out.println(Arrays.toString(keywords));
    }
}
