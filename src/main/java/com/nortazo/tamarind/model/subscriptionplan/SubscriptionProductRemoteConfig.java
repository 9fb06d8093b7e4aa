package com.nortazo.tamarind.model.subscriptionplan;

/**
 * One entry of the Remote Config list SETTING_PURCHASE_PROD: a Play product id, its product type
 * and its display weight (lowest first).
 */
public class SubscriptionProductRemoteConfig {
    private String id;
    private String type;
    private Integer weight;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Integer getWeight() {
        return weight;
    }
}
