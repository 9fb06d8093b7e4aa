/*
 * Stand-in for Google Play Billing's ProductDetails (com.android.billingclient:billing): a product of the
 * seed's "billing" section, {"<productId>": {"name", "description", "subscriptionOfferDetails":
 * [{"offerToken", "pricingPhases": [{"formattedPrice"}]}]}}.
 */
package com.android.billingclient.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class ProductDetails {
    private final String productId;
    private final String productType;
    private final JsonObject json;

    ProductDetails(String productId, String productType, JsonObject json) {
        this.productId = productId;
        this.productType = productType;
        this.json = json;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getName() {
        return json.get("name").getAsString();
    }

    public String getDescription() {
        return json.get("description").getAsString();
    }

    /**
     * A product with no subscriptionOfferDetails in the seed throws a NullPointerException here,
     * whereas Play Billing returns null for products that are not subscriptions.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return each(json.getAsJsonArray("subscriptionOfferDetails"), SubscriptionOfferDetails::new);
    }

    private static <T> List<T> each(JsonArray array, Function<JsonObject, T> wrap) {
        List<T> list = new ArrayList<>();
        for (JsonElement element : array) {
            list.add(wrap.apply(element.getAsJsonObject()));
        }
        return list;
    }

    public static class SubscriptionOfferDetails {
        private final JsonObject json;

        SubscriptionOfferDetails(JsonObject json) {
            this.json = json;
        }

        public String getOfferToken() {
            return json.get("offerToken").getAsString();
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(json.getAsJsonArray("pricingPhases"));
        }
    }

    public static class PricingPhases {
        private final JsonArray phases;

        PricingPhases(JsonArray phases) {
            this.phases = phases;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return each(phases, PricingPhase::new);
        }
    }

    public static class PricingPhase {
        private final JsonObject json;

        PricingPhase(JsonObject json) {
            this.json = json;
        }

        public String getFormattedPrice() {
            return json.get("formattedPrice").getAsString();
        }
    }
}
