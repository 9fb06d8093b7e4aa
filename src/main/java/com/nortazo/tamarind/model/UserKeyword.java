/*
 * Equality uses id only. searchCount is read from the search_count key, and statistic holds a
 * favourite counter, so one keyword carries both counts.
 */
package com.nortazo.tamarind.model;

import com.google.gson.annotations.SerializedName;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A searched keyword and how often it was searched.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class UserKeyword {

    private String id;

    private String name;

    private KeywordTypeEnum type;

    private CollectionStatistic statistic;

    @SerializedName("search_count")
    private Long searchCount;

    private Long time;
}
