/* Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient:billing): where the stand-in client reports the end of a billing flow. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
