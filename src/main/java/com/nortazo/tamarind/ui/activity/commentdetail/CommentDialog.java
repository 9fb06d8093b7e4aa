/*
 * Shows a dialog where the user writes a reply under a parent comment or edits an existing
 * comment, then saves it through the Firebase-backed news search service on a worker thread. The
 * constructor that is used fixes the mode, and onCreateView restores the mode and both comments
 * after recreation before init binds the views, sets the title and wires the buttons.
 * checkButtonStatus runs after every text change to enable the send or update button and to show
 * only the matching button row. Outcomes go out as toast events on the event bus, and onDismiss
 * posts a new- or updated-comment event so that subscribers can refresh.
 */
package com.nortazo.tamarind.ui.activity.commentdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.BookStatistic;
import com.nortazo.tamarind.model.Comment;
import com.nortazo.tamarind.model.CommentType;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.event.OnNewCommentEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnUpdateCommentEvent;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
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
    private LinearLayout layoutSend;
    private LinearLayout layoutSendParent;
    private LinearLayout layoutUpdate;
    private LinearLayout layoutUpdateParent;
    private LinearLayout layoutClose;
    private TextInputLayout editDetail;
    private TextView txtDialogTitle;
    /**
     * Supplies the book id and parent id for a new reply, and holds the review count that is
     * refreshed after a send.
     */
    private Comment parentComment;
    /**
     * The comment being edited; it stays null in add mode because only the edit constructor sets
     * it.
     */
    private Comment comment;
    private Activity activity;
    /**
     * Only chooses the title in add mode; it is kept in the saved state.
     */
    private boolean isReply = false;
    private View root;
    private AlertDialog progressDialog;
    private boolean editMode;

    /**
     * Used when the system recreates the dialog. onCreateView then takes the activity from the
     * host, and the comments and the mode from the saved state.
     */
    public CommentDialog() {
    }

    /**
     * Add mode: comment stays null and editMode stays false.
     */
    public CommentDialog(Activity activity, Comment parentComment) {
        this.activity = activity;
        this.parentComment = parentComment;
    }

    /**
     * Edit mode: the update flow later changes this comment object in place.
     */
    public CommentDialog(Activity activity, Comment parentComment, Comment comment) {
        this.activity = activity;
        this.parentComment = parentComment;
        this.comment = comment;
        this.editMode = true;
    }

    /**
     * Must be called before the view is created, because init reads it once to pick the title.
     */
    public void setReply(boolean isReply) {
        this.isReply = isReply;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_comment, container, false);

        // Replaces any activity passed to a constructor with the host, so the field is set even
        // after the system recreates the dialog through the no-argument constructor.
        activity = getActivity();
        if (null != savedInstanceState) {
            parentComment = JsonUtils.jsonToObject(savedInstanceState.getString("parentComment"), new TypeToken<Comment>() {
            });
            comment = JsonUtils.jsonToObject(savedInstanceState.getString("comment"), new TypeToken<Comment>() {
            });
            editMode = savedInstanceState.getBoolean("editMode");
            isReply = savedInstanceState.getBoolean("isReply");
        }
        init(root);

        return root;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Drops the title bar, spans the full screen width, centres the window and clears the
        // background, so the inflated layout supplies the whole frame.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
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

        // The mode is fixed by the constructor and kept in the saved state. In edit mode a null
        // stored content becomes an empty field, which keeps the update button disabled until
        // text is entered.
        if (editMode) {
            txtDialogTitle.setText(R.string.title_update_comment);
            if (comment.getContent() != null) {
                editDetail.getEditText().setText(comment.getContent());
            } else {
                editDetail.getEditText().setText("");
            }
        } else {
            String title = null;
            if (isReply) {
                title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_add_comment_reply");
            } else {
                title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_add_comment");
            }
            txtDialogTitle.setText(title);
        }

        // The first call sets the button state and row visibility before anything is typed, for
        // example a disabled send button on an empty field.
        checkButtonStatus();

        // Back action
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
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

        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                // The progress dialog is shown on the UI thread before the worker starts, and the
                // worker's finally block closes it.
                progressDialog = new SpotsDialog(getActivity(), R.style.CustomSend);
                progressDialog.show();

                // The service calls run off the UI thread, so UI work from here goes through
                // clearFocus, the event bus or runOnUiThread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A local comment that shadows the field; a random UUID gives it a
                            // fresh id, and the parent id links it under parentComment.
                            Comment comment = new Comment();
                            comment.setId(UUID.randomUUID().toString());
                            comment.setType(CommentType.normal);
                            comment.setBookId(parentComment.getBookId());
                            comment.setContent(editDetail.getEditText().getText().toString());
                            comment.setUser(UserService.getInstance().getCurrentUser());
                            comment.setTime(System.currentTimeMillis());
                            comment.setParentId(parentComment.getId());

                            Map<String, Object> extras = new HashMap<>();
                            comment.setExtras(extras);
                            extras.put("IS_PAID_USER", SubscriptionPlanService.hasRegistered());

                            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            newsSearchService.addChildComment(parentComment.getId(), comment);

                            // Creates the statistic object so that setReviewCount below has a
                            // target.
                            if (parentComment.getStatistic() == null) {
                                BookStatistic statistic = new BookStatistic();
                                parentComment.setStatistic(statistic);
                            }

                            // A missing statistic or count counts as 0: with a null count,
                            // addCommentCount(id, 0, 1) is called and the value it returns is
                            // stored, not a locally computed sum.
                            long currentCount = parentComment.getStatistic() != null && parentComment.getStatistic().getReviewCount() != null ? parentComment.getStatistic().getReviewCount() : 0L;
                            long newCount = newsSearchService.addCommentCount(parentComment.getId(), currentCount, 1);
                            parentComment.getStatistic().setReviewCount(newCount);

                            clearFocus();
                            checkButtonStatus();

                            String success = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_comment_success");
                            showResult(success);

                            // Dismisses even if the host has already saved its state; the dialog
                            // closes only on success.
                            dismissAllowingStateLoss();
                        } catch (Exception ex) {
                            String error = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_fail");
                            showResult(error);
                        } finally {
                            progressDialog.dismiss();
                        }
                    }
                });
                thread.start();
            }
        });

        layoutUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                progressDialog = new SpotsDialog(getActivity(), R.style.CustomSend);
                progressDialog.show();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Editing keeps the comment's id and writes it again through
                            // addChildComment under the same parent; the review count is not
                            // changed here.
                            comment.setContent(editDetail.getEditText().getText().toString());
                            comment.setUser(UserService.getInstance().getCurrentUser());
                            comment.setTime(System.currentTimeMillis());

                            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            newsSearchService.addChildComment(parentComment.getId(), comment);

                            clearFocus();
                            // Button state is refreshed on the UI thread after the save.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    checkButtonStatus();
                                }
                            });

                            String success = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_update_comment_success");
                            showResult(success);

                            dismissAllowingStateLoss();
                        } catch (Exception ex) {
                            String error = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_fail");
                            showResult(error);
                        } finally {
                            progressDialog.dismiss();
                        }
                    }
                });
                thread.start();
            }
        });
    }

    /**
     * Reports a change unless the stored content equals the field text exactly. For example,
     * stored "abc" against typed "abc" gives false, so update stays disabled. A null stored
     * content throws, and the catch logs it and keeps true, so any non-blank text enables update.
     */
    private boolean isChange() {
        boolean res = true;
        try {
            res = comment.getContent().compareTo(editDetail.getEditText().getText().toString()) == 0 ? false : true;
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }

        return res;
    }

    /**
     * Called from init and after each text change. It sets both the enabled state and which row is
     * visible, so the two rows never show together.
     */
    private void checkButtonStatus() {
        if (editMode) {
            // The blank check comes first and short-circuits, so isChange is reached only with
            // non-blank text. Whitespace-only input such as "   " keeps update disabled.
            if (StringUtils.isBlank(editDetail.getEditText().getText().toString()) || (!isChange())) {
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
            // Add mode needs only non-blank text, and whitespace-only input keeps send disabled.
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
     * The toast is shown by whichever event-bus subscriber handles OnShowToastEvent; success and
     * failure both use the INFO style.
     */
    private void showResult(String msg) {
        EventBusUtils.post(OnShowToastEvent.fromMsg(msg, CuteToast.INFO));
    }

    /**
     * Posts to the UI thread because the save workers call this from a background thread.
     * Exceptions are printed and swallowed so that closing the keyboard cannot abort the save
     * flow.
     */
    private void clearFocus() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editDetail.getWindowToken(), 0);
                    editDetail.clearFocus();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Both comments are stored as JSON strings under the keys that onCreateView reads back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreateView when the system recreates the dialog.
        outState.putString("parentComment", JsonUtils.objectToJson(parentComment));
        outState.putString("comment", JsonUtils.objectToJson(comment));
        outState.putBoolean("editMode", editMode);
        outState.putBoolean("isReply", isReply);
    }

    /**
     * Runs on every dismissal, including the close button, so listeners get an update or
     * new-comment event even when nothing was saved.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (this.editMode) {
            EventBusUtils.post(new OnUpdateCommentEvent());
        } else {
            EventBusUtils.post(new OnNewCommentEvent());
        }
    }
}
