/*
 * Callback a host activity implements to hear that the rename dialog closed.
 */
package com.nortazo.tamarind.ui.activity.backup;

public interface UpdateBackupnameDismissListener {
	public void onUpdateBackupnameApply();
}
