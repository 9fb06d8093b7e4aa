/* Part of the stand-in for the Readium test app's database (module absent): the queries on its books table. */
package org.readium.r2.testapp.data.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import org.readium.r2.testapp.data.model.Book;

@Dao
public interface BooksDao {

    /** Does nothing when a book with the same id exists. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(Book book);

    @Query("SELECT * FROM books WHERE id = :id")
    Book get(long id);

    @Query("UPDATE books SET progression = :locator WHERE id = :id")
    void saveProgression(String locator, long id);

    /** The id of a book whose href ends with path, or null. */
    @Query("SELECT id FROM books WHERE href LIKE '%' || :path LIMIT 1")
    Long findByLikeHref(String path);
}
