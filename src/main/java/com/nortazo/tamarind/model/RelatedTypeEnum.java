/*
 * Five relation kinds, running from category and author to foreign language.
 */
package com.nortazo.tamarind.model;

public enum RelatedTypeEnum {
    CATEGORY, AUTHOR, BOOK_TYPE, USER_COLLECTION, FOREIGN_LANGUAGE
}
