package com.nortazo.tamarind.model.event;

import android.content.Intent;

/**
 * Passes an onActivityResult call on to subscribers, which check the request code. data may be
 * null.
 */
public class OnMainActivityResultEvent {
    private int requestCode;
    private int resultCode;
    private Intent data;

    public OnMainActivityResultEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
