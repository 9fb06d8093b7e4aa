/*
 * Signs a user in either with Google through One Tap and Firebase Authentication, or through an
 * email dialog. A click on the Google button shows a waiting dialog, requests a credential and
 * launches the returned pending intent with request code REQ_ONE_TAP. The result arrives in
 * onActivityResult, which reposts it as an OnMainActivityResultEvent; onMessageEvent, subscribed
 * only between onStart and onStop, passes it to delegateActivityResult, which trades the Google ID
 * token for a Firebase credential. Success posts toast, login and FCM-token events and finishes;
 * failures post toasts and error-log events, and each Google path ends in hideProgressDialog.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.nortazo.tamarind.model.ErrorLogType;
import com.nortazo.tamarind.model.event.OnAddFcmTokenEvent;
import com.nortazo.tamarind.model.event.OnLoginSuccessEvent;
import com.nortazo.tamarind.model.event.OnMainActivityResultEvent;
import com.nortazo.tamarind.model.event.OnSaveErrorLogEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.ui.activity.login.SignInEmailDialog;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.UnsupportedApiCallException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends NoInternetBarActivity {
    /**
     * Links the launched One Tap intent to its result; delegateActivityResult acts only on this
     * code.
     */
    private static final int REQ_ONE_TAP = 2;  // Can be any integer unique to the Activity

    //Define global variable
    private SignInClient oneTapClient;
    /**
     * Obtained in onCreate before init, so it exists whenever delegateActivityResult runs.
     */
    private FirebaseAuth firebaseAuth;
    /**
     * Assigned only after a successful Firebase sign-in.
     */
    private FirebaseUser currentUser;

    /**
     * Replaced with a new SpotsDialog on each Google click and null before the first one, a case
     * hideProgressDialog tolerates.
     */
    private AlertDialog progressDialog;

    private Activity activity;
    private LinearLayout signInButtonGoogle, signInButtonEmail;
    private FloatingActionButton btnClose;

    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_login);
        activity = this;

        //Init firebase authentication
        firebaseAuth = FirebaseAuth.getInstance();
        //Init google sign in client
        oneTapClient = Identity.getSignInClient(activity);

        //Set adjust margin bottom
        setAdjustMarginBottom(false);
        // Runs after firebaseAuth and oneTapClient are created, since the listeners wired in init
        // use both.
        init(activity, savedInstanceState);
    }

    /**
     * Wires close, Google and email controls, then sets visibility, orientation and the inherited
     * cover helpers; the Google path is asynchronous and ends either in onFailure or in a later
     * activity result.
     */
    private void init(Activity activity, Bundle savedInstanceState) {
        signInButtonGoogle = activity.findViewById(R.id.signInButtonGoogle);
        signInButtonEmail = activity.findViewById(R.id.signInButtonEmail);
        btnClose = activity.findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        signInButtonGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                // The dialog is shown before the request starts and is hidden once the One Tap UI
                // is launched or fails to launch, not when the user finishes choosing.
                progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
                progressDialog.show();
                //Call sign in
                BeginSignInRequest signInRequest = BeginSignInRequest.builder()
                        .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                                .setSupported(true)
                                .build())
                        .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                                .setSupported(true)
                                .setServerClientId(activity.getString(R.string.firebase_gg_web_client_id))
                                // Show all accounts, not only those previously used to sign in.
                                .setFilterByAuthorizedAccounts(false)
                                .build())
                        // Let the user pick the credential instead of signing in automatically.
                        .setAutoSelectEnabled(false)
                        .build();
                // Besides Google ID tokens the request also allows saved passwords, and the server
                // client id is the web client id, so the returned ID token can be exchanged with
                // Firebase.
                oneTapClient.beginSignIn(signInRequest)
                        .addOnSuccessListener(new OnSuccessListener<BeginSignInResult>() {
                            @Override
                            public void onSuccess(BeginSignInResult result) {
                                try {
                                    // Launches the chooser through the activity so the result
                                    // returns to onActivityResult with REQ_ONE_TAP; the zeros and
                                    // nulls mean no fill-in intent, flags or options.
                                    activity.startIntentSenderForResult(
                                            result.getPendingIntent().getIntentSender(), REQ_ONE_TAP,
                                            null, 0, 0, 0, null);
                                } catch (Exception e) {
                                    // A launch failure gets an error toast plus a login error-log
                                    // event carrying the full stack trace.
                                    Log.e("TAMARIND", "Couldn't start One Tap UI: " + e.getMessage());

                                    OnShowToastEvent showToastEvent = OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR);
                                    EventBusUtils.post(showToastEvent);
                                    EventBusUtils.post(new OnSaveErrorLogEvent(ErrorLogType.login,
                                            ExceptionUtils.getStackTrace(e)));
                                } finally {
                                    hideProgressDialog();
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                hideProgressDialog();
                                Log.w("TAMARIND", "Login failed: " + e.getMessage());

                                // The unsupported-API case and an ApiException whose message
                                // reports no matching credential show the same dialog key; any
                                // other failure gets a generic toast. Every branch then posts the
                                // stack trace as a login error-log event.
                                if (e instanceof UnsupportedApiCallException) {
                                    //Google api call exception
                                    AppDialog.showDialog(activity, "title_google_error_unsupported_api_call_exception");
                                } else if (e instanceof ApiException &&
                                        e.getMessage().contains("Cannot find a matching credential.")) {
                                    //No matching credential
                                    AppDialog.showDialog(activity, "title_google_error_unsupported_api_call_exception");
                                } else {
                                    //Google api common error
                                    OnShowToastEvent showToastEvent = OnShowToastEvent.fromMsgId("title_google_error_common", CuteToast.ERROR);
                                    EventBusUtils.post(showToastEvent);
                                }

                                EventBusUtils.post(new OnSaveErrorLogEvent(ErrorLogType.login,
                                        ExceptionUtils.getStackTrace(e)));
                            }
                        });
            }
        });

        signInButtonEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the email sign-in dialog; setCancelable(false) means back press or an
                // outside touch cannot dismiss it, and a failed cast to FragmentActivity or a show
                // error is only logged.
                try {
                    SignInEmailDialog signInEmailDialog = new SignInEmailDialog(activity);
                    signInEmailDialog.setCancelable(false);
                    signInEmailDialog.show(((FragmentActivity) activity).getSupportFragmentManager(),
                            "signInEmailDialog");
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        // Visibility and orientation are set after the listeners, and sampling 24 goes to the
        // inherited blur helper before the cover change call, where the other home screens pass an
        // alpha instead.
        adjustFilterCopyright();
        adjustOrientation();

        setBlurTransformationSampling(24);
        doOnChangeHomeCover();
    }

    private void adjustFilterCopyright() {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) == true) {
            signInButtonGoogle.setVisibility(View.VISIBLE);
            signInButtonEmail.setVisibility(View.GONE);
        } else {
            signInButtonGoogle.setVisibility(View.VISIBLE);
            signInButtonEmail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Phones are locked to portrait; on tablets the requested orientation is left unchanged.
     */
    private void adjustOrientation() {
        //Adjust screen orientation
        if (!UIUtils.isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is not handled here but reposted on the event bus, so it reaches
        // onMessageEvent and any other registered subscriber of OnMainActivityResultEvent.
        super.onActivityResult(requestCode, resultCode, data);
        OnMainActivityResultEvent onMainActivityResultEvent = new OnMainActivityResultEvent(requestCode,
                resultCode, data);
        EventBusUtils.post(onMainActivityResultEvent);
    }

    /**
     * ThreadMode.MAIN keeps the Firebase calls on the UI thread. Delivery needs this activity
     * registered, which holds between onStart and onStop, and Android calls onActivityResult after
     * onStart and before onResume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnMainActivityResultEvent onMainActivityResultEvent) {
        delegateActivityResult(onMainActivityResultEvent.getRequestCode(),
                onMainActivityResultEvent.getResultCode(), onMainActivityResultEvent.getData());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so a stopped screen receives no
        // events.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Only REQ_ONE_TAP is handled, and other request codes fall through the switch.
     * getSignInCredentialFromIntent throws ApiException for cancelled or failed results, which the
     * status-code switch sorts out, and the finally hides the waiting dialog on every outcome.
     */
    private void delegateActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_ONE_TAP:
                try {
                    SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);
                    String idToken = credential.getGoogleIdToken();
                    // A chosen saved password carries no Google ID token, so then nothing is
                    // signed in and only the finally block runs.
                    if (idToken != null) {
                        // Only the ID token is used; the access token argument is null.
                        AuthCredential firebaseCredential = GoogleAuthProvider.getCredential(idToken, null);
                        firebaseAuth.signInWithCredential(firebaseCredential)
                                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(Task<AuthResult> task) {
                                        if (task.isSuccessful()) {
                                            // Sign in success, update UI with the signed-in user's information
                                            Log.d("TAMARIND", "signInWithCredential:success");
                                            // The user is read back from firebaseAuth after
                                            // success, and the events are posted before finish so
                                            // subscribers get them even as this screen closes.
                                            currentUser = firebaseAuth.getCurrentUser();

                                            OnShowToastEvent showToastEvent = OnShowToastEvent.fromMsgId("title_setting_signin_success", CuteToast.SUCCESS);
                                            EventBusUtils.post(showToastEvent);

                                            EventBusUtils.post(new OnLoginSuccessEvent());
                                            //Add fcm token
                                            EventBusUtils.post(new OnAddFcmTokenEvent());

                                            finish();
                                        } else {
                                            // If sign in fails, display a message to the user.
                                            Log.w("TAMARIND", "signInWithCredential:failure", task.getException());

                                            // Failure keeps the screen open, so the user can try
                                            // again.
                                            OnShowToastEvent showToastEvent = OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR);
                                            EventBusUtils.post(showToastEvent);
                                            EventBusUtils.post(new OnSaveErrorLogEvent(ErrorLogType.login,
                                                    ExceptionUtils.getStackTrace(task.getException())));
                                        }
                                    }
                                });
                    }
                } catch (ApiException e) {
                    switch (e.getStatusCode()) {
                        // A closed chooser counts as a normal cancel, logged only with no toast or
                        // error log; a network error shows a toast without an error log, and any
                        // other status does both.
                        case CommonStatusCodes.CANCELED:
                            Log.d("TAMARIND", "One-tap dialog was closed.");
                            break;
                        case CommonStatusCodes.NETWORK_ERROR:
                            Log.w("TAMARIND", "One-tap encountered a network error.");

                            OnShowToastEvent showToastEvent = OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR);
                            EventBusUtils.post(showToastEvent);
                            break;
                        default:
                            Log.w("TAMARIND", "Couldn't get credential from result." + e.getLocalizedMessage());

                            OnShowToastEvent showToastEventCommon = OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR);
                            EventBusUtils.post(showToastEventCommon);
                            EventBusUtils.post(new OnSaveErrorLogEvent(ErrorLogType.login,
                                    ExceptionUtils.getStackTrace(e)));
                            break;
                    }
                } finally {
                    hideProgressDialog();
                }
                break;
        }
    }

    /**
     * Called from both the click path and delegateActivityResult; a null dialog raises a
     * NullPointerException here, which is caught and only logged.
     */
    private void hideProgressDialog() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
