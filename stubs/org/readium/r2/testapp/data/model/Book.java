/* Stand-in for the Readium test app's Book (module absent): a row of the reader's database, one per opened book
   file, with its reading position. */
package org.readium.r2.testapp.data.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "books")
public class Book {

    @PrimaryKey(autoGenerate = true)
    public Long id;
    public long creationTime;
    /** The file's URI, e.g. file:///data/books/a.epub. */
    public String href;
    public String title;
    public String author;
    public String identifier;
    public String cover;
    /** The media type, e.g. application/epub+zip. */
    public String type;
    /** The Locator JSON of the last reading position, or null. */
    public String progression;

    public Book(Long id, long creationTime, String href, String title, String author, String identifier, String cover,
                String type) {
        this.id = id;
        this.creationTime = creationTime;
        this.href = href;
        this.title = title;
        this.author = author;
        this.identifier = identifier;
        this.cover = cover;
        this.type = type;
    }
}
