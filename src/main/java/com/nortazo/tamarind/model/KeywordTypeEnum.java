/*
 * Five lowercase keyword kinds; name() returns the text exactly as written, e.g. "book".
 */
package com.nortazo.tamarind.model;

public enum KeywordTypeEnum {
    book,
    author,
    category,
    collection,
    quotations;
}
