/*
 * Follows a quote from the reader's Quote action to a stored comment and back onto the comment
 * list. A book is saved as the last one navigated to, and the quote event is posted on a bare
 * activity. That must open a form prefilled with the quoted text. After the user types a note and
 * sends, Firestore document c1 in user_comment must hold type quote, the quote, the note, the
 * locator string under extras.QUOTE_LOCATOR and the reader's id. The comment tab must then show
 * the new comment first, with its quote block visible.
 */
package com.nortazo.tamarind.community;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.notification.Stores;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.r2.testapp.domain.OnCreateQuoteR23Event;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class QuoteTest {

    @Test
    public void quoteFromTheReaderIsStoredWithItsLocatorAndShownInTheComments() throws Exception {
        // Keeps the returned id to compare with the stored comment's user id at the end.
        String uid = Stores.signIn("reader@example.com", "Rea Der");
        TestApp.seed(CommentsTest.seed(""));
        TestApp.start();
        // The book the user navigated to, as the list adapters keep it before the detail screen opens.
        new StateRepository(RuntimeEnvironment.getApplication()).save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(CommentsTest.book())));
        // What the reader's Quote button posts.
        AppCompatActivity reader = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The locator is passed as a JSON string. It is asserted back later as that same string,
        // not as a nested object.
        EventBusUtils.post(new OnCreateQuoteR23Event(reader, "Once upon a time", "{\"href\":\"ch1.xhtml\",\"progression\":0.5}"));
        // Both the dialog and its view are awaited, because the view exists only once the dialog
        // fragment has been created.
        CommentsTest.await(() -> CommentsTest.dialog(reader) != null && CommentsTest.dialog(reader).getView() != null);
        View form = CommentsTest.dialog(reader).getView();
        assertEquals("Once upon a time", ((TextView) form.findViewById(R.id.txtQuoteContent)).getText().toString());
        ((TextInputLayout) form.findViewById(R.id.editDetail)).getEditText().setText("So true");
        // Idling lets the typed note settle before Send is clicked.
        TestApp.idle();
        form.findViewById(R.id.layoutSend).performClick();
        // Any exception from the lookup counts as not stored yet, so the wait keeps polling
        // instead of failing.
        CommentsTest.await(() -> {
            try {
                return CommentsTest.stored("user_comment", "c1") != null;
            } catch (Exception e) {
                return false;
            }
        });
        JsonObject quote = CommentsTest.stored("user_comment", "c1");
        assertEquals("quote", quote.get("type").getAsString());
        assertEquals("Once upon a time", quote.get("quote").getAsString());
        assertEquals("So true", quote.get("content").getAsString());
        assertEquals("{\"href\":\"ch1.xhtml\",\"progression\":0.5}", quote.getAsJsonObject("extras").get("QUOTE_LOCATOR").getAsString());
        assertEquals(uid, quote.getAsJsonObject("user").get("id").getAsString());

        AppCompatActivity tab = CommentsTest.commentTab();
        // Two rows are expected: the new quote and the comment the seed helper adds. Row 0 must be
        // the quote.
        CommentsTest.await(() -> CommentsTest.list(tab).getChildCount() == 2);
        View row = CommentsTest.list(tab).getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.layoutQuote).getVisibility());
        assertEquals("Once upon a time", ((TextView) row.findViewById(R.id.txtQuoteContent)).getText().toString());
    }
}
