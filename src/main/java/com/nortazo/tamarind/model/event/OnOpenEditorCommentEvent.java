/*
 * Immutable event holding a reference to one Comment.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.Comment;

public class OnOpenEditorCommentEvent {
    private Comment comment;

    public OnOpenEditorCommentEvent(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
