/*
 * Event that may carry a book id; the no-argument constructor leaves it null.
 */
package com.nortazo.tamarind.model.event;

public class OnUpdateCommentEvent {
    private String bookId;

    public OnUpdateCommentEvent() {
    }

    public OnUpdateCommentEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
