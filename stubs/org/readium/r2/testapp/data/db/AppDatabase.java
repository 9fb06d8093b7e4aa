/* Stand-in for the Readium test app's AppDatabase (module absent): the reader's Room database "books_database",
   holding the books and their reading positions. */
package org.readium.r2.testapp.data.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import org.readium.r2.testapp.data.model.Book;

@Database(entities = {Book.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;
    private static Context app;

    public abstract BooksDao booksDao();

    /** One database for the running app (a new app, as in each Robolectric test, gets its own); its callers run on
        the main thread. */
    public static synchronized AppDatabase getDatabase(Context context) {
        if (instance == null || app != context.getApplicationContext()) {
            app = context.getApplicationContext();
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "books_database")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
