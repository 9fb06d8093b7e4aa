/*
 * Immutable event carrying one book id string.
 */
package com.nortazo.tamarind.model.event;

public class OnOpenBookEvent {
    private String bookId;

    public OnOpenBookEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
