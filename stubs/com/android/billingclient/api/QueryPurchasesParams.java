/* Stand-in for Google Play Billing's QueryPurchasesParams (com.android.billingclient:billing): the app sells subscriptions only, so the stand-in client answers every purchase it holds. */
package com.android.billingclient.api;

public class QueryPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
