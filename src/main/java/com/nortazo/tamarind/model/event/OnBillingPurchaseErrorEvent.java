/*
 * Pairs a message id string with an int type code, both fixed when the object is constructed.
 */
package com.nortazo.tamarind.model.event;

public class OnBillingPurchaseErrorEvent {
    private String msgId;
    private int type;

    public OnBillingPurchaseErrorEvent(String msgId, int type) {
        this.msgId = msgId;
        this.type = type;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getType() {
        return type;
    }
}
