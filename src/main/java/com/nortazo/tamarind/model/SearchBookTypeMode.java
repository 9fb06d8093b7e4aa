/*
 * Book-type filter for search that maps each mode to a type string, e.g. STORY gives story_epub;
 * ALL holds null, so its getType returns null.
 */
package com.nortazo.tamarind.model;

public enum SearchBookTypeMode {
    ALL(null),
    EBOOK("epub"),
    STORY("story_epub"),
    SUMMARY("summary_epub"),
    AUDIO("audio"),
    COMIC("comic"),
    POEM("poem");

    private String type;

    SearchBookTypeMode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
