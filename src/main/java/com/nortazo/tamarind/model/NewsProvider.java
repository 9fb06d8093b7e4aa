/*
 * Enum with a single constant naming the one news source.
 */
package com.nortazo.tamarind.model;

public enum NewsProvider {
    TAMARIND_FIREBASE
}
