package com.nortazo.tamarind.model;

import com.google.gson.annotations.SerializedName;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import java.util.Map;

/**
 * A notification, read from the Firestore "notification" collection. extras carries the same
 * ACTION keys as a push message's data.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class Notification {

    private String id;

    private String title;

    private String content;

    private Map<String, String> extras;

    @SerializedName("created_time")
    private Long createdTime;
}
