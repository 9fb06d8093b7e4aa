/*
 * A modal dialog for writing a new community comment or editing an existing one; the
 * three-argument constructor switches it to edit mode. onCreateDialog shapes the window,
 * onCreateView inflates the layout, and init wires the views. checkButtonStatus reruns on every
 * text change to gate the send or update button. Pressing that button starts a background thread
 * that saves through the TAMARIND_FIREBASE service, hides the keyboard, posts a toast event,
 * clears the cached lists of the two activity fragments on the main thread, and dismisses.
 * onDismiss then posts a new-comment or update event on the event bus and, 500 ms later, forwards
 * the dismissal to hosts that listen for it.
 */
package com.nortazo.tamarind.ui.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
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
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class CommentDialog extends DialogFragment {

    /**
     * Hosts given to the constructors. They receive the delayed dismiss callback, and activity is
     * preferred over getActivity() when hiding the keyboard. The no-arg constructor leaves both
     * null.
     */
    private Activity activity = null;
    private Fragment fragment = null;
    /**
     * The comment being edited, set only by the three-argument constructor, which also sets
     * editMode. The update handler writes the new text, user and time into this same object.
     */
    private Comment comment = null;
    private boolean editMode = false;

    /**
     * Spinner shown while a save runs on the background thread; a new one is created on each
     * press.
     */
    private AlertDialog progressDialog = null;

    private View root = null;

    private TextView txtDialogTitle = null;
    private LinearLayout layoutClose = null;

    private TextInputLayout editDetail = null;

    private LinearLayout layoutSendParent = null;
    private LinearLayout layoutSend = null;

    private LinearLayout layoutUpdateParent = null;
    private LinearLayout layoutUpdate = null;

    /**
     * Leaves the dialog in add mode with no hosts; nothing in this class restores the fields above
     * from a Bundle.
     */
    public CommentDialog() {
    }

    public CommentDialog(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public CommentDialog(Activity activity, Fragment fragment, Comment comment) {
        this.activity = activity;
        this.fragment = fragment;
        this.comment = comment;
        this.editMode = true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_comment, container, false);
        init(root);
        return root;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features cannot be requested once content is added, so the no-title request is
        // made here, before the fragment puts the inflated view into the dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The window takes the full screen width, and its height follows the content. The
        // transparent background leaves only the layout's own drawing visible.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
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
        // In edit mode the field is prefilled with the existing text, or emptied when the comment
        // has no content, so the update button starts disabled until the text differs.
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

        // Sets the initial button state and shows only the send button or only the update button,
        // matching the current mode.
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enable or disable the send/update button according to the current content
                checkButtonStatus();
            }
        });

        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                progressDialog = new SpotsDialog(getActivity(), R.style.CustomSend);
                progressDialog.show();
                // The save runs off the main thread. UI work inside it is pushed back to the main
                // thread through runOnUiThread, View.post or a main-looper Handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // This local shadows the comment field, so the field stays null in add
                            // mode. A random UUID becomes the id, and extras records IS_PAID_USER
                            // from the subscription check.
                            Comment comment = new Comment();
                            comment.setId(UUID.randomUUID().toString());
                            comment.setType(CommentType.normal);
                            comment.setContent(editDetail.getEditText().getText().toString());
                            comment.setUser(UserService.getInstance().getCurrentUser());
                            comment.setTime(System.currentTimeMillis());
                            Map<String, Object> extras = new HashMap<>();
                            comment.setExtras(extras);
                            extras.put("IS_PAID_USER", SubscriptionPlanService.hasRegistered());

                            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addComment(comment);
                            // Posted only after addComment returns without throwing, so listeners
                            // never see a comment whose save failed.
                            EventBusUtils.post(new OnNewRealtimeCommentEvent(comment));
                            clearFocus();
                            editDetail.post(() -> checkButtonStatus());
                            showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_comment_success"));
                            // The cached lists are cleared on the main thread so the fragments
                            // reload from the first page; see clearParentData.
                            new Handler(Looper.getMainLooper()).post(() -> clearParentData());
                            // Uses dismissAllowingStateLoss rather than dismiss, since this may
                            // run after the host has saved its state.
                            dismissAllowingStateLoss();
                        } catch (Exception e) {
                            showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_fail"));
                        } finally {
                            // Runs on both success and failure, so the spinner never outlives the
                            // attempt.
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
                            // Edits the object handed to the constructor in place, refreshing its
                            // author and timestamp before updateComment sends it.
                            comment.setContent(editDetail.getEditText().getText().toString());
                            comment.setUser(UserService.getInstance().getCurrentUser());
                            comment.setTime(System.currentTimeMillis());
                            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).updateComment(comment);
                            clearFocus();
                            editDetail.post(() -> checkButtonStatus());
                            showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_update_comment_success"));
                            new Handler(Looper.getMainLooper()).post(() -> clearParentData());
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

    }

    /**
     * Returns true when the field text differs from the original content. If the original content
     * is null, compareTo throws, the error is logged and the method returns true, so any non-blank
     * text then enables the update button.
     */
    private boolean isChange() {
        boolean result = true;
        try {
            result = (comment.getContent().compareTo(editDetail.getEditText().getText().toString()) != 0);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * In edit mode, update is enabled only for non-blank text that differs from the original. For
     * an original of "hi", the texts "hi" and "   " disable it and "hi!" enables it. In add mode,
     * send is enabled for any non-blank text.
     */
    private void checkButtonStatus() {
        if (editMode) {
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
     * Reports through a toast event on the bus instead of touching views, so it can be called from
     * the save thread.
     */
    private void showResult(String message) {
        EventBusUtils.post(OnShowToastEvent.fromMsg(message, CuteToast.INFO));
    }

    /**
     * Can be called from any thread, because hiding the keyboard and clearing focus are queued on
     * the host activity's UI thread.
     */
    private void clearFocus() {
        final Activity host = activity != null ? activity : getActivity();
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editDetail.getWindowToken(), 0);
                    editDetail.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Empties the recycled views, data list and paging cursor held in static fields of both
     * activity fragments, so their next load starts from the beginning. An exception, such as one
     * of those fields being null, skips the remaining resets and is swallowed.
     */
    public static void clearParentData() {
        try {
            AllActivityFragment.recyclerView.getRecycledViewPool().clear();
            AllActivityFragment.dataList.clear();
            AllActivityFragment.lastDocument = null;

            MyselfActivityFragment.recyclerView.getRecycledViewPool().clear();
            MyselfActivityFragment.dataList.clear();
            MyselfActivityFragment.lastDocument = null;
        } catch (Exception ignore) {
        }
    }

    /**
     * Posts OnUpdateCommentEvent or OnNewCommentEvent, depending on the mode, on every dismissal,
     * including close, not only after a save. Hosts implementing DialogInterface.OnDismissListener
     * are called 500 ms later on the main thread. When both the fragment and the activity
     * implement it, both are called, and their exceptions are ignored.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (editMode) {
            EventBusUtils.post(new OnUpdateCommentEvent());
        } else {
            EventBusUtils.post(new OnNewCommentEvent());
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            try {
                if (fragment instanceof DialogInterface.OnDismissListener) {
                    ((DialogInterface.OnDismissListener) fragment).onDismiss(dialog);
                }
                if (activity instanceof DialogInterface.OnDismissListener) {
                    ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
                }
            } catch (Exception ignore) {
            }
        }, 500);
    }

}
