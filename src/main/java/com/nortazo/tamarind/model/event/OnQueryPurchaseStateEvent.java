/*
 * Event that may carry a UserPurchaseHistory. With the no-argument constructor the history is
 * null, so handlers must check before using it.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.UserPurchaseHistory;

public class OnQueryPurchaseStateEvent {
    private UserPurchaseHistory userPurchaseHistory;

    public OnQueryPurchaseStateEvent(){}

    public OnQueryPurchaseStateEvent(UserPurchaseHistory userPurchaseHistory) {
        this.userPurchaseHistory = userPurchaseHistory;
    }

    public UserPurchaseHistory getUserPurchaseHistory() {
        return userPurchaseHistory;
    }
}
