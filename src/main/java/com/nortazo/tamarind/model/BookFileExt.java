/*
 * Book file extension strings, lowercase and without a leading dot.
 */
package com.nortazo.tamarind.model;

public final class BookFileExt {
    public static final String mobi = "mobi";
    public static final String azw3 = "azw3";
    public static final String jpge = "jpge";
    public static final String jpg = "jpg";
    public static final String webp = "webp";
    public static final String json = "json";
    public static final String pdf = "pdf";
    public static final String epub = "epub";
    public static final String mp3 = "mp3";
}
