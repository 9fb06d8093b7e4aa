/*
 * Three story status labels kept as exact strings, two of them Vietnamese with diacritics.
 */
package com.nortazo.tamarind.model;

public final class StoryStatusConst {
    public static final String FULL = "Full";
    public static final String IN_PROGRESS = "Đang ra";
    public static final String COMPLETED = "Hoàn Thành";
}
