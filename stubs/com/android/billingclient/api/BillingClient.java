/*
 * Stand-in for Google Play Billing's client (com.android.billingclient:billing): the served one talks to
 * the Play Store's billing service on the device, which is not here. This one connects at once, answers
 * the product details of the seed's "billing" section (see ProductDetails) for the ids it is asked for,
 * and answers unpaid: a billing flow ends as cancelled by the user with no purchase, and the purchases
 * of the running app are only those that a test's own call to addPurchase adds.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.StubContext;
import com.google.firebase.StubSeed;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final List<Purchase> purchases = new ArrayList<>();
    private static Context app;
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only (no app code, start or seed calls it): the running app now owns this purchase. */
    public static synchronized void addPurchase(Purchase purchase) {
        purchases().add(purchase);
    }

    /** The purchases of the running app; a new app (as in each Robolectric test) starts with none. */
    private static List<Purchase> purchases() {
        if (app != StubContext.get()) {
            app = StubContext.get();
            purchases.clear();
        }
        return purchases;
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned;
        synchronized (BillingClient.class) {
            owned = new ArrayList<>(purchases());
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned);
    }

    /** Marks the purchase of the token acknowledged; a token of no purchase answers ITEM_NOT_OWNED. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            List<Purchase> owned = purchases();
            for (int i = 0; i < owned.size(); i++) {
                if (owned.get(i).getPurchaseToken().equals(params.purchaseToken)) {
                    owned.set(i, owned.get(i).acknowledged());
                    code = BillingResponseCode.OK;
                }
            }
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(code));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        JsonObject seeded = StubSeed.section("billing");
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (seeded != null && seeded.has(product.productId)) {
                found.add(new ProductDetails(product.productId, product.productType, seeded.getAsJsonObject(product.productId)));
            }
        }
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /** The store's purchase screen opens, and the user leaves it: no purchase is made. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        return new BillingResult(BillingResponseCode.OK);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String SUBS = "subs";
    }
}
