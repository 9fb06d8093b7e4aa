package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.Chapter;

/**
 * A chapter tapped in a table of contents, with its list position.
 */
public class OnOpenChapterEvent {
    private Chapter chapter;
    private int position;

    public OnOpenChapterEvent(Chapter chapter, int position) {
        this.chapter = chapter;
        this.position = position;
    }

    public Chapter getChapter() {
        return chapter;
    }
}
