/*
 * Pairs a Comment with a boolean edit flag; both are set once in the constructor and exposed only
 * through getters.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.Comment;

public class OnUpdateQuoteEvent {

    private Comment comment;
    private boolean isEdit;

    public OnUpdateQuoteEvent(Comment comment, boolean isEdit) {
        this.comment = comment;
        this.isEdit = isEdit;
    }

    public Comment getComment() {
        return comment;
    }

    public boolean isEdit() {
        return isEdit;
    }
}
