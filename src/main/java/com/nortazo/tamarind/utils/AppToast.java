/*
 * Shows CuteToast messages and keeps the current one in a static field, so each new message
 * cancels the previous one instead of queuing behind it. showDialog resolves its text by key
 * through LangUtils and returns early on a null context. showDialogByMsg displays the given text
 * as is. Both log exceptions rather than throw them.
 */
package com.nortazo.tamarind.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.nortazo.tamarind.MainActivity;
import com.rejowan.cutetoast.CuteToast;

public final class AppToast {

    private static Toast toast;

    /**
     * Show toast
     */
    public static void showDialog(Context context, String msgKey, int type) {
        if (context == null) {
            return;
        }
        try {
            if (toast != null) {
                toast.cancel();
            }
            toast = CuteToast.ct(context, new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(msgKey), Toast.LENGTH_SHORT, type, true);
            toast.show();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static void showDialogByMsg(Context context, String msg, int type) {
        try {
            if (toast != null) {
                toast.cancel();
            }
            toast = CuteToast.ct(context, msg, Toast.LENGTH_SHORT, type, true);
            toast.show();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
