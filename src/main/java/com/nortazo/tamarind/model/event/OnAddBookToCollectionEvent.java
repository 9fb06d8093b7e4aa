/*
 * Bundles a book id, a collection id and a cover URL, each set once by the constructor and exposed
 * only through getters; a null argument is stored and later returned as null.
 */
package com.nortazo.tamarind.model.event;

public class OnAddBookToCollectionEvent {

    private String bookId;
    private String collectionId;
    private String coverUrl;

    public OnAddBookToCollectionEvent(String bookId, String collectionId, String coverUrl) {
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
