package com.nortazo.tamarind.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;

/**
 * Counters of a user collection or a keyword.
 */
@Getter
@Setter
public class CollectionStatistic {

    private String id;

    @SerializedName("favorite_count")
    private Long favoriteCount;
}
