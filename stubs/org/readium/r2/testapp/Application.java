/* Stand-in for the Readium test app's Application (module absent): owns the reader's database and its book and
   reader repositories. R23ServerHolder creates it and calls onCreate with the app's Application, whose context it
   takes. */
package org.readium.r2.testapp;

import org.readium.r2.testapp.data.BookRepository;
import org.readium.r2.testapp.data.db.AppDatabase;
import org.readium.r2.testapp.reader.ReaderRepository;

public class Application extends android.app.Application {

    private BookRepository bookRepository;
    private ReaderRepository readerRepository;

    public void onCreate(android.app.Application app) {
        attachBaseContext(app);
        bookRepository = new BookRepository(AppDatabase.getDatabase(this).booksDao());
        readerRepository = new ReaderRepository(this, bookRepository);
    }

    @Override
    public void onTerminate() {
        AppDatabase.getDatabase(this).close();
    }

    public BookRepository getBookRepository() {
        return bookRepository;
    }

    public ReaderRepository getReaderRepository() {
        return readerRepository;
    }
}
