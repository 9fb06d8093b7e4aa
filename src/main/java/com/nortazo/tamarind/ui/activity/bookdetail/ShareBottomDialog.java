/*
 * Presents a bottom sheet with two actions for one book: copying the book's reference id to the
 * clipboard and announcing it with a toast event, or closing the sheet so the host activity can
 * carry on sharing. The two-argument constructor supplies the activity and book that init and both
 * click handlers rely on. The continue action sets a flag and then dismisses, and onDismiss reads
 * that flag to decide whether to notify the activity.
 */
package com.nortazo.tamarind.ui.activity.bookdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.rejowan.cutetoast.CuteToast;

public class ShareBottomDialog extends BottomSheetDialogFragment {

    private View root;

    private ClipboardManager clipboard;

    private LinearLayout layoutCopyOriginalUrl;
    private LinearLayout layoutContinueShare;


    private Activity activity;
    private Book book;
    /**
     * Set only by the continue button, just before it dismisses; closing by swipe or outside tap
     * leaves it false, so onDismiss sends no callback.
     */
    private boolean isContinueShare = false;

    private AlertDialog progressDialog;

    public ShareBottomDialog() {

    }

    /**
     * Provides the activity that supplies the clipboard service and receives the dismissal
     * callback, and the book whose reference id is copied; the no-argument constructor leaves both
     * null.
     */
    public ShareBottomDialog(Activity activity, Book book) {
        this.activity = activity;
        this.book = book;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the app's bottom-sheet overlay theme with no frame; setStyle has to run here,
        // before the dialog is created.
        setStyle(STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_menu_share, container, false);
        init(root);

        return root;
    }

    private void init(View view) {
        try {
            clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

            layoutCopyOriginalUrl = view.findViewById(R.id.layoutCopyOriginalUrl);
            layoutContinueShare = view.findViewById(R.id.layoutContinueShare);



            layoutCopyOriginalUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        // Copies book.getRefId() as plain text labelled bookOriginalUrl, then
                        // posts a toast event made of two localized strings joined by a space.
                        ClipData clipData = ClipData.newPlainText("bookOriginalUrl", book.getRefId());
                        clipboard.setPrimaryClip(clipData);
                        EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_dialog_share_original_link") + " "
                                + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });

            layoutContinueShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    // The flag must be set before dismiss(), because dismissing triggers
                    // onDismiss, which reads it.
                    isContinueShare = true;
                    dismiss();
                }
            });

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (isContinueShare) {
            // The callback runs on the main thread 100 ms after dismissal, and only if the
            // activity implements ShareDialogDismissListener.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    if (activity instanceof ShareDialogDismissListener) {
                        ((ShareDialogDismissListener) activity).onShareDialogDissmiss();
                    }
                } catch (Exception e) {
                }
            }, 100);
        }
    }
}
