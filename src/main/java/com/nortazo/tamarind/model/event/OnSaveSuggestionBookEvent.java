/*
 * Immutable event carrying one book id string.
 */
package com.nortazo.tamarind.model.event;

public class OnSaveSuggestionBookEvent {
    private String bookId;

    public OnSaveSuggestionBookEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
