/*
 * Carries a book id and an optional chapter id; the one-argument constructor leaves chapterId
 * null, which readers of getChapterId must handle.
 */
package com.nortazo.tamarind.model.event;

public class OnDownloadedFileReadyEvent {
    private String bookId;
    private String chapterId;

    public OnDownloadedFileReadyEvent(String bookId) {
        this.bookId = bookId;
    }

    public OnDownloadedFileReadyEvent(String bookId, String chapterId) {
        this.bookId = bookId;
        this.chapterId = chapterId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getChapterId() {
        return chapterId;
    }
}
