/*
 * Two search modes, PHRASE and ALMOST, with no attached data.
 */
package com.nortazo.tamarind.model;

public enum SearchMode {
    PHRASE,
    ALMOST;
}
