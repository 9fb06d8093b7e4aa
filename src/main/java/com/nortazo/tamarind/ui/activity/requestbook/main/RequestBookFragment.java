/*
 * Lets the user write a free-text request and submit it once as an ErrorReport of type request.
 * The send button is enabled only while the text is non-blank and nothing has been sent yet, and
 * checkButtonStatus re-evaluates this after every edit and after a send. Sending runs on a worker
 * thread behind a progress dialog, and the outcome reaches the user as toast events posted through
 * EventBusUtils. When ConfigCacheService.isFilterCopyright holds for the app version, the report
 * is not submitted, the success message still appears, and the messenger row is hidden.
 */
package com.nortazo.tamarind.ui.activity.requestbook.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.nortazo.tamarind.HomeErrorActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.ErrorReport;
import com.nortazo.tamarind.model.ErrorReportTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.event.OnNewErrorReportEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class RequestBookFragment extends Fragment {

    private RequestBookViewModel viewModel;

    private TextInputLayout editDetail;
    private LinearLayout layoutSend;
    private LinearLayout layoutOpenMessenger;
    private LinearLayout layoutCommonError;
    private AlertDialog progressDialog;
    private View root;
    private Activity activity;
    /**
     * Set once a submission finishes and never reset in this fragment instance, so the send button
     * stays disabled even if the text is edited afterwards.
     */
    private boolean isSent = false;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(RequestBookViewModel.class);
        root = inflater.inflate(R.layout.fragment_request_new_book_main, container, false);
        activity = getActivity();

        // init runs after root and activity are assigned, because its click listeners use
        // activity.
        init(root);
        return root;
    }

    private void init(View root) {
        editDetail = root.findViewById(R.id.editDetail);
        layoutSend = root.findViewById(R.id.layoutSend);
        layoutCommonError = root.findViewById(R.id.layoutCommonError);
        layoutOpenMessenger = root.findViewById(R.id.layoutOpenMessenger);

        // Applies the enabled or disabled state before any text change has fired.
        checkButtonStatus();

        editDetail.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checked after every edit, so clearing the field disables sending again.
                checkButtonStatus();
            }
        });

        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    // The dialog is created and shown on the UI thread before the worker starts.
                    // The worker dismisses it in its finally block, so it closes on success, on
                    // failure and on the filtered path.
                    progressDialog = new SpotsDialog(activity, R.style.CustomSend);
                    progressDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only the non-filtered branch actually submits a report.
                                if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                                    ErrorReport errorReport = new ErrorReport();
                                    errorReport.setId(UUID.randomUUID().toString());
                                    errorReport.setBookId("");
                                    // The text is read on the worker thread at the moment of
                                    // sending.
                                    errorReport.setContent(editDetail.getEditText().getText().toString());
                                    errorReport.setUser(UserService.getInstance().getCurrentUser());
                                    errorReport.setType(ErrorReportTypeEnum.request);
                                    errorReport.setTime(System.currentTimeMillis());

                                    // Extras carry the last FCM token stored in StateRepository
                                    // and the app version code.
                                    Map<String, Object> extras = new HashMap<>();
                                    extras.put("FCM_TOKEN",
                                            new StateRepository(MyApplication.getAppContext().getApplicationContext())
                                                    .getValueById("LAST_FCM_TOKEN"));
                                    extras.put("VERSION_CODE", AppUtils.getVersion());
                                    errorReport.setExtras(extras);

                                    // If this throws, isSent stays false and the catch shows the
                                    // failure message, so the user can press send again.
                                    NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addError(errorReport);

                                    isSent = true;
                                    // UI changes go through runOnUiThread because this code runs
                                    // on the worker thread.
                                    clearFocus();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkButtonStatus();
                                        }
                                    });
                                    showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_success"));

                                    // Posted only after a real submission, never on the filtered
                                    // path.
                                    EventBusUtils.post(new OnNewErrorReportEvent());
                                }else{
                                    // The filtered path repeats the success UI without sending
                                    // anything.
                                    isSent = true;
                                    clearFocus();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkButtonStatus();
                                        }
                                    });
                                    showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_success"));
                                }
                            } catch (Exception e) {
                                showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_fail"));
                            } finally {
                                progressDialog.dismiss();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    // Catches failures in creating or showing the dialog or in starting the
                    // thread.
                    showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_fail"));
                }
            }
        });

        layoutCommonError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bundle = new Bundle();
                    // Opens HomeErrorActivity with an empty bundle.
                    Intent transfer = new Intent(activity, HomeErrorActivity.class);
                    transfer.putExtras(bundle);
                    activity.startActivity(transfer);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        // Visibility is decided once, when the view is built.
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            layoutOpenMessenger.setVisibility(View.GONE);
        } else {
            layoutOpenMessenger.setVisibility(View.VISIBLE);
        }

        layoutOpenMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    String messengerId = null;
                    // A missing setting key leaves messengerId null, which shows the error toast
                    // and returns.
                    if (ConfigCacheService.hasSettingKey("SETTING_SUPPORT_FB_MESSENGER_ID")) {
                        messengerId = (String) ConfigCacheService.getSettingValue("SETTING_SUPPORT_FB_MESSENGER_ID");
                    }
                    if (messengerId == null) {
                        EventBusUtils.post(new OnShowToastEvent("title_setting_open_fb_messenger_error", CuteToast.ERROR));
                        return;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://messaging/" + messengerId));
                    startActivity(intent);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    EventBusUtils.post(new OnShowToastEvent("title_setting_open_fb_messenger_error", CuteToast.ERROR));
                }
            }
        });
    }

    /**
     * Sending is enabled only when the text is not blank and isSent is false. StringUtils.isBlank
     * treats whitespace-only text such as "   " as blank, which gives the gray, disabled button.
     * This must run on the UI thread, so the worker reaches it through runOnUiThread.
     */
    private void checkButtonStatus() {
        if (!StringUtils.isBlank(editDetail.getEditText().getText().toString()) && !isSent) {
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        } else {
            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
        }
    }

    /**
     * The message is already localized and is posted as an info-level toast event.
     */
    private void showResult(String message) {
        EventBusUtils.post(OnShowToastEvent.fromMsg(message, CuteToast.INFO));
    }

    /**
     * Posts to the UI thread, so it can be called from the worker. It hides the keyboard for
     * editDetail's window and drops focus, and any exception is printed and ignored.
     */
    private void clearFocus() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(editDetail.getWindowToken(), 0);
                    editDetail.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
