/*
 * Carries a comment id and, only when the two-argument constructor is used, a book id; with the
 * one-argument constructor getBookId returns null, which readers must handle.
 */
package com.nortazo.tamarind.model.event;

public class OnDeleteCommentEvent {

    private String commentId;
    private String bookId;

    public OnDeleteCommentEvent(String commentId) {
        this.commentId = commentId;
    }

    public OnDeleteCommentEvent(String commentId, String bookId) {
        this.commentId = commentId;
        this.bookId = bookId;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getBookId() {
        return bookId;
    }
}
