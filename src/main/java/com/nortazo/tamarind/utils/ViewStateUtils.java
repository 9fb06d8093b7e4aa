/*
 * Stores a book id in a Bundle under the key bookId and reads it back as an Optional.
 * restoreBookId returns empty for a null bundle or an absent key. If the key holds a null value,
 * Optional.of throws; the exception is caught and logged, so that case also returns empty.
 */
package com.nortazo.tamarind.utils;

import android.os.Bundle;
import android.util.Log;

import com.nortazo.tamarind.model.Book;

import java.util.Optional;

public final class ViewStateUtils {

    private static final String BOOK = "book";

    private static final String BOOK_ID = "bookId";

    public static void saveBook(Bundle bundle, Book book) {
    }

    public static Optional<Book> restoreBook(Bundle bundle) {
        return Optional.empty();
    }


    public static void saveBookId(Bundle bundle, String bookId) {
        try {
            bundle.putString(BOOK_ID, bookId);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static Optional<String> restoreBookId(Bundle bundle) {
        try {
            if (bundle != null && bundle.containsKey(BOOK_ID)) {
                return Optional.of(bundle.getString(BOOK_ID));
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        return Optional.empty();
    }
}
