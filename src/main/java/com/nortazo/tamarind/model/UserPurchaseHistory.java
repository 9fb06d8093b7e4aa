/*
 * purchaseState, purchaseTime and acknowledged are primitives, so they read 0 or false when unset,
 * while time stays null. The purchase itself is kept as the purchaseJson string.
 */
package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A Play Billing purchase of the user.
 */
@Getter
@Setter
public class UserPurchaseHistory {

    private String id;

    private String orderId;

    private String productId;

    private String purchaseToken;

    private String purchaseJson;

    private int purchaseState;

    private long purchaseTime;

    private boolean acknowledged;

    private String env;

    private User user;

    private Long time;
}
