/*
 * Defines string keys: one naming the action and one for each target id (book, author, category,
 * collection, comment, error report). Each value equals its constant's name.
 */
package com.nortazo.tamarind.model.fcm;

public class FcmConst {

    public static final String ACTION = "ACTION";
    public static final String BOOK_ID = "BOOK_ID";
    public static final String AUTHOR_ID = "AUTHOR_ID";
    public static final String CATEGORY_ID = "CATEGORY_ID";
    public static final String COLLECTION_ID = "COLLECTION_ID";
    public static final String COMMENT_ID = "COMMENT_ID";
    public static final String ERROR_REPORT_ID = "ERROR_REPORT_ID";
}
