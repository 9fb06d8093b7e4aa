/*
 * Four sort orders for search results: by favourites, or by time in plain, descending or ascending
 * order.
 */
package com.nortazo.tamarind.model;

public enum SearchSortType {
    BY_FAVOURITE,
    BY_TIME,
    BY_TIME_DESC,
    BY_TIME_ASC;
}
