/* Stand-in for the Readium test app's BookRepository (module absent): the books of the reader's database and their
   reading positions. */
package org.readium.r2.testapp.data;

import org.readium.r2.shared.JSONable;
import org.readium.r2.shared.util.mediatype.MediaType;
import org.readium.r2.testapp.data.db.BooksDao;
import org.readium.r2.testapp.data.model.Book;

public class BookRepository {

    private final BooksDao books;

    public BookRepository(BooksDao books) {
        this.books = books;
    }

    public void insertBookIfNotPresent(Long id, String href, MediaType mediaType, String title, String author) {
        books.insert(new Book(id, System.currentTimeMillis(), href, title, author, "", null, mediaType.toString()));
    }

    public Book get(long id) {
        return books.get(id);
    }

    public void saveProgression(JSONable locator, long bookId) {
        books.saveProgression(locator.toJSON().toString(), bookId);
    }

    /** The saved Locator JSON, or null when the book or its position is missing. */
    public String getProgression(long bookId) {
        Book book = books.get(bookId);
        return book == null ? null : book.progression;
    }

    public Long findByLikeHref(String path) {
        return books.findByLikeHref(path);
    }
}
