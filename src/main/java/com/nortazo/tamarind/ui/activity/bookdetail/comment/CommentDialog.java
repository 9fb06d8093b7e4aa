/*
 * Shows a dialog for writing a new comment on a book or editing an existing one. The constructors
 * supply the book and, for edit mode, the comment; on re-creation, onCreateView restores them from
 * saved state before init wires the views. A text watcher keeps the send or update button enabled
 * only while the text is non-blank and, when editing, differs from the stored content. Send and
 * update each run on a worker thread that writes through the news service, clears the community
 * fragments' shared list state on the main thread, posts a toast event and dismisses. onDismiss
 * posts a new-comment or update-comment event for the book, then notifies the host activity and
 * fragment one second later.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.comment;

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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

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
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class CommentDialog extends DialogFragment {

    private Activity activity;
    /**
     * Optional listener set through setFragment; onDismiss calls it only if it implements
     * CommentDialogDismissListener.
     */
    private Fragment fragment;
    private View root;
    private TextInputLayout editDetail;
    private Book book;
    /**
     * A new instance is created on each send or update click and dismissed in the worker thread's
     * finally block.
     */
    private AlertDialog progressDialog;
    /**
     * The comment being edited, null in add mode; the update click changes this object in place
     * before writing it.
     */
    private Comment comment;
    /**
     * True only through the three-argument constructor or restored state; it selects the title,
     * the visible button group, the enable rule and the event posted on dismiss.
     */
    private boolean editMode;
    private LinearLayout layoutUpdate, layoutClose, layoutUpdateParent,
            layoutSend, layoutSendParent;
    private TextView txtDialogTitle;

    /**
     * No-argument constructor for framework re-creation. onCreateView then takes the activity
     * from the host, and the book, the comment and the mode from the saved state.
     */
    public CommentDialog() {
    }

    /**
     * Add mode: comment stays null and editMode stays false.
     */
    public CommentDialog(Activity activity, Book book) {
        this.activity = activity;
        this.book = book;
    }

    /**
     * Edit mode: comment must be non-null, because init reads comment.getContent() and the update
     * click writes to it.
     */
    public CommentDialog(Activity activity, Book book, Comment comment) {
        this.activity = activity;
        this.book = book;
        this.comment = comment;
        editMode = true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_comment, container, false);
        // Taken from the host because the no-argument constructor used on re-creation leaves the
        // field null.
        activity = getActivity();
        // The bundle is non-null only when the dialog is being re-created, and then the fields
        // saved by onSaveInstanceState replace the empty ones.
        if (null != savedInstanceState) {
            book = JsonUtils.jsonToObject(savedInstanceState.getString("book"), new TypeToken<Book>() {
            });
            comment = JsonUtils.jsonToObject(savedInstanceState.getString("comment"), new TypeToken<Comment>() {
            });
            editMode = savedInstanceState.getBoolean("editMode");
        }
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before any content is set, so it is done right after
        // the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow()
                .setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private void init(View root) {
        layoutSend = root.findViewById(R.id.layoutSend);
        layoutSendParent = root.findViewById(R.id.layoutSendParent);

        layoutUpdate = root.findViewById(R.id.layoutUpdate);
        layoutUpdateParent = root.findViewById(R.id.layoutUpdateParent);

        txtDialogTitle = root.findViewById(R.id.txtDialogTitle);
        layoutClose = root.findViewById(R.id.layoutClose);
        editDetail = root.findViewById(R.id.editDetail);

        // In edit mode the field is pre-filled with the stored text, and null content becomes an
        // empty string so the field is never left holding old input.
        if (editMode) {
            txtDialogTitle.setText(R.string.title_update_comment);
            if (comment.getContent() != null) {
                editDetail.getEditText().setText(comment.getContent());
            } else {
                editDetail.getEditText().setText("");
            }
        } else {
            txtDialogTitle.setText(R.string.title_add_comment);
        }

        // Sets the initial enabled state and which button group is visible before any typing
        // happens.
        checkButtonStatus();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });

        //Listen to detect change content to enable send button
        editDetail.getEditText().addTextChangedListener(new TextWatcher() {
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
                progressDialog = new SpotsDialog(getActivity(), R.style.CustomSend);
                progressDialog.show();
                // The service call runs off the main thread; views are touched only through
                // clearFocus, the posted clearParentData and the dismiss call.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A fresh comment with a random UUID as its id; this local shadows the
                            // comment field, which stays null in add mode.
                            Comment comment = new Comment();
                            comment.setId(UUID.randomUUID().toString());
                            comment.setType(CommentType.normal);

                            comment.setBookId(book.getId());
                            comment.setContent(editDetail.getEditText().getText().toString());
                            comment.setUser(UserService.getInstance().getCurrentUser());
                            comment.setTime(System.currentTimeMillis());

                            //Fill extras and add to comment object
                            Map<String, Object> extras = new HashMap<>();
                            // The BOOK entry holds id, name, online cover URL and author name,
                            // with an empty string when the book has no author.
                            Map<String, Object> mapBook = new HashMap<>();
                            mapBook.put("BOOK_ID", book.getId());
                            mapBook.put("BOOK_NAME", book.getName());
                            mapBook.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(book));
                            mapBook.put("BOOK_AUTHOR", book.getAuthor() != null ? book.getAuthor().getName() : "");
                            comment.setExtras(extras);
                            extras.put("BOOK", mapBook);
                            extras.put("IS_PAID_USER", SubscriptionPlanService.hasRegistered());

                            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addComment(comment);

                            // Posted after addComment returns, so an exception from the service
                            // skips the event and shows the failure toast instead.
                            EventBusUtils.post(new OnNewRealtimeCommentEvent(comment));
                            // clearParentData touches RecyclerView pools, so it is posted to the
                            // main looper rather than run on this worker thread.
                            new Handler(Looper.getMainLooper()).post(() -> clearParentData());
                            clearFocus();
                            checkButtonStatus();

                            showResult(new LangUtils(MainActivity.mainActivityInstance
                            ).getStringResourceByName("title_send_comment_success"));

                            // Allowing state loss lets the dismiss go through even if the host has
                            // already saved its state while the request was running.
                            dismissAllowingStateLoss();
                        } catch (Exception e) {
                            showResult(new LangUtils(MainActivity.mainActivityInstance
                            ).getStringResourceByName("title_send_error_fail"));
                        } finally {
                            // Runs on success and on failure, so the spinner never outlives the
                            // request.
                            progressDialog.dismiss();
                        }
                    }
                }).start();
            }
        });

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
                            // Only content, user and time are replaced; id, type, book id and
                            // extras keep the values the comment was opened with.
                            comment.setContent(editDetail.getEditText().getText().toString());
                            comment.setUser(UserService.getInstance().getCurrentUser());
                            comment.setTime(System.currentTimeMillis());

                            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).updateComment(comment);

                            new Handler(Looper.getMainLooper()).post(() -> clearParentData());
                            clearFocus();
                            activity.runOnUiThread(() -> checkButtonStatus());

                            showResult(new LangUtils(MainActivity.mainActivityInstance
                            ).getStringResourceByName("title_update_comment_success"));

                            dismissAllowingStateLoss();
                        } catch (Exception e) {
                            showResult(new LangUtils(MainActivity.mainActivityInstance
                            ).getStringResourceByName("title_send_error_fail"));
                        } finally {
                            progressDialog.dismiss();
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Compares stored content with the current text and reports a change when they differ; for
     * example, stored "Nice" and text "Nice" give compareTo 0, so this returns false and update
     * stays disabled. Any exception, such as null stored content, is logged and counted as a
     * change.
     */
    private boolean isChange() {
        try {
            return comment.getContent().compareTo(editDetail.getEditText().getText().toString()) == 0 ? false : true;
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            return true;
        }
    }

    /**
     * Called at init, after each text edit and after a send or update; it toggles enabled,
     * clickable and background together and shows just one of the two button groups.
     */
    private void checkButtonStatus() {
        if (editMode) {
            // isBlank treats whitespace-only text as empty, so "   " keeps update disabled even
            // though it differs from the stored content.
            boolean isEmpty = StringUtils.isBlank(editDetail.getEditText().getText().toString());
            if (!isEmpty && isChange()) {
                layoutUpdate.setEnabled(true);
                layoutUpdate.setClickable(true);
                layoutUpdate.setBackgroundResource(R.drawable.background_button_organe);
            } else {
                layoutUpdate.setEnabled(false);
                layoutUpdate.setClickable(false);
                layoutUpdate.setBackgroundResource(R.drawable.background_button_gray);
            }
            layoutSendParent.setVisibility(View.GONE);
            layoutUpdateParent.setVisibility(View.VISIBLE);
        } else {
            boolean isEmpty = StringUtils.isBlank(editDetail.getEditText().getText().toString());

            //Change button status when editDetail.getEditText() empty
            if (isEmpty) {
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
     * Posts the message as an event instead of showing a toast here, so worker threads can call it
     * without touching views.
     */
    private void showResult(String title) {
        EventBusUtils.post(OnShowToastEvent.fromMsg(title, CuteToast.INFO));
    }

    /**
     * Hides the keyboard and drops focus on the UI thread via the activity; any exception is
     * printed and ignored.
     */
    private void clearFocus() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm =
                            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editDetail.getWindowToken(), 0);
                    editDetail.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Must be called before the dialog closes for the fragment to receive the delayed dismiss
     * callback.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Empties the static data lists and recycled view pools of both community fragments and resets
     * their lastDocument to null, then asks a BookCommentActivity host to clear its own data. Any
     * exception, such as a static field not yet set, is swallowed and skips every remaining step.
     */
    private void clearParentData() {
        try {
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

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreateView when the system recreates the dialog.
        outState.putString("book", JsonUtils.objectToJson(book));
        outState.putString("comment", JsonUtils.objectToJson(comment));
        outState.putBoolean("editMode", editMode);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Fires on every dismissal with a book set, including closing without sending or updating.
        if (editMode && book != null) {
            // Edit mode posts an update event and add mode a new-comment event, both keyed by book
            // id; with no book neither is posted.
            EventBusUtils.post(new OnUpdateCommentEvent(book.getId()));
        } else if (!editMode && book != null) {
            EventBusUtils.post(new OnNewCommentEvent(book.getId()));
        }

        // After a 1000 ms delay, the host activity is told if it implements OnDismissListener and
        // the fragment if it implements CommentDialogDismissListener; exceptions from either are
        // ignored.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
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
