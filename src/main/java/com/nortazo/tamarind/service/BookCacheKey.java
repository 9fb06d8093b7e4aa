/*
 * Builds the string keys under which favourite-book search results and their counts are cached.
 * Each key joins a fixed prefix and the filter values with underscores, and null values become
 * empty strings. Both methods depend only on their arguments, through one stateless singleton.
 */
package com.nortazo.tamarind.service;

import com.google.firebase.firestore.DocumentSnapshot;

public class BookCacheKey {
    private static final BookCacheKey INSTANCE = new BookCacheKey();

    public static BookCacheKey getInstance() {
        return INSTANCE;
    }

    /**
     * Example: user u1, sortByTime desc, the other strings null, AI included and no page give
     * LAST_DATA_USER_FAVOURITE_u1_desc____true_. A null and an empty filter produce the same key.
     * The page's document id gives each page its own entry.
     */
    public String buildSearchFavouriteBookKey(String userId, String sortByTime, String sortByName,
                                              String sortByLastComment, String text, boolean includeAiFavourite, DocumentSnapshot page) {
        return String.format(
                "%s_%s_%s_%s_%s_%s_%s_%s",
                "LAST_DATA_USER_FAVOURITE",
                userId != null ? userId : "",
                sortByTime != null ? sortByTime : "",
                sortByName != null ? sortByName : "",
                sortByLastComment != null ? sortByLastComment : "",
                text != null ? text : "",
                String.valueOf(includeAiFavourite),
                page != null ? page.getId() : ""
        );
    }

    /**
     * Its prefix starts with the search prefix, so a begins-with delete on
     * LAST_DATA_USER_FAVOURITE removes both kinds of key.
     */
    public String buildCountFavouriteBookKey(String userId, String sortByTime, String sortByName,
                                             String sortByLastComment, String text) {
        return String.format(
                "%s_%s_%s_%s_%s_%s",
                "LAST_DATA_USER_FAVOURITE_COUNT",
                userId != null ? userId : "",
                sortByTime != null ? sortByTime : "",
                sortByName != null ? sortByName : "",
                sortByLastComment != null ? sortByLastComment : "",
                text != null ? text : ""
        );
    }
}
