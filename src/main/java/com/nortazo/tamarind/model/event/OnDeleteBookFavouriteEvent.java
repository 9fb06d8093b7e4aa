/*
 * Carries a single book id string, set once by the constructor.
 */
package com.nortazo.tamarind.model.event;

public class OnDeleteBookFavouriteEvent {

    private String bookId;

    public OnDeleteBookFavouriteEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }

}
