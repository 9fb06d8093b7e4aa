/*
 * Event that may carry a book id; the no-argument constructor leaves it null.
 */
package com.nortazo.tamarind.model.event;

public class OnNewCommentEvent {
    private String bookId;

    public OnNewCommentEvent() {

    }

    public OnNewCommentEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
