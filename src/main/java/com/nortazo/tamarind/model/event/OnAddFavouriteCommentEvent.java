/*
 * Carries a single comment id, set by the constructor and never changed afterwards.
 */
package com.nortazo.tamarind.model.event;

public class OnAddFavouriteCommentEvent {
    private String commentId;

    public OnAddFavouriteCommentEvent(String commentId) {
        this.commentId = commentId;
    }

    public String getCommentId() {
        return commentId;
    }
}
