/*
 * Callback an activity implements to learn that the share sheet was closed through its continue
 * action.
 */
package com.nortazo.tamarind.ui.activity.bookdetail;

public interface ShareDialogDismissListener {
    void onShareDialogDissmiss();
}
