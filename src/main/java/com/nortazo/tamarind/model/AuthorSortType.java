/*
 * Two constants, name and favourite, used to pick an author sort order.
 */
package com.nortazo.tamarind.model;

public enum AuthorSortType {
    name, favourite;
}
