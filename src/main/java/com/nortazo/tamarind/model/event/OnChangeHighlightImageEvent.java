/*
 * Carries one Book reference from the constructor; getBook returns that same reference.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.Book;

public class OnChangeHighlightImageEvent {
    private Book book;

    public OnChangeHighlightImageEvent(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }
}
