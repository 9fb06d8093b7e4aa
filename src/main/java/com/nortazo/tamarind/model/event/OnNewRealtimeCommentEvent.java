/*
 * Immutable event wrapping the Comment reference passed to its constructor.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.Comment;

public class OnNewRealtimeCommentEvent {
    private Comment comment;

    public OnNewRealtimeCommentEvent(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
