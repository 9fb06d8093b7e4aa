/*
 * Two lowercase language codes; SearchBookLang turns them into text with name().
 */
package com.nortazo.tamarind.model;

public enum Lang {
    vi,
    en;
}
