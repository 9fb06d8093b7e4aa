/*
 * Wraps a Play Billing BillingResult as received, keeping the reference so readers can inspect its
 * response code and debug message.
 */
package com.nortazo.tamarind.model.event;

import com.android.billingclient.api.BillingResult;

public class OnBillingResultErrorEvent {
    private BillingResult billingResult;

    public OnBillingResultErrorEvent(BillingResult billingResult) {

        this.billingResult = billingResult;
    }

    public BillingResult getBillingResult() {
        return billingResult;
    }
}
