/*
 * Carries a single book id string, set once by the constructor.
 */
package com.nortazo.tamarind.model.event;

public class OnDeleteOneReadBookEvent {

    private String bookId;

    public OnDeleteOneReadBookEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }

}
