/*
 * Holds a child comment's id with its parent comment's id, a star count and an int plus value, all
 * fixed at construction with no setters.
 */
package com.nortazo.tamarind.model.event;

public class OnAddChildCommentStarEvent {
    private String parentCommentId;
    private String commentId;
    /**
     * Stored as a long, so the count is not limited to the int range.
     */
    private long starCount;
    private int plus;

    public OnAddChildCommentStarEvent(String parentCommentId, String commentId, long starCount, int plus) {
        this.parentCommentId = parentCommentId;
        this.commentId = commentId;
        this.starCount = starCount;
        this.plus = plus;
    }

    public String getParentCommentId() {
        return parentCommentId;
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
}
