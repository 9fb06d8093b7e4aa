/*
 * Links a user to a quotation through quotationsId; with no equality override, two instances
 * compare by identity even when their ids match.
 */
package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;

/**
 * A quotation the user marked as favourite.
 */
@Getter
@Setter
public class UserFavouriteQuotations {

    private String id;

    private String quotationsId;

    private User user;

    private List<String> keywords;

    private List<String> exactKeywords;

    private Map<String, Object> extras;

    private Long time;
}
