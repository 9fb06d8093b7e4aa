/*
 * A host activity implements this callback to learn, shortly afterwards, that the download item
 * sheet was dismissed.
 */
package com.nortazo.tamarind.ui.activity.bookdetail;

public interface DownloadItemDialogDismissListener {
	void onDownloadItemDialogDissmiss();
}
