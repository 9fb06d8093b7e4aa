/*
 * Event pairing a Book with a selected flag. Both can be reassigned after construction through
 * their setters, so the event stays mutable once created.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.Book;

public class OnSelectBookEvent {
    private Book book;
    private boolean selected;

    public OnSelectBookEvent(Book book, boolean selected) {
        this.book = book;
        this.selected = selected;
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
