/*
 * Stand-in for Google Play Billing's Purchase (com.android.billingclient:billing): a purchase read from
 * its order JSON {"orderId", "productId", "purchaseToken", "purchaseState" (0 purchased, 4 pending),
 * "purchaseTime", "acknowledged"}. The stand-in client makes none; only a test builds one.
 */
package com.android.billingclient.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final JsonObject json;

    public Purchase(String json, String signature) {
        this.json = JsonParser.parseString(json).getAsJsonObject();
    }

    /** The same purchase, as the store holds it once acknowledged. */
    Purchase acknowledged() {
        JsonObject copy = json.deepCopy();
        copy.addProperty("acknowledged", true);
        return new Purchase(copy.toString(), null);
    }

    public int getPurchaseState() {
        return json.get("purchaseState").getAsInt();
    }

    public List<String> getProducts() {
        return Collections.singletonList(json.get("productId").getAsString());
    }

    public String getPurchaseToken() {
        return json.get("purchaseToken").getAsString();
    }

    public String getOrderId() {
        return json.get("orderId").getAsString();
    }

    public boolean isAcknowledged() {
        return json.get("acknowledged").getAsBoolean();
    }

    public long getPurchaseTime() {
        return json.get("purchaseTime").getAsLong();
    }

    public String getOriginalJson() {
        return json.toString();
    }

    public interface PurchaseState {
        int PURCHASED = 0;
        int PENDING = 4;
    }
}
