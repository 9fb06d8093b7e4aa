/*
 * Tests reviews end to end. The first test opens the editor from the comment tab's add-review
 * button. Save stays disabled for a two-letter name and becomes enabled once there is a body and a
 * longer name. Saving must write a user_review document and a user_comment mirror c1 of type
 * review with the same id, and ReviewActivity opened with that id must show the title. The second
 * test seeds a review with a name but no content and expects the reader screen to show its author
 * and title.
 */
package com.nortazo.tamarind.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.jkcarino.rtexteditorview.RTextEditorView;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.notification.Stores;
import com.nortazo.tamarind.ui.activity.review.ReviewActivity;
import com.nortazo.tamarind.ui.activity.review.ReviewEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ReviewTest {

    @Test
    public void reviewIsSavedMirroredAsACommentAndReadBack() throws Exception {
        // Keeps the returned id to compare with the stored review's user id.
        String uid = Stores.signIn("reader@example.com", "Rea Der");
        TestApp.seed(CommentsTest.seed(""));
        TestApp.start();
        AppCompatActivity tab = CommentsTest.commentTab();
        tab.findViewById(R.id.btnAddReview).performClick();
        Intent open = shadowOf(tab).getNextStartedActivity();
        assertEquals(ReviewEditorActivity.class.getName(), open.getComponent().getClassName());

        ReviewEditorActivity editor = Robolectric.buildActivity(ReviewEditorActivity.class, open).setup().get();
        // The click listener on Save is set only once the editor has finished loading, so it marks
        // the screen ready.
        CommentsTest.await(() -> editor.findViewById(R.id.btnSave).hasOnClickListeners());
        TextInputLayout name = editor.findViewById(R.id.txtName);
        name.getEditText().setText("ab");
        TestApp.idle();
        // A two-letter name is below the three-letter minimum stated in the message.
        assertFalse("a name under 3 letters cannot be saved", editor.findViewById(R.id.btnSave).isEnabled());
        ((RTextEditorView) editor.findViewById(R.id.editor_view)).setHtml("<p>Loved every page</p>");
        // The body has already been set, so after this name Save must be enabled.
        name.getEditText().setText("A tale to keep");
        TestApp.idle();
        assertTrue(editor.findViewById(R.id.btnSave).isEnabled());
        editor.findViewById(R.id.btnSave).performClick();

        // Both documents are awaited, because the review and its comment mirror may be written at
        // different times. Exceptions count as not ready yet.
        CommentsTest.await(() -> {
            try {
                return Stores.collection("user_review") != null && CommentsTest.stored("user_comment", "c1") != null;
            } catch (Exception e) {
                return false;
            }
        });
        // Takes the first entry of user_review; the store holds only the one review this test
        // saved.
        JsonObject review = Stores.collection("user_review").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("A tale to keep", review.get("name").getAsString());
        // Only containment is checked, because the editor's HTML may wrap the typed paragraph.
        assertTrue(review.get("content").getAsString().contains("Loved every page"));
        assertEquals(uid, review.getAsJsonObject("user").get("id").getAsString());
        JsonObject mirror = CommentsTest.stored("user_comment", "c1");
        assertEquals("review", mirror.get("type").getAsString());
        // The mirror shares the review's id, which is how a comment row can lead to its review.
        assertEquals(review.get("id").getAsString(), mirror.get("id").getAsString());

        // The reader screen receives only the review id as the extra "reviewId" and loads the rest
        // from the store.
        Intent read = new Intent(editor, ReviewActivity.class).putExtra("reviewId", review.get("id").getAsString());
        ReviewActivity reader = Robolectric.buildActivity(ReviewActivity.class, read).setup().get();
        CommentsTest.await(() -> ((TextView) reader.findViewById(R.id.txtTitle)).getText().length() > 0);
        assertEquals("A tale to keep", ((TextView) reader.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void aReviewWithoutTextShowsItsTitle() throws Exception {
        TestApp.seed("{\"firestore\": {\"user_review\": {\"r1\": {\"id\": \"r1\", \"bookId\": \"b1\", \"name\": \"Just a title\","
                + " \"publicAccess\": \"public_mode\", \"time\": 1000, \"user\": " + CommentsTest.OTHER + "}}}}");
        TestApp.start();
        Intent read = new Intent(RuntimeEnvironment.getApplication(), ReviewActivity.class).putExtra("reviewId", "r1");
        ReviewActivity reader = Robolectric.buildActivity(ReviewActivity.class, read).setup().get();
        // No content is seeded, so the wait keys on the author field, which CommentsTest.OTHER
        // fills with "Ann".
        CommentsTest.await(() -> ((TextView) reader.findViewById(R.id.txtAuthor)).getText().length() > 0);
        assertEquals("Ann", ((TextView) reader.findViewById(R.id.txtAuthor)).getText().toString());
        assertEquals("Just a title", ((TextView) reader.findViewById(R.id.txtTitle)).getText().toString());
    }
}
