/*
 * Carries a whole Book reference rather than just an id, fixed at construction.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.Book;

public class OnDeleteReadBookDataEvent {

    private Book book;

    public OnDeleteReadBookDataEvent(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }
}
