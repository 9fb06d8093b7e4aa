/* Stand-in for Google Play Billing's BillingResult (com.android.billingclient:billing): the response code of a call of the stand-in client. */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
