package com.nortazo.tamarind.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;

/**
 * An e-mail that has the subscription plan without paying until expiredTime.
 */
@Getter
@Setter
public class UserSubscriptionPlanWhitelist {

    @SerializedName("created_time")
    private Long createdTime;

    @SerializedName("expired_time")
    private Long expiredTime;
}
