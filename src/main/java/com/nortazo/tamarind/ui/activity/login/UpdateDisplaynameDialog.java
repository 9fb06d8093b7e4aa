/*
 * Shows a dialog for changing the signed-in user's display name, at most once per Const.SEVEN_DAY
 * window. onCreateView reads the last name-change time on a background thread, then posts init to
 * the main thread, which fills the field with the current name and wires the listeners. A text
 * watcher re-runs checkButtonStatus after each edit, which keeps the send button off while the
 * text is blank. Sending updates the Firebase profile name; on success it posts
 * OnChangedDisplayNameEvent and closes itself.
 */
package com.nortazo.tamarind.ui.activity.login;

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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.User;
import com.nortazo.tamarind.model.event.OnChangedDisplayNameEvent;
import com.nortazo.tamarind.service.IFirebaseRealtimeService;
import com.nortazo.tamarind.service.RealtimeServiceFactory;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppToast;
import com.nortazo.tamarind.utils.DateTimeUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import org.apache.commons.lang3.StringUtils;

public class UpdateDisplaynameDialog extends DialogFragment {

    private LinearLayout layoutSend, layoutSendParent, layoutNotice, layoutClose;
    private TextView txtNotice;
    private View root;
    private Activity activity;
    private String name;
    private TextInputLayout txtName;
    /**
     * Last name-change time in milliseconds, from the background read. It stays 0 if that read
     * fails, and checkInAllowedPeriod treats 0 as allowed.
     */
    private long updateProfileLastTime = 0;
    /**
     * Becomes true after a successful update, so the send button cannot be enabled again.
     */
    private boolean isSent = false;
    private AlertDialog progressDialog;

    /**
     * Needed so the framework can re-create the fragment; this path leaves name unset, and
     * activity is taken from the host when the view is built.
     */
    public UpdateDisplaynameDialog() {
        super();
    }

    public UpdateDisplaynameDialog(Activity activity, String name) {
        super();
        this.activity = activity;
        this.name = name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Takes activity from the host when the no-argument constructor was used; the click
        // handler, the toasts and clearFocus all depend on it.
        if (activity == null) {
            activity = getActivity();
        }
        root = inflater.inflate(R.layout.dialog_update_displayname, container, false);
        // init is posted from finally, so the view gets wired even if reading the last-change time
        // throws.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    User user = UserService.getInstance().getCurrentUser();
                    IFirebaseRealtimeService service = RealtimeServiceFactory.pickService();
                    updateProfileLastTime = service.getChangeNameLastTime(user.getId());
                }
                catch (Exception e)
                {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
                finally{
                    new Handler(Looper.getMainLooper()).post(()->{
                        init(root);
                    });
                }
            }
        }).start();

        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    private void init(View view) {
        layoutSend = view.findViewById(R.id.layoutSend);
        layoutSendParent = view.findViewById(R.id.layoutSendParent);
        layoutNotice = view.findViewById(R.id.layoutNotice);
        txtNotice = view.findViewById(R.id.txtNotice);
        layoutClose = view.findViewById(R.id.layoutClose);

        txtName = view.findViewById(R.id.txtName);

        checkButtonStatus();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });

        // The watcher is attached after this setText, so filling in the initial name does not
        // trigger it. The button state from the checkButtonStatus call above stays until the user
        // edits the field.
        txtName.getEditText().setText(name);
        txtName.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkButtonStatus();
            }
        });

        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlphaAnimationUtils.start(v);

                // The waiting dialog is kept in the field so the task listeners can close it.
                progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
                progressDialog.show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The text is read on the worker thread and sent as typed, without
                            // trimming, so leading or trailing spaces become part of the name.
                            String displayname = txtName.getEditText().getText().toString();

                            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                    .setDisplayName(displayname)
                                    .build();

                            FirebaseAuth.getInstance().getCurrentUser().updateProfile(profileUpdates)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // On success, isSent locks the button before
                                            // checkButtonStatus runs. dismissAllowingStateLoss
                                            // closes the dialog even if the host has already saved
                                            // its state.
                                            if (task.isSuccessful()) {
                                                isSent = true;

                                                AppToast.showDialog(activity, "title_update_displayname_success", CuteToast.SUCCESS);
                                                checkButtonStatus();
                                                EventBusUtils.post(new OnChangedDisplayNameEvent());
                                                dismissAllowingStateLoss();
                                            }
                                            // The waiting dialog closes and the keyboard hides for
                                            // both outcomes of the task.
                                            progressDialog.dismiss();
                                            clearFocus();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            progressDialog.dismiss();
                                            Log.w("TAMARIND", "Update profile failed: " + e.getMessage());
                                            AppToast.showDialog(activity, "title_update_displayname_error", CuteToast.ERROR);
                                            clearFocus();
                                        }
                                    });
                        } catch (Exception e) {
                            // UI work must run on the main thread
                            new Handler(Looper.getMainLooper()).post(()->{
                                AppToast.showDialog(activity, "title_update_displayname_error", CuteToast.ERROR);
                                progressDialog.dismiss();
                            });
                        }
                    }
                }).start();
            }
        });


    }

    /**
     * Send is disabled when a name was already sent, when the waiting window is still open, or
     * when the field is blank (whitespace-only counts as blank). The notice appears only when the
     * window is the cause, and the send row stays visible in every case.
     */
    private void checkButtonStatus() {
        UpdateProfilePeriodInfo periodInfo = checkInAllowedPeriod();

        layoutNotice.setVisibility(View.GONE);
        if (isSent || !periodInfo.isAllowed() || StringUtils.isBlank(txtName.getEditText().getText().toString())) {
            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
            if (!periodInfo.isAllowed()) {
                LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                String noticeTemplate = langUtils.getStringResourceByName("title_update_profile_notice");
                // The next allowed time is updateProfileLastTime + Const.SEVEN_DAY, formatted into
                // the notice template.
                String noticeContent = String.format(noticeTemplate, DateTimeUtils.formatTime(periodInfo.getNextTime(), Const.YYYY__MM__DD__HH__MM));
                txtNotice.setText(noticeContent);
                layoutNotice.setVisibility(View.VISIBLE);
            }
            else {
                layoutNotice.setVisibility(View.GONE);
            }
        }
        else {
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        }

        layoutSendParent.setVisibility(View.VISIBLE);
    }

    /**
     * Posts to the UI thread because it is called from the task listeners. It hides the soft
     * keyboard for the name field's window and clears the field's focus, printing any failure
     * instead of rethrowing it.
     */
    private void clearFocus() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtName.getWindowToken(), 0);
                    txtName.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A change is allowed when the last time is 0 or strictly more than Const.SEVEN_DAY has
     * passed. With a last change at T, a check at exactly T + SEVEN_DAY is refused, and nextTime
     * is T + SEVEN_DAY.
     */
    private UpdateProfilePeriodInfo checkInAllowedPeriod() {
        boolean isAllowed = false;
        if (updateProfileLastTime == 0 || System.currentTimeMillis() - updateProfileLastTime > Const.SEVEN_DAY)
            isAllowed = true;
        return new UpdateProfilePeriodInfo(isAllowed, updateProfileLastTime + Const.SEVEN_DAY);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
