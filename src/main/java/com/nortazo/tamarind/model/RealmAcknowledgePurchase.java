package com.nortazo.tamarind.model;

import io.realm.RealmObject;

/**
 * A purchase waiting for, or done with, its acknowledgement, kept in Realm. "sate" is the local
 * state (the name is spelt so in the stored schema). Primary key: orderId.
 */
public class RealmAcknowledgePurchase extends RealmObject {

    private String orderId;

    private String purchaseToken;

    private String sate;

    private Long time = System.currentTimeMillis();

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getSate() {
        return sate;
    }

    public void setSate(String sate) {
        this.sate = sate;
    }
}
