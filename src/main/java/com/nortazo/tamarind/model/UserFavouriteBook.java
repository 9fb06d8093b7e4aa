/*
 * Links a user to a book through bookId, apart from its own id; with no equality override,
 * instances compare by identity.
 */
package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;

/**
 * A book the user marked as favourite.
 */
@Getter
@Setter
public class UserFavouriteBook {

    private String id;

    private String bookId;

    private User user;

    private List<String> keywords;

    private List<String> exactKeywords;

    private Map<String, Object> extras;

    private Long time;
}
