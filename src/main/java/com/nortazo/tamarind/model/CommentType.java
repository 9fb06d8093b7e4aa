/*
 * Three comment kinds: normal, review and quote.
 */
package com.nortazo.tamarind.model;

public enum CommentType {
    normal,
    review,
    quote
}
