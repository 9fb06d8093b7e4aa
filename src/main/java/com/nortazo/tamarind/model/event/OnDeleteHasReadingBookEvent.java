package com.nortazo.tamarind.model.event;

/**
 * Asks to drop the HAS_READING mark of one book id.
 */
public class OnDeleteHasReadingBookEvent {
    private String bookId;

    public OnDeleteHasReadingBookEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
