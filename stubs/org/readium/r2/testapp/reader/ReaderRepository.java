/* Stand-in for the Readium test app's ReaderRepository (module absent): opens a book of the reader's database into
   a Publication and keeps it for ReaderActivity until the book is closed. */
package org.readium.r2.testapp.reader;

import android.content.Context;

import org.readium.r2.shared.util.Try;
import org.readium.r2.testapp.data.BookRepository;
import org.readium.r2.testapp.data.model.Book;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReaderRepository {

    private static final Map<Long, Publication> OPENED = new ConcurrentHashMap<>();

    private final Context context;
    private final BookRepository bookRepository;

    public ReaderRepository(Context context, BookRepository bookRepository) {
        this.context = context;
        this.bookRepository = bookRepository;
    }

    /** Fails when the book is not in the database or its file cannot be read. */
    public Try<Publication, OpeningError> open(long bookId) {
        Book book = bookRepository.get(bookId);
        if (book == null) {
            return new Try.Failure<>(new OpeningError("Book " + bookId + " not found"));
        }
        try {
            Publication publication = new Publication(context, book);
            OPENED.put(bookId, publication);
            return new Try.Success<>(publication);
        } catch (Exception e) {
            return new Try.Failure<>(new OpeningError("Cannot open " + book.href + ": " + e.getMessage()));
        }
    }

    public void close(long bookId) {
        OPENED.remove(bookId);
    }

    static Publication get(long bookId) {
        return OPENED.get(bookId);
    }
}
