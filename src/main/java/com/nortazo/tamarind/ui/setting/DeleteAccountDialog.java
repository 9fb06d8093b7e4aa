/*
 * Shows a delete-account confirmation whose confirm button stays disabled and gray until a
 * sixty-second countdown reaches zero. onCreateView inflates the layout and calls init, which
 * binds the views and wires the buttons. It also starts a Timer that decrements the shared atomic
 * counter once a second on a background thread and posts checkButtonStatus to the main looper to
 * repaint the button and its hint. Confirm posts an OnConfirmDeleteUserEvent on the event bus
 * before dismissing, while close and cancel only dismiss. onDestroyView stops the timer.
 */
package com.nortazo.tamarind.ui.setting;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.event.OnConfirmDeleteUserEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.LangUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class DeleteAccountDialog extends DialogFragment {

    public static final int COUNTDOWN_SECONDS = 60;

    private View root;
    private Activity activity;
    /**
     * Atomic because the Timer thread decrements it while the main thread reads it in
     * checkButtonStatus.
     */
    private final AtomicInteger countdown = new AtomicInteger(COUNTDOWN_SECONDS);
    private TextView txtDialogTitle;
    private LinearLayout layoutClose;
    private LinearLayout layoutConfirm;
    private LinearLayout layoutCancel;
    private TextView txtConfirmHint;
    private Timer timer;

    public DeleteAccountDialog() {
    }

    public DeleteAccountDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_delete_acc, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The framework title bar is removed and the window background is made transparent, so
        // only the inflated layout and its own backgrounds show, stretched to full width and
        // centred.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Stopping the timer here ends the once-a-second ticks once the dialog's views are gone;
        // the field is nulled so a later check does not cancel it twice.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroyView();
    }

    private void init(View view) {

        txtDialogTitle = view.findViewById(R.id.txtDialogTitle);
        layoutClose = view.findViewById(R.id.layoutClose);
        layoutConfirm = view.findViewById(R.id.layoutConfirm);
        layoutCancel = view.findViewById(R.id.layoutCancel);
        txtConfirmHint = view.findViewById(R.id.txtConfirmHint);

        // Paints the starting state, gray with a "(60s)" suffix, before the first tick arrives.
        checkButtonStatus();

        // count down once per second and refresh the confirm button on the main thread
        timer = new Timer();
        // With a delay of 0 the first decrement runs at once, so the ticks at 0, 1, …, 59 seconds
        // bring the counter from 60 to 0 about 59 seconds after opening. The timer keeps ticking
        // after that and the counter goes negative, which checkButtonStatus treats the same as
        // zero.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    countdown.decrementAndGet();
                    // Views may only be touched on the main thread, so each refresh is handed to
                    // the main looper instead of running on the Timer thread.
                    new Handler(Looper.getMainLooper()).post(() -> checkButtonStatus());
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }, 0, 1000);

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                DeleteAccountDialog.this.dismiss();
            }
        });

        layoutConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                // The event goes out before dismiss so listeners receive it even as the dialog
                // closes.
                EventBusUtils.post(new OnConfirmDeleteUserEvent());
                DeleteAccountDialog.this.dismiss();
            }
        });

        layoutCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                DeleteAccountDialog.this.dismiss();
            }
        });
    }

    /**
     * Any count above zero disables the button, makes it gray and appends the seconds: 12 gives
     * the localized label followed by " (12s)". Zero or below enables it and makes it orange with
     * the bare label. The label is looked up by resource name through LangUtils, built on
     * MainActivity.mainActivityInstance rather than on this dialog's context.
     */
    private void checkButtonStatus() {
        int number = countdown.get();
        if (number > 0) {
            layoutConfirm.setEnabled(false);
            layoutConfirm.setClickable(false);
            layoutConfirm.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            layoutConfirm.setEnabled(true);
            layoutConfirm.setClickable(true);
            layoutConfirm.setBackgroundResource(R.drawable.background_button_organe);
        }
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String text = langUtils.getStringResourceByName("title_setting_delete_account_confirm") + (number > 0 ? " (" + number + "s)" : "");
        txtConfirmHint.setText(text);
    }


}
