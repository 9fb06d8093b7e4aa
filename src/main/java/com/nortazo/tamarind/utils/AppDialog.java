/*
 * Shows a single message dialog at a time, kept in a static field so each new call dismisses the
 * previous one and dismissAll can close whichever is open. The message is looked up by key through
 * LangUtils. The no-internet key is never shown as a dialog; it is turned into an
 * OnNoInternetEvent on the event bus instead. The shorter overloads default cancelable to true and
 * the listener to null, and every failure is logged rather than thrown.
 */
package com.nortazo.tamarind.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.event.OnNoInternetEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;

/**
 * App dialog
 */
public final class AppDialog {

    private static AlertDialog alertDialog;

    public static void showDialog(Context context, String msgKey, boolean cancelable, DialogInterface.OnDismissListener listener) {
        try {
            if ("title_error_no_internet".equals(msgKey)) {
                EventBusUtils.post(new OnNoInternetEvent(Boolean.FALSE));
                return;
            }
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme).setMessage(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(msgKey)).setCancelable(cancelable).show();
            alertDialog.show();

            // The dismiss listener is attached only when one is given, and only after the dialog
            // is already on screen.
            if (listener != null) {
                alertDialog.setOnDismissListener(listener);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static void showDialog(Context context, String msgKey, DialogInterface.OnDismissListener listener) {
        showDialog(context, msgKey, true, listener);
    }

    public static void showDialog(Context context, String msgKey) {
        showDialog(context, msgKey, null);
    }

    public static void dismissAll() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }
}
