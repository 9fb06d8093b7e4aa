/*
 * Drives a book's error-report tab and the report reply screen under Robolectric, with the app's
 * stores filled from a JSON seed. The first test hosts the tab in a bare activity and sends a
 * report. It then checks the stored document, the per-book lockout kept in StateRepository under
 * LAST_SEND_ERROR_REPORT_ plus the book id, and the link to the common-error screen. The other two
 * tests seed report e1 before replyScreen starts the app, so seeding must come first. Each test
 * polls the main looper until asynchronous loads reach the views.
 */
package com.nortazo.tamarind.requestbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.BookDetailActivity;
import com.nortazo.tamarind.HomeErrorActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.notification.Stores;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.activity.bookdetail.errorreport.ErrorReportFragment;
import com.nortazo.tamarind.ui.activity.errorreportdetail.ErrorReportDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The error report tab of a book, as the detail screen's pager creates it, and the reply screen. */
@RunWith(AppTestRunner.class)
public class ErrorReportTest {

    /**
     * Builds a plain AppCompatActivity through its whole lifecycle and commits the fragment with
     * commitNow, so its views can be found as soon as this returns without idling the looper. Each
     * call gives a fresh screen, which is how the test gets a second form that starts from the
     * state the first send left.
     */
    private static AppCompatActivity host(Book book) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ErrorReportFragment(book)).commitNow();
        return host;
    }

    @Test
    public void reportIsStoredAndTheBookCannotBeReportedAgainWithinTheInterval() throws Exception {
        // Signing in before seeding and starting means the report is written for this user, whose
        // uid is checked against report.user.id below.
        String uid = Stores.signIn("reader@example.com", "Rea Der");
        TestApp.seed("{\"firestore\": {}}");
        TestApp.start();
        // The book is built in memory, not seeded; the empty firestore seed leaves error_report
        // holding only what this send writes.
        Book book = new Book();
        book.setId("b1");
        book.setName("Tamarind Tales");

        AppCompatActivity screen = host(book);
        ((TextInputLayout) screen.findViewById(R.id.editDetail)).getEditText().setText("Chapter 2 is empty");
        screen.findViewById(R.id.layoutSend).performClick();
        StateRepository state = new StateRepository(RuntimeEnvironment.getApplication());
        // Polls up to 40 times at 50 ms (about 2 s), idling the looper each pass, until a send
        // time is saved under LAST_SEND_ERROR_REPORT_b1; the test takes that key's appearance as
        // the sign that the send finished.
        for (int i = 0; i < 40 && state.getValueById("LAST_SEND_ERROR_REPORT_b1") == null; i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
        // Takes the first entry of error_report: with an empty seed the sent report is its only
        // document, so its generated key need not be known.
        JsonObject report = Stores.collection("error_report").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("b1", report.get("bookId").getAsString());
        assertEquals("error", report.get("type").getAsString());
        assertEquals("Chapter 2 is empty", report.get("content").getAsString());
        assertEquals(uid, report.getAsJsonObject("user").get("id").getAsString());

        // Within SEND_ERROR_INTERVAL_IN_DAYS the same book's form stays closed, even with text.
        AppCompatActivity again = host(book);
        ((TextInputLayout) again.findViewById(R.id.editDetail)).getEditText().setText("Another error");
        // Text alone does not enable sending while the saved send time is still within the
        // interval.
        assertFalse(again.findViewById(R.id.layoutSend).isEnabled());
        // After the interval it opens again.
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
        state.save(new RealmState("LAST_SEND_ERROR_REPORT_b1", String.valueOf(eightDaysAgo)));
        ((TextInputLayout) again.findViewById(R.id.editDetail)).getEditText().setText("Another error!");
        assertTrue(again.findViewById(R.id.layoutSend).isEnabled());

        again.findViewById(R.id.layoutCommonError).performClick();
        // Robolectric only records started intents and launches nothing, so the started class is
        // read from the recorded intent and the screen is built separately below.
        assertEquals(HomeErrorActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(HomeErrorActivity.class).setup().get().findViewById(R.id.layoutClose));
    }

    /** Starts the app on the seed already given and opens the reply screen of report e1. */
    static ErrorReportDetailActivity replyScreen() {
        TestApp.start();
        // The errorId extra selects which report the screen loads, here the seeded e1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorReportDetailActivity.class).putExtra("errorId", "e1");
        return Robolectric.buildActivity(ErrorReportDetailActivity.class, intent).setup().get();
    }

    @Test
    public void replyScreenShowsTheReportAndTheAdminReply() throws Exception {
        // e1 has an empty bookId and one admin comment, r1; the admin text filling in is the
        // signal that the load finished.
        TestApp.seed("{\"firestore\": {\"error_report\": {\"e1\": {\"id\": \"e1\", \"bookId\": \"\", \"type\": \"request\","
                + " \"content\": \"Please add Old Fables\", \"time\": 1000,"
                + " \"adminComments\": [{\"id\": \"r1\", \"content\": \"Added it, enjoy\", \"time\": 2000}]}}}}");
        ErrorReportDetailActivity screen = replyScreen();
        TextView admin = screen.findViewById(R.id.txtAdminContent);
        // Up to 40 polls at 50 ms, idling each time, until the reply text is non-empty.
        for (int i = 0; i < 40 && admin.getText().length() == 0; i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
        assertEquals("Please add Old Fables", ((TextView) screen.findViewById(R.id.txtContent)).getText().toString());
        assertEquals("Added it, enjoy", admin.getText().toString());
    }

    @Test
    public void replyScreenOpensTheReportedBookFromItsCard() throws Exception {
        // The report's extras.BOOK carries BOOK_ID and BOOK_NAME for b1, and b1 is also seeded as
        // a book, so the card has a book to open.
        TestApp.seed("{\"firestore\": {\"book\": {\"b1\": {\"id\": \"b1\", \"name\": \"Tamarind Tales\"}},"
                + " \"error_report\": {\"e1\": {\"id\": \"e1\", \"bookId\": \"b1\", \"type\": \"error\", \"content\": \"Chapter 2 is empty\","
                + " \"time\": 1000, \"extras\": {\"BOOK\": {\"BOOK_ID\": \"b1\", \"BOOK_NAME\": \"Tamarind Tales\"}}}}}}");
        ErrorReportDetailActivity screen = replyScreen();
        TextView title = screen.findViewById(R.id.layoutBook).findViewById(R.id.txtTitle);
        // Waits for the book card's title so the card is bound before it is clicked.
        TestApp.await(() -> title.getText().length() > 0);

        screen.findViewById(R.id.layoutBook).performClick();
        assertTrue(TestApp.await(() -> {
            // peekNextStartedActivity leaves the intent recorded, so each poll sees the same
            // intent until the open has happened.
            Intent next = shadowOf(screen).peekNextStartedActivity();
            return next != null && BookDetailActivity.class.getName().equals(next.getComponent().getClassName());
        }));
    }
}
