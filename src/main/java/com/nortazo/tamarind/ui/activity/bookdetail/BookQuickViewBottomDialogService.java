/*
 * Holds one shared instance that shows quick-view sheets through the activity's support fragment
 * manager under the tag "bookQuickViewBottomDialog". It remembers the last sheet shown so dismiss
 * can close it from anywhere.
 */
package com.nortazo.tamarind.ui.activity.bookdetail;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

public class BookQuickViewBottomDialogService {
	private static final BookQuickViewBottomDialogService INSTANCE = new BookQuickViewBottomDialogService();
	/**
	 * This field is static, so each show replaces it and dismiss only reaches the newest sheet.
	 */
	private static BookQuickViewBottomDialog lastDialog;
	
	public static BookQuickViewBottomDialogService getInstance() {
		return INSTANCE;
	}
	
	public void show(Context context, BookQuickViewBottomDialog bottomSheetDialog) {
		lastDialog = bottomSheetDialog;
		lastDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "bookQuickViewBottomDialog");
	}
	
	public void dismiss() {
		try {
			if (lastDialog != null) {
				lastDialog.dismiss();
			}
		} catch (Exception ex) {}
	}
}
