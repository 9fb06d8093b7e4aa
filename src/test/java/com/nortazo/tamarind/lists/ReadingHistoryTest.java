/*
 * Checks the reading history screen and the home row of books being read, with reading records
 * written through ReadingBookRepository before the app starts. The first test checks the
 * newest-first order, then checks that deleting one book and clearing all both update the list,
 * the repository and the LAST_DATA_READING_BOOK state entry. The second test checks that a record
 * without a matching seeded book is left out of the home row. The third scrolls a long history and
 * checks that each row shows its own book's progress. read records one opening, and answerYes
 * confirms the dialog that the previous tap opened.
 */
package com.nortazo.tamarind.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.model.RealmReadingBook;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.ReadingBookRepository;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.home.continuousreading.BookReadingHistoryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.r2.shared.util.mediatype.MediaType;
import org.readium.r2.testapp.data.BookRepository;
import org.readium.r2.testapp.data.db.AppDatabase;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The reading history, with removing one book and clearing all. */
@RunWith(AppTestRunner.class)
public class ReadingHistoryTest {

    /** Saves a book as opened now, as the detail screen does. */
    static void read(String id) throws InterruptedException {
        // Spaces consecutive calls apart in time, because the order the tests assert follows the
        // order of these calls.
        Thread.sleep(5);
        RealmReadingBook book = new RealmReadingBook();
        book.setId(id);
        new ReadingBookRepository(RuntimeEnvironment.getApplication()).save(book);
    }

