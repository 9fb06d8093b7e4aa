/*
 * Mirrors the add-to-collection payload: a book id, a collection id and a cover URL, each set once
 * through the constructor and read through getters.
 */
package com.nortazo.tamarind.model.event;

public class OnDeleteBookToCollectionEvent {

    private String bookId;
    private String collectionId;
    private String coverUrl;

    public OnDeleteBookToCollectionEvent(String bookId, String collectionId, String coverUrl) {
        this.bookId = bookId;
        this.collectionId = collectionId;
        this.coverUrl = coverUrl;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getCoverUrl() {
        return coverUrl;
    }
}
