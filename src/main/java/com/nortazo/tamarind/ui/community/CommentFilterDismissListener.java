/*
 * Callback run on the filter dialog's hosts shortly after Apply.
 */
package com.nortazo.tamarind.ui.community;

public interface CommentFilterDismissListener {

    void onFilterApply();

}
