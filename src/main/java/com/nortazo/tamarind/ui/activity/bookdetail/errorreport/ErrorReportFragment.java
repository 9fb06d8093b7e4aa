/*
 * Lets a signed-in user send a free-text error report about one book, limited per book to one send
 * within SEND_ERROR_INTERVAL_IN_DAYS, and offers links to a common-errors screen and a support
 * chat. The send button's state is recomputed from a stored per-book timestamp and the text field
 * when the view is created and after every edit. A send builds an ErrorReport on a worker thread
 * and hands it to the provider service. It then records the send time under the per-book key,
 * disables the button on the UI thread and posts events for toasts and listeners.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.errorreport;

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
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.HomeErrorActivity;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.ErrorReport;
import com.nortazo.tamarind.model.ErrorReportTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.event.OnNewErrorReportEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.DeviceInfoUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.ViewStateUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ErrorReportFragment extends Fragment {
    /**
     * This is the minimum gap between two reports for the same book. checkEnableButton multiplies
     * it by Const.ONE_DAY and compares the result with the milliseconds elapsed since the last
     * send.
     */
    public static final int SEND_ERROR_INTERVAL_IN_DAYS = 7;
    private ErrorReportViewModel viewModel;
    private Book book;
    /**
     * Kept apart from book so that checkEnableButton can build the per-book state key. The two are
     * saved and restored separately.
     */
    private String bookId;
    private View root;
    private Activity activity;
    /**
     * Shared between the send click handler and its worker thread. It is dismissed in the sign-in
     * branch's finally block or in the worker's finally block.
     */
    private AlertDialog progressDialog;

    private Gson gson = new Gson();

    private LinearLayout layoutSend,layoutCommonError, layoutOpenMessenger;
    private TextInputLayout editDetail;

    @SuppressWarnings("unused")
    public ErrorReportFragment() {}

    public ErrorReportFragment(Book book) {

        this.book = book;
        // Copies the id right away so the rate-limit key is available before any saved state
        // exists.
        this.bookId = book.getId();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(ErrorReportViewModel.class);
        root = inflater.inflate(R.layout.fragment_error_report, container, false);

        // Restores book and bookId before init, because checkEnableButton inside init builds its
        // key from bookId and the no-argument constructor sets neither.
        onViewStateRestored(savedInstanceState);
        activity = this.getActivity();

        init(root);

        return root;
    }

    private void init(View view) {

        this.layoutSend = view.findViewById(R.id.layoutSend);

        this.editDetail =   view.findViewById(R.id.editDetail);

        this.layoutCommonError =   view.findViewById(R.id.layoutCommonError);
        this.layoutOpenMessenger =   view.findViewById(R.id.layoutOpenMessenger);

        showResult();
    }

    private void showResult() {

        // Sets the starting button state before any typing, so a recent send or an empty field
        // starts the button disabled.
        checkEnableButton();

        // Re-evaluates on every edit. The button turns on once non-blank text is entered and off
        // again when the text is cleared, unless the rate limit is holding it off.
        editDetail.getEditText().addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                checkEnableButton();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        layoutSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {

                    // The dialog is shown before the sign-in check, so both branches dismiss this
                    // same instance.
                    progressDialog = new SpotsDialog(activity, R.style.CustomSend);
                    progressDialog.show();

                    // With no signed-in user nothing is sent. The login screen opens and the
                    // handler returns, leaving the button state as it was.
                    if(FirebaseAuth.getInstance().getCurrentUser() == null) {
                        try {
                            //Ask user to log in

                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

                            Bundle bundle = new Bundle();
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);

                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " +  ex.getMessage(), ex);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                        } finally {
                            progressDialog.dismiss();
                        }

                        return;
                    }

                    // Building and sending run off the UI thread; the button update is posted back
                    // to the UI thread through layoutSend.post.
                    new Thread(new Runnable(){

                        public void run(){

                            try {

                                // Each report gets a fresh random UUID as its id, the field's
                                // current text, the current user, the error type and the current
                                // time in milliseconds.
                                ErrorReport msg = new ErrorReport();

                                msg.setId(UUID.randomUUID().toString());
                                msg.setBookId(book.getId());
                                msg.setContent(editDetail.getEditText().getText().toString());
                                msg.setUser(UserService.getInstance().getCurrentUser());
                                msg.setType(ErrorReportTypeEnum.error);
                                msg.setTime(System.currentTimeMillis());

                                //3. Set extras
                                Map<String, Object> extras = new HashMap<>();

                                // This is the same state store that checkEnableButton reads. It
                                // supplies the last push token here and receives the send time
                                // further down.
                                StateRepository stateRepo = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                                extras.put("FCM_TOKEN", stateRepo.getValueById("LAST_FCM_TOKEN"));
                                extras.put("VERSION_CODE", AppUtils.getVersion());
                                extras.put("DEVICE_INFO", DeviceInfoUtils.getDetails());

                                Map<String, Object> bookObj = new HashMap<>();
                                bookObj.put("BOOK_ID", book.getId());
                                bookObj.put("BOOK_NAME", book.getName());
                                bookObj.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(book));
                                // A book without an author gets an empty author name rather than a
                                // null entry.
                                bookObj.put("BOOK_AUTHOR", book.getAuthor() !=  null ? book.getAuthor().getName() : "");
                                extras.put("BOOK", bookObj);

                                msg.setExtras(extras);

                                // If this call throws, the catch below shows the failure toast and
                                // no timestamp is saved, so the button stays usable for another
                                // try.
                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addError(msg);

                                LangUtils lang = new LangUtils(MainActivity.mainActivityInstance);

                                showResult(lang.getStringResourceByName("title_send_error_success"));

                                // The key matches the one checkEnableButton builds; for example,
                                // book id abc gives LAST_SEND_ERROR_REPORT_abc. The millisecond
                                // value stored under it starts the waiting window.
                                String configId = "LAST_SEND_ERROR_REPORT_" + book.getId();
                                Long time = System.currentTimeMillis();

                                stateRepo.save(new RealmState(configId, String.valueOf(time)));

                                // View changes must run on the UI thread, so they are posted to
                                // layoutSend rather than made from this worker thread.
                                layoutSend.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        layoutSend.setEnabled(false);
                                        layoutSend.setClickable(false);
                                        layoutSend.setBackgroundResource(R.drawable.background_button_gray);
                                    }
                                });

                                // Posted last, and only after the report was handed to the service
                                // and the time was saved.
                                EventBusUtils.post(new OnNewErrorReportEvent());

                            } catch (Exception ex) {
                                LangUtils lang = new LangUtils(MainActivity.mainActivityInstance);

                                showResult(lang.getStringResourceByName("title_send_error_fail"));

                            } finally {
                                progressDialog.dismiss();
                            }

                        }

                    }).start();

                } catch (Exception ex) {
                    // Reached only when something fails before the worker starts, such as creating
                    // or showing the dialog.
                    LangUtils lang = new LangUtils(MainActivity.mainActivityInstance);

                    showResult(lang.getStringResourceByName("title_send_error_fail"));
                }
            }
        });

        layoutCommonError.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, HomeErrorActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);

                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " +  ex.getMessage(), ex);
                }
            }
        });

        // The support-chat row is hidden when the config check returns true for this app version.
        if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            layoutOpenMessenger.setVisibility(View.GONE);
        } else {
            layoutOpenMessenger.setVisibility(View.VISIBLE);
        }

        layoutOpenMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    String id = null;

                    // hasSettingKey guards the lookup. A missing key or a null value leaves id
                    // null, which leads to the error toast.
                    if(ConfigCacheService.hasSettingKey("SETTING_SUPPORT_FB_MESSENGER_ID"))
                        id = (String)ConfigCacheService.getSettingValue("SETTING_SUPPORT_FB_MESSENGER_ID");

                    if(id == null) {
                        EventBusUtils.post(new OnShowToastEvent("title_setting_open_fb_messenger_error", CuteToast.ERROR));
                        return;
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse("fb://messaging/"+id));
                    startActivity(sendIntent);

                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " +  ex.getMessage(), ex);
                    EventBusUtils.post(new OnShowToastEvent("title_setting_open_fb_messenger_error", CuteToast.ERROR));
                }
            }
        });

    }

    /**
     * Disables the send button while the last send for this book is younger than the interval.
     * Otherwise the button is enabled only for non-blank text. The rate-limit check returns early,
     * so text content cannot override it.
     */
    private void checkEnableButton() {
        StateRepository stateRepo = new StateRepository(MyApplication.getAppContext().getApplicationContext());

        String configId = "LAST_SEND_ERROR_REPORT_" + bookId;

        if(stateRepo.isExists(configId)) {
            // The stored value is the millisecond timestamp that the send path writes as a string.
            Long time = Long.valueOf(stateRepo.getValueById(configId));
            Long now = System.currentTimeMillis();

            if(now - time < SEND_ERROR_INTERVAL_IN_DAYS * Const.ONE_DAY) {
                layoutSend.setEnabled(false);
                layoutSend.setClickable(false);
                layoutSend.setBackgroundResource(R.drawable.background_button_gray);

                return;
            }
        }

        // StringUtils.isBlank treats whitespace-only text as blank, so typing three spaces keeps
        // the button off.
        if(StringUtils.isBlank(this.editDetail.getEditText().getText().toString())) {

            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);

            return;
        } else {
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);

            return;
        }
    }

    /**
     * Posts the text as an info-level toast event. Both the success message and the failure
     * message go through here.
     */
    private void showResult(String content) {

        EventBusUtils.post(OnShowToastEvent.fromMsg(content, CuteToast.INFO));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both values are saved so that the rate-limit key and the report fields survive
        // recreation through the no-argument constructor.
        ViewStateUtils.saveBook(outState, book);
        ViewStateUtils.saveBookId(outState, bookId);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Each value replaces its field only when present in the bundle, so the constructor's
        // values stand when there is no saved state.
        Optional<Book> bookOpt = ViewStateUtils.restoreBook(savedInstanceState);
        if(bookOpt.isPresent()) {
            this.book = bookOpt.get();
        }

        Optional<String> bookIdOpt = ViewStateUtils.restoreBookId(savedInstanceState);
        if(bookIdOpt.isPresent()) {
            this.bookId = bookIdOpt.get();
        }
    }
}