    static void answerYes() {
        // This takes the most recent dialog Robolectric recorded, so it must run right after the
        // tap that opened that dialog.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void historyListsOpenedBooksNewestFirstAndForgetsThemOnRequest() throws Exception {
        TestApp.seed("{\"firestore\": {\"book\": {" + Ui.book("r1", "Read One", 1, 0, "") + ","
                + Ui.book("r2", "Read Two", 2, 0, "") + "," + Ui.book("r3", "Read Three", 3, 0, "") + "}}}");
        read("r1");
        read("r3");
        // The books are opened as r1, then r3, then r2, so newest first the history reads Read
        // Two, Read Three, Read One.
        read("r2");
        MainActivity home = TestApp.start();

        Ui.tapShowMore(home, R.id.layoutNavReadingHistory);
        BookReadingHistoryActivity history = Ui.next(BookReadingHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.recyclerView);
        Ui.await(() -> Ui.titles(list).equals("Read Two;Read Three;Read One;"));
        assertEquals("Read Two;Read Three;Read One;", Ui.titles(list));

        // Row 0 is Read Two, the newest.
        list.getChildAt(0).findViewById(R.id.layoutDelete).performClick();
        answerYes();
        Ui.await(() -> Ui.titles(list).equals("Read Three;Read One;"));
        assertEquals("Read Three;Read One;", Ui.titles(list));
        ReadingBookRepository repository = new ReadingBookRepository(RuntimeEnvironment.getApplication());
        assertFalse(repository.isExists("r2"));
        // The delete must also rewrite the cached copy of the list held under this state key,
        // dropping r2 and keeping r3.
        String cached = new StateRepository(RuntimeEnvironment.getApplication()).getValueById("LAST_DATA_READING_BOOK");
        assertFalse(cached.contains("\"r2\""));
        assertTrue(cached.contains("\"r3\""));

        // Clearing all must show the empty text, hide the clear button, leave the first page of up
        // to 20 records empty, and remove the state entry itself rather than leave it empty.
        history.findViewById(R.id.layoutClearHistory).performClick();
        answerYes();
        Ui.await(() -> history.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, history.findViewById(R.id.txtNoData).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.layoutClearHistory).getVisibility());
        assertEquals(0, repository.getAll(0, 20).getRows().size());
        assertFalse(new StateRepository(RuntimeEnvironment.getApplication()).isExists("LAST_DATA_READING_BOOK"));
    }

    /** The home row of books being read leaves out a read book that the store no longer has. */
    @Test
    public void homeReadingRowSkipsABookGoneFromTheStore() throws Exception {
        TestApp.seed("{\"firestore\": {\"book\": {" + Ui.book("k1", "Kept One", 7, 0, "") + "}}}");
        read("k1");
        // No book "gone" is seeded, so only Kept One can appear in the row, even though "gone" was
        // opened more recently.
        read("gone");
        MainActivity home = TestApp.start();

        RecyclerView row = home.findViewById(R.id.recyclerViewContinuousReading);
        Ui.await(() -> Ui.titles(row).equals("Kept One;"));
        assertEquals("Kept One;", Ui.titles(row));
    }

    /** The text the row's progress bar draws, e.g. "[50%]". */
    static String progress(View row) {
        List<String> drawn = new ArrayList<>();
        // The bar draws onto a 100x10 bitmap through a Canvas that records each drawText string
        // instead of painting it. The list's toString gives, for example, "[50%]", or "[]" if
        // nothing is drawn.
        row.findViewById(R.id.progressBar).draw(new Canvas(Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn.toString();
    }

    @Test
    public void aRowScrolledIntoViewShowsNoProgressOfTheBookItsHolderShowedBefore() throws Exception {
        StringBuilder books = new StringBuilder();
        // Sixteen books make the list longer than the screen, so scrolling makes the RecyclerView
        // rebind holders that earlier showed other books.
        for (int i = 1; i <= 16; i++) {
            books.append(i > 1 ? "," : "").append(Ui.book("p" + i, "Book " + i, i, 0, ""));
        }
        TestApp.seed("{\"firestore\": {\"book\": {" + books + "}}}");
        Application app = RuntimeEnvironment.getApplication();
        BookRepository positions = new BookRepository(AppDatabase.getDatabase(app).booksDao());
        // This is a locator at totalProgression 0.5, which the bar is expected to show as 50%.
        JSONObject half = new JSONObject("{\"href\": \"c1.xhtml\", \"type\": \"application/xhtml+xml\", \"locations\": {\"totalProgression\": 0.5}}");
        for (int i = 1; i <= 16; i++) {
            // p16 is read last, so the history runs from Book 16 at the top down to Book 1.
            read("p" + i);
        }
        // The newest eight, at the top of the history, were read halfway; the rest never opened.
        for (int i = 9; i <= 16; i++) {
            // Each book gets the file hash 8000+i under its own key, for example p9 → "8009", and
            // its publication row and halfway progression are saved under that same id. This links
            // the history row for p9 to 50%.
            new StateRepository(app).save(new RealmState("BOOK_FILE_HASH_CODE_p" + i, String.valueOf(8000 + i)));
            positions.insertBookIfNotPresent(8000L + i, "/books/p" + i + ".epub", new MediaType("application/epub+zip"), "Book " + i, "Ann");
            positions.saveProgression(() -> half, 8000 + i);
        }
        MainActivity home = TestApp.start();

        Ui.tapShowMore(home, R.id.layoutNavReadingHistory);
        BookReadingHistoryActivity history = Ui.next(BookReadingHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.recyclerView);
        // The top row is Book 16, one of the halfway books.
        Ui.await(() -> list.getChildCount() > 0 && progress(list.getChildAt(0)).equals("[50%]"));
        assertEquals("[50%]", progress(list.getChildAt(0)));

        // The list scrolls 50 pixels at a time until it cannot go further, idling after each step
        // so the newly shown rows are bound.
        while (list.canScrollVertically(1)) {
            list.scrollBy(0, 50);
            TestApp.idle();
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.txtTitle)).getText().toString();
            // substring(5) drops "Book ", so "Book 12" gives 12. Books above 8 must show [50%] and
            // the rest [0%], never a value left from the row's holder.
            assertEquals(title, Integer.parseInt(title.substring(5)) > 8 ? "[50%]" : "[0%]", progress(row));
        }
    }
}
