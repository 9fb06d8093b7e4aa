/*
 * Shows a dialog that lets the user rename one cloud backup record and writes the new name to the
 * backup collection. The caller builds it with an activity and a UserBackup; after recreation the
 * record is rebuilt from the JSON saved in onSaveInstanceState. init wires the views, and
 * checkButtonStatus keeps the send button in step with the text. The send click runs the remote
 * update on a worker thread while a spinner is shown. When the dialog goes away, onDismiss calls
 * back a host activity that implements UpdateBackupnameDismissListener.
 */
package com.nortazo.tamarind.ui.activity.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.UserBackup;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UpdateBackupnameDialog extends DialogFragment {

	/**
	 * Host activity, set by the constructor or, after recreation, taken from getActivity in
	 * onCreateView; the spinner and the keyboard service are built from it.
	 */
	private Activity							activity;
	private View								root;
	private LinearLayout						layoutClose;
	private LinearLayout						layoutSend;
	private LinearLayout						layoutSendParent;
	private TextInputLayout						txtName;
	private TextView							txtNotice;
	/**
	 * Set only after a successful remote update; once true, checkButtonStatus keeps the send
	 * button disabled whatever the text.
	 */
	private boolean								isSent		= false;
	private boolean								isLatest	= false;
	/**
	 * The record being renamed; setName changes this object in place before the remote write is
	 * tried.
	 */
	private UserBackup							userBackup;

	/**
	 * No-argument constructor for the fragment framework. On this path activity is taken from the
	 * host and userBackup from the saved state when the view is built.
	 */
	public UpdateBackupnameDialog() {

	}

	/**
	 * Used when opening the dialog from code; the record kept here is what onSaveInstanceState
	 * serializes.
	 */
	public UpdateBackupnameDialog(Activity activity, UserBackup userBackup) {
		this.activity = activity;
		this.userBackup = userBackup;
	}

	public void setLatest(boolean isLatest) {
		this.isLatest = isLatest;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (activity == null) {
			activity = getActivity();
		}
		if (userBackup == null) {
			// After recreation the fields are empty, so the record is rebuilt from the JSON stored
			// under "userBackup"; this needs a saved state that holds that key.
			userBackup = JsonUtils.jsonToObject(savedInstanceState.getString("userBackup"), new TypeToken<UserBackup>() {});
		}
		root = inflater.inflate(R.layout.dialog_update_backupname, container, false);

		init(root);
		return root;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the record as JSON under the same key that onCreateView reads back after the
		// fragment is recreated.
		outState.putString("userBackup", JsonUtils.objectToJson(userBackup));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Drops the title bar, makes the window full width and as tall as its content, centres it
		// and clears the window background so only the inflated layout's own background shows.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	private void init(View root) {
		layoutSend = root.findViewById(R.id.layoutSend);
		layoutSendParent = root.findViewById(R.id.layoutSendParent);
		txtNotice = root.findViewById(R.id.txtNotice);
		layoutClose = root.findViewById(R.id.layoutClose);
		txtName = root.findViewById(R.id.txtName);

		checkButtonStatus();

		layoutClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlphaAnimationUtils.start(v);

				dismiss();
			}
		});

		txtName.getEditText().setText(userBackup.getName());
		txtName.getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-checks the button; for example, clearing the field to "" disables
				// it.
				checkButtonStatus();
			}
		});

		layoutSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlphaAnimationUtils.start(v);
				// The spinner is kept in a field so the main-thread block in finally can close it.
				progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
				progressDialog.show();

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String newName = txtName.getEditText().getText().toString();
							userBackup.setName(newName);

							// Prepare
							Map<String, Object> data = new HashMap<>();
							data.put("name", newName);

							// Only registered users reach the update; for anyone else nothing is
							// written, no toast is posted and the dialog stays open, with only the
							// spinner closed in finally.
							if (SubscriptionPlanService.hasRegistered()) {
								INewsSearchService newsSearchService = NewsSearchFactory
										.pickService(NewsProvider.TAMARIND_FIREBASE);
								// Updates just the "name" field of the document whose id is the
								// backup's id in the user backup collection.
								newsSearchService.updateDocumentByFields(newsSearchService.getUserBackupCollectionName(),
										userBackup.getId(), data);
								isSent = true;
								EventBusUtils.post(
										OnShowToastEvent.fromMsgId("title_backup_restore_update_name_success", CuteToast.SUCCESS));
								// The dialog closes only on success; a failure posts the error
								// toast and leaves it open for another try.
								dismissAllowingStateLoss();
							}
						} catch (Exception e) {
							EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_update_name_error", CuteToast.ERROR));
						} finally {
							// The spinner is closed on the main thread whatever the outcome; an
							// error while closing it is ignored.
							new Handler(Looper.getMainLooper()).post(() -> {
								try {
									progressDialog.dismiss();
								} catch (Exception ee) {

								}
							});
						}
					}
				}).start();
			}
		});
	}

	private void checkButtonStatus() {
		// isBlank treats null, "" and whitespace-only text such as "   " as blank, so the button
		// is gray and disabled for those and also after a successful send.
		if (isSent || (StringUtils.isBlank(txtName.getEditText().getText().toString()))) {
			layoutSend.setEnabled(false);
			layoutSend.setClickable(false);
			layoutSend.setBackgroundResource(R.drawable.background_button_gray);
		} else {
			layoutSend.setEnabled(true);
			layoutSend.setClickable(true);
			layoutSend.setBackgroundResource(R.drawable.background_button_organe);
		}

		// The button area is made visible on every check.
		layoutSendParent.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the soft keyboard for the name field and drops its focus, running on the UI thread so
	 * it can be called from any thread.
	 */
	private void clearFocus() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					InputMethodManager inputMethodManager = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(txtName.getWindowToken(), 0);
					txtName.clearFocus();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Spinner shown during the update; a new one is created on each send click.
	 */
	private AlertDialog	progressDialog;

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);

		// Notifies the host half a second after dismissal, and only if it implements
		// UpdateBackupnameDismissListener; errors thrown by the callback are swallowed.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			try {
				if (activity instanceof UpdateBackupnameDismissListener) {
					((UpdateBackupnameDismissListener) activity).onUpdateBackupnameApply();
				}
			} catch (Exception ee) {

			}
		}, 500);
	}
}
