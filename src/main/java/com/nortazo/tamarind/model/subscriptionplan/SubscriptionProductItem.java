/*
 * Mutable holder filled field by field through setters and read by SubscriptionProductItemAdapter
 * to bind one plan row: name, description and formattedPrice go into text views, and registered
 * chooses which register layout is shown.
 */
package com.nortazo.tamarind.model.subscriptionplan;

import com.android.billingclient.api.ProductDetails;

/**
 * A subscription plan as listed to the user: the Play product, its first offer's token and price,
 * and whether the user already has it.
 */
public class SubscriptionProductItem {
    private String id;
    private ProductDetails product;
    private String name;
    private String description;
    private String type;
    private String formattedPrice;
    /**
     * True for the plan the user already holds; the adapter then hides the register button, so
     * that row offers no visible tap that posts OnPurchaseBuyEvent.
     */
    private boolean registered;
    /**
     * Token of the product's first offer; it is read back with getOfferToken, next to getProduct.
     */
    private String offerToken;
    /**
     * Boxed, so it may stay null; SubscriptionProductRemoteConfig gives the same weight, where the
     * lowest is listed first.
     */
    private Integer weight;

    public void setId(String id) {
        this.id = id;
    }

    public ProductDetails getProduct() {
        return product;
    }

    public void setProduct(ProductDetails product) {
        this.product = product;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public String getOfferToken() {
        return offerToken;
    }

    public void setOfferToken(String offerToken) {
        this.offerToken = offerToken;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }
}
