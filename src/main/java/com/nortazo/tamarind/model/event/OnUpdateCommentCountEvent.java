/*
 * Event describing a comment-count change. The constructor fixes the comment id, book id and an
 * int plus value. The count is a boxed Long that stays null until setCount is called.
 */
package com.nortazo.tamarind.model.event;

public class OnUpdateCommentCountEvent {
    private int plus;
    private String bookId;
    private String commentId;
    private Long count;

    public OnUpdateCommentCountEvent(String commentId, String bookId, int plus) {
        this.commentId = commentId;
        this.bookId = bookId;
        this.plus = plus;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getBookId() {
        return bookId;
    }

    public int getPlus() {
        return plus;
    }

    /**
     * Returns null unless setCount ran, so unboxing it without a check can throw.
     */
    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }
}
