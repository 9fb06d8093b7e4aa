/*
 * Collects a fixed subset of StateConst keys, the category keys and the book-list LAST_DATA_ keys,
 * into one list so callers can handle them together.
 */
package com.nortazo.tamarind.model;

import java.util.Arrays;
import java.util.List;

public class StateConstGroup {
    public static List<String> bookListStateKeys() {
        // Arrays.asList gives a fixed-size list, so add or remove throws
        // UnsupportedOperationException, and a fresh list is built on each call.
        // LAST_DATA_RELATED_ appears here as bare prefix text, while its StateConst comment ties
        // it to a book id suffix.
        return Arrays.asList(
                StateConst.CATEGORY_TRUYEN,
                StateConst.CATEGORY_KINHTE,
                StateConst.CATEGORY_YHOC,
                StateConst.CATEGORY_VANHOCTRONGNUOC,
                StateConst.CATEGORY_VANHOCNUOCNGOAI,

                StateConst.LAST_DATA_TOP,
                StateConst.LAST_DATA_RECENT,
                StateConst.LAST_DATA_READING_BOOK,
                StateConst.LAST_DATA_HIGHLIGHT,
                StateConst.LAST_DATA_BO_SUU_TAP,
                StateConst.LAST_DATA_TODAY,
                StateConst.LAST_DATA_TRUYEN,
                StateConst.LAST_DATA_KINHTE,
                StateConst.LAST_DATA_YHOC,
                StateConst.LAST_DATA_VANHOCTRONGNUOC,
                StateConst.LAST_DATA_VANHOCNUOCNGOAI,
                StateConst.LAST_DATA_RELATED_,
                StateConst.LAST_DATA_EXTEND_BOOK_CONFIG
        );
    }
}
