/*
 * Immutable event pairing a book id with a list of Chapter objects. The list reference is stored
 * and returned as given, not copied.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.Chapter;

import java.util.List;

public class OnUpdateChapterEvent {
    private String bookId;
    private List<Chapter> chapters;

    public OnUpdateChapterEvent(String bookId, List<Chapter> chapters) {
        this.bookId = bookId;
        this.chapters = chapters;
    }

    public String getBookId() {
        return bookId;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }
}
