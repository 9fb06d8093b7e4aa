/*
 * Enumerates seven action kinds, from opening a book to clearing local cache.
 */
package com.nortazo.tamarind.model.fcm;

public enum ActionEnum {
    OPEN_BOOK,
    OPEN_AUTHOR,
    OPEN_CATEGORY,
    OPEN_COLLECTION,
    OPEN_ERROR_REPORT,
    OPEN_COMMENT_DETAIL,
    CLEAN_LOCAL_CACHE,
}
