/*
 * Carries a comment id, a star count and an int plus value from the constructor, and a book id
 * that starts null and can only be filled in afterwards through setBookId.
 */
package com.nortazo.tamarind.model.event;

public class OnAddCommentStarEvent {
    private String commentId;
    private long starCount;
    private String bookId;
    private int plus;

    /**
     * Leaves bookId null, so a caller that needs it must call setBookId before handing the object
     * on.
     */
    public OnAddCommentStarEvent(String commentId, long starCount, int plus) {
        this.commentId = commentId;
        this.starCount = starCount;
        this.plus = plus;
    }

    public String getCommentId() {
        return commentId;
    }

    public long getStarCount() {
        return starCount;
    }

    public int getPlus() {
        return plus;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }
}
