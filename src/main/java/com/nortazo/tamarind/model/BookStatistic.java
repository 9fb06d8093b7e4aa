/*
 * Three nullable counters that Gson fills from snake_case keys; a missing key leaves its counter
 * null, not 0.
 */
package com.nortazo.tamarind.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;

/**
 * Counters of a book or a comment.
 */
@Getter
@Setter
public class BookStatistic {

    @SerializedName("download_count")
    private Long downloadCount;

    @SerializedName("favorite_count")
    private Long favoriteCount;

    @SerializedName("review_count")
    private Long reviewCount;
}
