package com.nortazo.tamarind.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;

/**
 * A search suggestion, read from the Realtime Database.
 */
@Getter
@Setter
public class KeywordSuggestion {

    @SerializedName("text")
    private String rawText;

    private String visibleText;

    private int weight;
}
