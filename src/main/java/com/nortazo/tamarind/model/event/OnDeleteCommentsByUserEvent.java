/*
 * Carries one user id string, fixed when the object is built.
 */
package com.nortazo.tamarind.model.event;

public class OnDeleteCommentsByUserEvent {
    private String userId;

    public OnDeleteCommentsByUserEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
