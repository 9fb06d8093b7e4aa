/*
 * A dialog that sends a Firebase email sign-in link. The send button is enabled only while the
 * email field is non-blank and no link has been sent by this instance, and it is rechecked on
 * every edit. Tapping send shows a spinner and, on a worker thread, builds the link settings from
 * string resources and calls sendSignInLinkToEmail. On success the send is marked done, the notice
 * appears and OnNewSignInEmailEvent is posted with the address. On failure the exception is mapped
 * to a dialog or toast and an error log event is posted; both paths dismiss the spinner and hide
 * the keyboard.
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
import android.text.Editable;
import android.text.Html;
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

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.ErrorLogType;
import com.nortazo.tamarind.model.event.OnNewSignInEmailEvent;
import com.nortazo.tamarind.model.event.OnSaveErrorLogEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppToast;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.UnsupportedApiCallException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class SignInEmailDialog extends DialogFragment {
    private View root;
    private Activity activity;
    private LinearLayout layoutSend;
    private LinearLayout layoutSendParent;
    private LinearLayout layoutClose;
    private LinearLayout layoutNotice;
    private TextView txtNotice;
    private TextInputLayout txtEmail;
    private AlertDialog progressDialog;
    /**
     * Set true after a successful send and never reset here, so the button stays disabled for the
     * life of this instance.
     */
    private boolean isSent = false;

    /**
     * Only this constructor sets the activity, which the send, error reporting and clearFocus
     * paths all use.
     */
    public SignInEmailDialog(Activity activity) {
        this.activity = activity;
    }

    public SignInEmailDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog hosts the view itself.
        this.root = inflater.inflate(R.layout.dialog_signin_email, container, false);
        init(root);

        return root;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog instancedialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, which DialogFragment does after
        // this method returns. The transparent background lets the layout's own background shape
        // show at full width.
        instancedialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        instancedialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        instancedialog.getWindow().setGravity(Gravity.CENTER);
        instancedialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return instancedialog;
    }

    private void init(View root) {
        //prepare internal component
        this.layoutSend = root.findViewById(R.id.layoutSend);
        this.layoutSendParent = root.findViewById(R.id.layoutSendParent);
        this.layoutClose = root.findViewById(R.id.layoutClose);
        this.layoutNotice = root.findViewById(R.id.layoutNotice);
        this.txtNotice = root.findViewById(R.id.txtNotice);
        // All views are looked up before the first checkButtonStatus call, which uses layoutSend,
        // layoutSendParent and txtEmail.
        this.txtEmail = root.findViewById(R.id.txtEmail);

        //check button status
        checkButtonStatus();

        //build action event
        this.layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                SignInEmailDialog.this.dismiss();
            }
        });

        //summary
        String summary = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_google_sign_up_email_notice");
        // The resource text holds HTML markup and is rendered in compact mode.
        this.txtNotice.setText(Html.fromHtml(summary, Html.FROM_HTML_MODE_COMPACT));

        //build action event
        this.txtEmail.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Rechecks the button after every edit, so clearing the field disables send at
                // once.
                checkButtonStatus();
            }
        });

        //build action event
        this.layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlphaAnimationUtils.start(v);
                    // The spinner is dismissed in the completion, failure and inner catch paths.
                    progressDialog = new SpotsDialog(SignInEmailDialog.this.activity, R.style.CustomWaiting);
                    progressDialog.show();
                    // The worker thread only builds settings and issues the call; Task listeners
                    // added without an executor run on the main thread, so the UI updates in them
                    // are on that thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //build sign-in link settings
                                final String uri = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("firebase_app_uri");
                                final String appPackageName = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("firebase_app_package");
                                final String versionCode = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("firebase_app_min_version");
                                // The link is to be handled in the app; the same id serves as iOS
                                // bundle id and Android package, with installIfNotAvailable true
                                // and a minimum version from resources.
                                ActionCodeSettings actionCodeSettings = ActionCodeSettings.newBuilder().setUrl(uri)
                                        .setHandleCodeInApp(true)
                                        .setIOSBundleId(appPackageName)
                                        .setAndroidPackageName(appPackageName, true, versionCode)
                                        .build();

                                // Read at send time and not trimmed, so the address is exactly
                                // what was typed.
                                final String strEmail = SignInEmailDialog.this.txtEmail.getEditText().getText().toString();

                                FirebaseAuth.getInstance()
                                        .sendSignInLinkToEmail(strEmail, actionCodeSettings)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                // onComplete also runs on failure, so dismissal and
                                                // clearFocus happen here on every outcome; the
                                                // failure listener repeats them.
                                                if (task.isSuccessful()) {
                                                    // Email sent!!
                                                    SignInEmailDialog.this.isSent = true;
                                                    checkButtonStatus();
                                                    SignInEmailDialog.this.layoutNotice.setVisibility(View.VISIBLE);
                                                    EventBusUtils.post(new OnNewSignInEmailEvent(strEmail));
                                                }

                                                progressDialog.dismiss();
                                                clearFocus();
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception exception) {
                                                progressDialog.dismiss();
                                                Log.w("TAMARIND", "Login failed: " + exception.getMessage());
                                                // Unsupported API, or an ApiException whose message
                                                // names a missing credential, gives the unsupported
                                                // dialog. Invalid credentials with
                                                // ERROR_INVALID_EMAIL give the invalid email toast.
                                                // Every other case gives the common error toast.
                                                if (exception instanceof UnsupportedApiCallException) {
                                                    AppDialog.showDialog(activity, "title_google_error_unsupported_api_call_exception");
                                                } else if (exception instanceof ApiException && exception.getMessage().contains("Cannot find a matching credential.")) {
                                                    AppDialog.showDialog(activity, "title_google_error_unsupported_api_call_exception");
                                                } else if (exception instanceof FirebaseAuthInvalidCredentialsException) {
                                                    String errorCode = ((FirebaseAuthInvalidCredentialsException) exception).getErrorCode();
                                                    if ("ERROR_INVALID_EMAIL".equals(errorCode)) {
                                                        AppToast.showDialog(activity, "title_setting_signin_invalid_email", CuteToast.ERROR);
                                                    } else {
                                                        AppToast.showDialog(activity, "title_google_error_common", CuteToast.ERROR);
                                                    }

                                                } else {
                                                    AppToast.showDialog(activity, "title_google_error_common", CuteToast.ERROR);
                                                }

                                                //log login error
                                                EventBusUtils.post(new OnSaveErrorLogEvent(ErrorLogType.login, ExceptionUtils.getStackTrace(exception)));


                                                clearFocus();
                                            }
                                        });
                            } catch (Exception e) {
                                // Covers failures before the call is issued, such as reading
                                // resources or the field; failures of the Task itself arrive in
                                // onFailure instead.
                                AppToast.showDialog(SignInEmailDialog.this.activity, "title_google_error_common", CuteToast.ERROR);
                                progressDialog.dismiss();
                            }
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    // Covers failures creating the spinner or starting the thread; then no spinner
                    // is left for the worker to dismiss.
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Whitespace-only input counts as blank, so "  " keeps the gray, disabled button; otherwise it
     * is orange and clickable. The parent layout is made visible in both cases.
     */
    private void checkButtonStatus() {
        if (this.isSent || StringUtils.isBlank(this.txtEmail.getEditText().getText().toString())) {
            this.layoutSend.setEnabled(false);
            this.layoutSend.setClickable(false);
            this.layoutSend.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            this.layoutSend.setEnabled(true);
            this.layoutSend.setClickable(true);
            this.layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        }

        this.layoutSendParent.setVisibility(View.VISIBLE);
    }

    private void clearFocus() {
        // Posted to the UI thread so it can be called from any thread; the keyboard is hidden
        // using the email field's window token before focus is cleared.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) SignInEmailDialog.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);
                    txtEmail.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
