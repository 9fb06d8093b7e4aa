/*
 * Immutable event wrapping one Author reference fixed at construction.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.Author;

public class OnUpdateAuthorEvent {
    private Author author;

    public OnUpdateAuthorEvent(Author author) {
        this.author = author;
    }

    public Author getAuthor() {
        return author;
    }
}
