/*
 * Wraps one Book reference, fixed at construction and read back through its getter.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.Book;

public class OnUpdateLastReadBookDataEvent {

    private Book book;

    public OnUpdateLastReadBookDataEvent(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }
}
