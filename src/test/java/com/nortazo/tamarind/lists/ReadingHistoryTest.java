package com.nortazo.tamarind.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.model.RealmReadingBook;
import com.nortazo.tamarind.repository.ReadingBookRepository;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.home.continuousreading.BookReadingHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J21: the reading history, with removing one book and clearing all. */
@RunWith(AppTestRunner.class)
public class ReadingHistoryTest {

    /** Saves a book as opened now, as the detail screen does. */
    static void read(String id) throws InterruptedException {
        Thread.sleep(5);
        RealmReadingBook book = new RealmReadingBook();
        book.setId(id);
        new ReadingBookRepository(RuntimeEnvironment.getApplication()).save(book);
    }

    static void answerYes() {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void historyListsOpenedBooksNewestFirstAndForgetsThemOnRequest() throws Exception {
        TestApp.seed("{\"firestore\": {\"book\": {" + Ui.book("r1", "Read One", 1, 0, "") + ","
                + Ui.book("r2", "Read Two", 2, 0, "") + "," + Ui.book("r3", "Read Three", 3, 0, "") + "}}}");
        read("r1");
        read("r3");
        read("r2");
        MainActivity home = TestApp.start();

        Ui.tapShowMore(home, R.id.layoutNavReadingHistory);
        BookReadingHistoryActivity history = Ui.next(BookReadingHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.recyclerView);
        Ui.await(() -> Ui.titles(list).equals("Read Two;Read Three;Read One;"));
        assertEquals("Read Two;Read Three;Read One;", Ui.titles(list));

        list.getChildAt(0).findViewById(R.id.layoutDelete).performClick();
        answerYes();
        Ui.await(() -> Ui.titles(list).equals("Read Three;Read One;"));
        assertEquals("Read Three;Read One;", Ui.titles(list));
        ReadingBookRepository repository = new ReadingBookRepository(RuntimeEnvironment.getApplication());
        assertFalse(repository.isExists("r2"));
        String cached = new StateRepository(RuntimeEnvironment.getApplication()).getValueById("LAST_DATA_READING_BOOK");
        assertFalse(cached.contains("\"r2\""));
        assertTrue(cached.contains("\"r3\""));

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
        read("gone");
        MainActivity home = TestApp.start();

        RecyclerView row = home.findViewById(R.id.recyclerViewContinuousReading);
        Ui.await(() -> Ui.titles(row).equals("Kept One;"));
        assertEquals("Kept One;", Ui.titles(row));
    }
}
