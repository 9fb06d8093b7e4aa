/*
 * Carries a single book id given at construction, readable only through getBookId.
 */
package com.nortazo.tamarind.model.event;

public class OnAddFavouriteBookEvent {
    private String bookId;

    public OnAddFavouriteBookEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
