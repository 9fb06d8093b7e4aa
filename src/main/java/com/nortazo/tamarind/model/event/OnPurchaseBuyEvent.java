/*
 * Event wrapping a SubscriptionProductItem, reached through getPurchaseItem and setPurchaseItem.
 * The setter means the item can be replaced after the event is built.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.subscriptionplan.SubscriptionProductItem;

public class OnPurchaseBuyEvent {
    private SubscriptionProductItem subscriptionProductItem;

    public OnPurchaseBuyEvent(SubscriptionProductItem subscriptionProductItem) {
        this.subscriptionProductItem = subscriptionProductItem;
    }

    public SubscriptionProductItem getPurchaseItem() {
        return subscriptionProductItem;
    }

    public void setPurchaseItem(SubscriptionProductItem subscriptionProductItem) {
        this.subscriptionProductItem = subscriptionProductItem;
    }
}
