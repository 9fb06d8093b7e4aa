/*
 * Shows a book's name in a centered dialog with no title bar and a transparent window background.
 * When the alternative name is not blank, it appears on a second line in parentheses. The book
 * comes in through the constructor. onCreateDialog sets up the window, then onCreateView inflates
 * the layout and init fills the single title view.
 */
package com.nortazo.tamarind.ui.activity.bookdetail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;

import org.apache.commons.lang3.StringUtils;

public class BookNameDialog extends DialogFragment {
	private Activity activity;
	private Book book;
	private View root;
	
	//region Views
	private TextView txtTitle;
	//endregion
	
	public BookNameDialog() {}
	
	/**
	 * The activity and book are kept only in fields. An instance built with the empty constructor
	 * therefore has a null book, so init throws on its first read and the catch logs it while the
	 * title stays unset.
	 */
	@SuppressLint("ValidFragment")
	public BookNameDialog(Activity activity, Book book) {
		this.activity = activity;
		this.book = book;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.dialog_book_name, container, false);
		init(root);
		return root;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature has to run before the window receives any content, and here it runs
		// before onCreateView supplies the view.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		return dialog;
	}

	private void init(View view) {
		try {
			txtTitle = view.findViewById(R.id.txtTitle);
			
			if (book.getName() != null) {
				// Example: name "Tam" with alt name "Ta" gives "Tam\n(Ta)", while a blank or null
				// alt name leaves just "Tam".
				String title = book.getName() + (StringUtils.isNotBlank(book.getAltName()) ? "\n(" + book.getAltName() + ")" : "");
				txtTitle.setText(title);
			} else {
				txtTitle.setText("");
			}
		} catch (Exception ex) {
			Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
		}
	}
}
