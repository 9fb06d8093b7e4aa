/*
 * Key names for a favourite book's extra attributes; each key's text equals its constant's name,
 * e.g. LANG is "LANG".
 */
package com.nortazo.tamarind.model;

public final class UserFavouriteBookExtraConst {
    public static final String STATUS = "STATUS";
    public static final String READING_STATUS = "READING_STATUS"; // Reading Status: ALL, READ, UNREAD, READING
    public static final String AUTHOR_NAME = "AUTHOR_NAME";
    public static final String LANG = "LANG";
    public static final String BOOK_TYPE = "BOOK_TYPE";
}
