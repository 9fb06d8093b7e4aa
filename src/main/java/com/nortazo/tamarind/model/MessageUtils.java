package com.nortazo.tamarind.model;

import android.os.Message;

/**
 * SUCCESS, FAIL and OTHER are the what codes these helpers put on messages.
 */
public class MessageUtils {

    public final static int SUCCESS = 0; // Using for all OK state
    public static final int FAIL = 1; // Using for error state & exception
    public static final int OTHER = 2;

    /**
     * Only what is set, so any code may be passed, not just FAIL.
     */
    public static Message failedMessage(int what) {
        Message msg = new Message();
        msg.what = what;
        return msg;
    }

    public static Message successMessage() {
        Message msg = new Message();
        msg.what = SUCCESS;
        return msg;
    }
}
