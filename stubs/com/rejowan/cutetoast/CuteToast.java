/* Stand-in for CuteToast (not served here): a plain Android Toast with the message; the style type and icon flag are not drawn. */
package com.rejowan.cutetoast;

import android.content.Context;
import android.widget.Toast;

public class CuteToast {
    public static final int NORMAL = 0, SUCCESS = 1, WARN = 2, ERROR = 3, INFO = 4, HAPPY = 5, SAD = 6, SAVE = 7, DELETE = 8;

    public static Toast ct(Context context, String message, int length, int type, boolean icon) {
        return Toast.makeText(context, message, length);
    }
}
