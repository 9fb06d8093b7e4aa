/*
 * Holds the views of one backup row so UserBackupAdapter can fill them without searching the
 * layout on each bind. The constructor looks up each view once by id in the inflated backup_item
 * layout. The adapter writes the text fields, shows or hides layoutLatestRestore and hangs the
 * action menu on layoutRestore, whose tag carries the row position.
 */
package com.nortazo.tamarind.ui.activity.backup.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

public class UserBackupViewHolder extends RecyclerView.ViewHolder {
	public TextView			txtBackupName;
	public TextView			txtBackupDevice;
	public TextView			txtBackupTime;
	public TextView			txtBackupSize;
	public TextView			txtBackupGoogleId;
	/**
	 * Tapping it opens the row's action menu; its tag holds the row's adapter position.
	 */
	public LinearLayout		layoutRestore;
	public LinearLayout		layoutLatestRestore;
	public TextView			txtLatestRestoreDevice;
	public TextView			txtLatestRestoreTime;

	public UserBackupViewHolder(View itemView) {
		super(itemView);

		txtBackupName = itemView.findViewById(R.id.txtBackupName);
		txtBackupDevice = itemView.findViewById(R.id.txtBackupDevice);
		txtBackupTime = itemView.findViewById(R.id.txtBackupTime);
		txtBackupSize = itemView.findViewById(R.id.txtBackupSize);
		txtBackupGoogleId = itemView.findViewById(R.id.txtBackupGoogleId);
		layoutRestore = itemView.findViewById(R.id.layoutRestore);
		layoutLatestRestore = itemView.findViewById(R.id.layoutLatestRestore);
		txtLatestRestoreDevice = itemView.findViewById(R.id.txtLatestRestoreDevice);
		txtLatestRestoreTime = itemView.findViewById(R.id.txtLatestRestoreTime);
	}
}
