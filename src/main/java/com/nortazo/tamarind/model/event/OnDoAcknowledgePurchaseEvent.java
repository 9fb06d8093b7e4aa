package com.nortazo.tamarind.model.event;

/**
 * Asks to acknowledge one purchase with Play Billing, by order id and purchase token.
 */
public class OnDoAcknowledgePurchaseEvent {
    private String orderId;
    private String purchaseToken;

    public OnDoAcknowledgePurchaseEvent(String orderId, String purchaseToken) {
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
