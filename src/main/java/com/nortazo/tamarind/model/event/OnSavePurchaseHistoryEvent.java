/*
 * Immutable event wrapping the UserPurchaseHistory reference given at construction, with no setter
 * to replace it.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.UserPurchaseHistory;

public class OnSavePurchaseHistoryEvent {
    private UserPurchaseHistory userPurchaseHistory;

    public OnSavePurchaseHistoryEvent(UserPurchaseHistory userPurchaseHistory) {
        this.userPurchaseHistory = userPurchaseHistory;
    }

    public UserPurchaseHistory getUserPurchaseHistory() {
        return userPurchaseHistory;
    }
}
