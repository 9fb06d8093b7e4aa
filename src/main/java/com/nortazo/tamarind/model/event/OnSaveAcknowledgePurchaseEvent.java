package com.nortazo.tamarind.model.event;

/**
 * Asks to store one purchase as waiting for its acknowledgement.
 */
public class OnSaveAcknowledgePurchaseEvent {
    private String orderId;
    private String purchaseToken;

    public OnSaveAcknowledgePurchaseEvent(String orderId, String purchaseToken) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
