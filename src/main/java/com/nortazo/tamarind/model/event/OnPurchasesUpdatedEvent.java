/*
 * Event holding the list of billing library Purchase objects passed to its constructor, exposed
 * unchanged through getPurchases.
 */
package com.nortazo.tamarind.model.event;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class OnPurchasesUpdatedEvent {
    private List<Purchase> purchases;
    private List<Purchase> billingResult;

    public OnPurchasesUpdatedEvent(List<Purchase> purchases) {
        this.purchases = purchases;
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }
}
