/*
 * Callback a fragment implements to learn, one second later, that CommentDialog closed.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.comment;

public interface CommentDialogDismissListener {
    void onCommentDialogDissmiss();
}
