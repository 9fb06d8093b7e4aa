/*
 * Carries a single book id string, set once by the constructor with no setter.
 */
package com.nortazo.tamarind.model.event;

public class OnDeleteBookDownloadingFileEvent {
    private String bookId;

    public OnDeleteBookDownloadingFileEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
