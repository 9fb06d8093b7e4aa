/*
 * Two constants, ALL and ME, that choose the owner scope of a search.
 */
package com.nortazo.tamarind.model;

public enum SearchOwnerType {
    ALL,ME
}
