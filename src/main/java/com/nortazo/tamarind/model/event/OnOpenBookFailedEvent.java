/*
 * Immutable event pairing a book id with a file path, both fixed at construction and returned
 * unchanged.
 */
package com.nortazo.tamarind.model.event;

public class OnOpenBookFailedEvent {
    private String bookId;
    private String filePath;

    public OnOpenBookFailedEvent(String bookId, String filePath) {
        this.bookId = bookId;
        this.filePath = filePath;
    }

    public String getBookId() {
        return bookId;
    }

    public String getFilePath() {
        return filePath;
    }
}
