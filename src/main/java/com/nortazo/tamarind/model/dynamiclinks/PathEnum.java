/*
 * Three lowercase path kinds for links: books, authors and collections.
 */
package com.nortazo.tamarind.model.dynamiclinks;

public enum PathEnum {
    books, authors, collections
}
