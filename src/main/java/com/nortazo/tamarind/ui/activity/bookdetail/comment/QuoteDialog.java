/*
 * A dialog fragment that lets a signed-in user attach a note to a quoted book passage, either
 * creating a new quote comment or editing an existing one. The constructor that is used sets
 * editMode, and init reads it to pick the title, the source of the quote and book fields, and
 * which of the send or update buttons is shown. A text watcher re-runs checkButtonStatus on each
 * edit, so the visible button is enabled only for non-blank text, and in edit mode only for
 * changed text. Send and update call the comment service on a worker thread, reset the cached
 * community lists on the main thread and close the dialog. onDismiss posts a bus event, then
 * notifies the host activity and fragment one second later.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.comment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.borjabravo.readmoretextview.ReadMoreTextView;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.Comment;
import com.nortazo.tamarind.model.CommentType;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.event.OnNewCommentEvent;
import com.nortazo.tamarind.model.event.OnNewRealtimeCommentEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnUpdateCommentEvent;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.community.all.AllActivityFragment;
import com.nortazo.tamarind.ui.community.myself.MyselfActivityFragment;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class QuoteDialog extends DialogFragment {
    /**
     * Inflated once in onCreateView and handed to init, which looks up every child view from it.
     */
    private View root;

    private LinearLayout layoutSend;
    private LinearLayout layoutSendParent;
    private LinearLayout layoutUpdate;
    private LinearLayout layoutUpdateParent;
    private TextView txtDialogTitle;
    private LinearLayout layoutClose;
    private ReadMoreTextView txtQuoteContent;
    private TextView txtQuoteBookName;
    private TextView txtQuoteAuthorName;
    private TextInputLayout editDetail;
    private TextView txtCommentNote;

    /**
     * Set only by the two-argument and three-argument constructors; with the no-argument
     * constructor activity, book and comment all stay null. It is used to launch login, to reach
     * the UI thread and to receive the delayed dismiss callback.
     */
    private Activity activity;
    private Book book;
    /**
     * True only when the three-argument constructor supplied an existing comment to edit.
     */
    private boolean editMode;
    /**
     * In edit mode this object is changed in place by the update handler, and isChange compares
     * the text field against its content.
     */
    private Comment comment;
    /**
     * Read by init only once, so setQuoteContent has to be called before the view is created or
     * the quote shows empty.
     */
    private String quoteContent;
    /**
     * Read only when the send handler builds a comment and stored as QUOTE_LOCATOR; it may be null
     * if never set.
     */
    private String quoteLocator;
    /**
     * Replaced on each send or update click; the worker thread's finally block dismisses it
     * whether the service call succeeds or throws.
     */
    private AlertDialog progressDialog;

    /**
     * Notified after dismissal only if it implements CommentDialogDismissListener.
     */
    private Fragment fragment;

    public QuoteDialog() {
    }

    public QuoteDialog(Activity activity, Book book) {
        this.activity = activity;
        this.book = book;
        this.editMode = false;
    }

    public QuoteDialog(Activity activity, Book book, Comment comment) {
        this.activity = activity;
        this.book = book;
        this.comment = comment;
        this.editMode = true;
    }

    /**
     * Has effect only when called before the dialog is shown, because init copies the value into
     * the view once.
     */
    public void setQuoteContent(String quoteContent) {
        this.quoteContent = quoteContent;
    }

    public void setQuoteLocator(String quoteLocator) {
        this.quoteLocator = quoteLocator;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_comment_quote, container, false);
        init(root);
        return root;
    }

    /**
     * The window feature must be requested here, before the dialog gets its content view. A
     * transparent window background lets the layout's own drawables define the visible shape, and
     * the dialog spans the full width.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * Binds the views, fills them according to editMode and attaches the close, watcher, send and
     * update listeners; any exception is only logged, which leaves the dialog partly set up.
     */
    private void init(View root) {
        try {
            layoutSend = root.findViewById(R.id.layoutSend);
            layoutSendParent = root.findViewById(R.id.layoutSendParent);
            layoutUpdate = root.findViewById(R.id.layoutUpdate);
            layoutUpdateParent = root.findViewById(R.id.layoutUpdateParent);
            txtDialogTitle = root.findViewById(R.id.txtDialogTitle);
            layoutClose = root.findViewById(R.id.layoutClose);
            txtQuoteContent = root.findViewById(R.id.txtQuoteContent);
            txtQuoteBookName = root.findViewById(R.id.txtQuoteBookName);
            txtQuoteAuthorName = root.findViewById(R.id.txtQuoteAuthorName);
            editDetail = root.findViewById(R.id.editDetail);
            txtCommentNote = root.findViewById(R.id.txtCommentNote);

            if (editMode) {
                txtDialogTitle.setText(R.string.title_update_comment_quote);
                // A null content becomes an empty field; isChange then throws on the null content
                // and returns true, but the blank check still keeps the update button disabled.
                if (this.comment.getContent() != null) {
                    editDetail.getEditText().setText(this.comment.getContent());
                } else {
                    editDetail.getEditText().setText("");
                }
            } else {
                txtDialogTitle.setText(R.string.title_add_comment_quote);
            }

            if (editMode) {
                if (this.comment.getQuote() != null) {
                    txtQuoteContent.setText(this.comment.getQuote());
                } else {
                    txtQuoteContent.setText("");
                }
                // Book name and author are read back from the nested "BOOK" map that the send
                // handler writes, under the same BOOK_NAME and BOOK_AUTHOR keys; if either map is
                // missing, both fields are left empty.
                if (this.comment.getExtras() != null && MapUtils.getObject(this.comment.getExtras(), "BOOK", null) != null) {
                    Map<String, Object> mapBook = (Map<String, Object>) MapUtils.getObject(this.comment.getExtras(), "BOOK");
                    txtQuoteBookName.setText(MapUtils.getString(mapBook, "BOOK_NAME", ""));
                    txtQuoteAuthorName.setText(MapUtils.getString(mapBook, "BOOK_AUTHOR", ""));
                } else {
                    txtQuoteBookName.setText("");
                    txtQuoteAuthorName.setText("");
                }
            } else {
                if (this.quoteContent != null) {
                    txtQuoteContent.setText(this.quoteContent);
                } else {
                    txtQuoteContent.setText("");
                }
                // The author is shown only when the book has a name; a book without a name clears
                // both fields even if it has an author.
                if (this.book.getName() != null) {
                    txtQuoteBookName.setText(this.book.getName());
                    txtQuoteAuthorName.setText(this.book.getAuthor() != null ? this.book.getAuthor().getName() : "");
                } else {
                    txtQuoteBookName.setText("");
                    txtQuoteAuthorName.setText("");
                }
            }
            // Runs once before the watcher is attached, so the buttons already reflect any
            // prefilled text when the dialog first appears.
            checkButtonStatus();
            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    dismiss();
                }
            });

            editDetail.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    checkButtonStatus();
                }
            });

            // A user who is not signed in is sent to login and no comment is built; otherwise the
            // spinner appears and the service call runs off the main thread.
            layoutSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AlphaAnimationUtils.start(v);
                        if (UserService.getInstance().getCurrentUser() == null) {
                            askLogin(activity);
                        } else {
                            progressDialog = new SpotsDialog(getActivity(), R.style.CustomSend);
                            progressDialog.show();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Each send creates a new comment with a random UUID, so
                                        // pressing send twice produces two separate comments.
                                        Comment comment = new Comment();
                                        comment.setId(UUID.randomUUID().toString());
                                        comment.setType(CommentType.quote);
                                        comment.setBookId(book.getId());
                                        comment.setContent(editDetail.getEditText().getText().toString());
                                        comment.setQuote(txtQuoteContent.getText().toString());
                                        comment.setUser(UserService.getInstance().getCurrentUser());
                                        comment.setTime(System.currentTimeMillis());
                                        // These keys are what init reads back in edit mode, so
                                        // renaming one here would blank the book fields when the
                                        // comment is later edited.
                                        Map<String, Object> mapBook = new HashMap<>();
                                        mapBook.put("BOOK_ID", QuoteDialog.this.book.getId());
                                        mapBook.put("BOOK_NAME", QuoteDialog.this.book.getName());
                                        mapBook.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(QuoteDialog.this.book));
                                        mapBook.put("BOOK_AUTHOR", QuoteDialog.this.book.getAuthor() != null ? QuoteDialog.this.book.getAuthor().getName() : "");
                                        Map<String, Object> extrasInfo = new HashMap<>();
                                        // The extras map is attached first and filled afterwards,
                                        // relying on the comment holding this same map instance.
                                        comment.setExtras(extrasInfo);
                                        extrasInfo.put("BOOK", mapBook);
                                        extrasInfo.put("IS_PAID_USER", SubscriptionPlanService.hasRegistered());
                                        extrasInfo.put("QUOTE_LOCATOR", quoteLocator);
                                        // If addComment throws, the realtime event, the list reset
                                        // and the dismissal are all skipped, the failure message
                                        // is shown and the dialog stays open so the user can
                                        // retry.
                                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addComment(comment);
                                        EventBusUtils.post(new OnNewRealtimeCommentEvent(comment));
                                        // Posted to the main looper because clearParentData
                                        // touches RecyclerView pools and adapters' data lists.
                                        new Handler(Looper.getMainLooper()).post(() -> clearParentData());
                                        clearFocus();
                                        checkButtonStatus();
                                        showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_comment_success"));
                                        // Allowing state loss keeps the dismissal from throwing if
                                        // the host has already saved its state while the worker
                                        // thread ran.
                                        dismissAllowingStateLoss();
                                    } catch (Exception ex) {
                                        showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_fail"));
                                    } finally {
                                        progressDialog.dismiss();
                                    }
                                }
                            }).start();
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });

            // Unlike send, this handler does not check for a signed-in user, and it is reachable
            // only in edit mode, where it is the visible button.
            layoutUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    progressDialog = new SpotsDialog(getActivity(), R.style.CustomSend);
                    progressDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The shared comment is changed before updateComment runs, so it
                                // keeps the new text, user and time even when the call throws.
                                comment.setContent(editDetail.getEditText().getText().toString());
                                comment.setUser(UserService.getInstance().getCurrentUser());
                                comment.setTime(System.currentTimeMillis());
                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).updateComment(comment);
                                new Handler(Looper.getMainLooper()).post(() -> clearParentData());
                                clearFocus();
                                // Because the comment's content now equals the field text,
                                // isChange returns false and this greys out the update button.
                                activity.runOnUiThread(() -> checkButtonStatus());
                                showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_update_comment_success"));
                                dismissAllowingStateLoss();
                            } catch (Exception e) {
                                showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_fail"));
                            } finally {
                                progressDialog.dismiss();
                            }
                        }
                    }).start();
                }
            });

            showCommentNote();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Loads the localized HTML note and renders it so that headings, lists, divs, paragraphs and
     * blockquotes are each separated by a single line break instead of a blank line; a missing
     * string or a parse failure is only logged.
     */
    private void showCommentNote() {
        try {
            String note = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_add_comment_quote_note");
            txtCommentNote.setText(Html.fromHtml(note, Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH | Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE));
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Posts a sign-in-required toast and then opens LoginActivity with an empty bundle; if
     * starting the activity fails, an error toast is posted instead.
     */
    private void askLogin(Activity activity) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
            Bundle bundle = new Bundle();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }

    /**
     * Returns true when the field text differs from the stored content, for example "good" against
     * "good!", and false for identical text. A null stored content throws inside the try and also
     * counts as changed.
     */
    private boolean isChange() {
        try {
            if (comment.getContent().compareTo(editDetail.getEditText().getText().toString()) == 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            return true;
        }
    }

    /**
     * Only one of the two button groups is ever visible. In edit mode the update button is enabled
     * only when the text is non-blank and differs from the stored content; in create mode the send
     * button needs only non-blank text. isBlank treats whitespace-only input such as "   " as
     * empty.
     */
    private void checkButtonStatus() {
        if (this.editMode) {
            if (StringUtils.isBlank(editDetail.getEditText().getText().toString()) || !isChange()) {
                layoutUpdate.setEnabled(false);
                layoutUpdate.setClickable(false);
                layoutUpdate.setBackgroundResource(R.drawable.background_button_gray);
            } else {
                layoutUpdate.setEnabled(true);
                layoutUpdate.setClickable(true);
                layoutUpdate.setBackgroundResource(R.drawable.background_button_organe);
            }
            layoutSendParent.setVisibility(View.GONE);
            layoutUpdateParent.setVisibility(View.VISIBLE);
        } else {
            if (StringUtils.isBlank(editDetail.getEditText().getText().toString())) {
                layoutSend.setEnabled(false);
                layoutSend.setClickable(false);
                layoutSend.setBackgroundResource(R.drawable.background_button_gray);
            } else {
                layoutSend.setEnabled(true);
                layoutSend.setClickable(true);
                layoutSend.setBackgroundResource(R.drawable.background_button_organe);
            }
            layoutSendParent.setVisibility(View.VISIBLE);
            layoutUpdateParent.setVisibility(View.GONE);
        }
    }

    /**
     * The toast is shown by posting an event rather than directly, so the worker threads can call
     * this; failures are also posted at INFO level.
     */
    private void showResult(String msg) {
        EventBusUtils.post(OnShowToastEvent.fromMsg(msg, CuteToast.INFO));
    }

    /**
     * Called from the worker threads, so the work is posted to the activity's UI thread; the
     * keyboard is hidden using the input layout's window token before focus is removed.
     */
    private void clearFocus() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editDetail.getWindowToken(), 0);
                    editDetail.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Must be set before the dialog is dismissed for the delayed listener callback in onDismiss to
     * reach the fragment.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Resets shared static state of the two community list screens: it clears the recycled views,
     * empties the data lists and sets lastDocument to null, then asks a BookCommentActivity host
     * to reset its own data. Any exception is swallowed, so a failure in an early step skips every
     * later step, including the activity refresh.
     */
    private void clearParentData() {
        try {
            //refresh data
            AllActivityFragment.recyclerView.getRecycledViewPool().clear();
            AllActivityFragment.dataList.clear();
            AllActivityFragment.lastDocument = null;

            MyselfActivityFragment.recyclerView.getRecycledViewPool().clear();
            MyselfActivityFragment.dataList.clear();
            MyselfActivityFragment.lastDocument = null;

            if (activity instanceof BookCommentActivity) {
                ((BookCommentActivity) activity).clearParentData();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Runs on every dismissal, including the close button, so a new-comment or update event is
     * posted even when nothing was sent. editMode selects the event type, and nothing is posted
     * when book is null.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (book != null && editMode) {
            EventBusUtils.post(new OnUpdateCommentEvent(book.getId()));
        } else if (book != null) {
            EventBusUtils.post(new OnNewCommentEvent(book.getId()));
        }
        Handler handler = new Handler(Looper.getMainLooper());
        // After a 1000 ms delay on the main thread, the host activity receives this dialog's
        // dismiss callback if it is a dismiss listener, and the fragment from setFragment is
        // notified if it implements CommentDialogDismissListener; exceptions are swallowed.
        handler.postDelayed(() -> {
            try {
                if (activity instanceof DialogInterface.OnDismissListener) {
                    ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
                }
                if (fragment instanceof CommentDialogDismissListener) {
                    ((CommentDialogDismissListener) fragment).onCommentDialogDissmiss();
                }
            } catch (Exception ex) {

            }
        }, 1000);
    }
}
