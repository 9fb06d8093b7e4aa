/*
 * Event pairing a Comment with an Activity reference. The event keeps the Activity reachable for
 * as long as the event object itself is held.
 */
package com.nortazo.tamarind.model.event;

import android.app.Activity;

import com.nortazo.tamarind.model.Comment;

public class OnOpenQuoteEvent {
    private Comment comment;
    private Activity activity;

    public OnOpenQuoteEvent(Comment comment, Activity activity) {
        this.comment = comment;
        this.activity = activity;
    }

    public Comment getComment() {
        return comment;
    }

    public Activity getActivity() {
        return activity;
    }
}
