/*
 * Robolectric tests for the comments of book b1: CommentFragment hosted by a bare
 * AppCompatActivity, the reply thread in CommentDetailActivity, BookCommentActivity and both
 * CommentDialog kinds. seed fills the store with b1 and a comment c1 by another user, and
 * Stores.collection reads the store back to check writes. await polls while idling, and dialog
 * finds a dialog anywhere in the fragment tree. Tests cover liking, commenting, deleting,
 * replying, reloading past a cached first page, the signed-out redirect, dialogs rebuilt after
 * rotation and a send that returns after the host has stopped.
 */
package com.nortazo.tamarind.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.Comment;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.notification.Stores;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.activity.bookdetail.comment.BookCommentActivity;
import com.nortazo.tamarind.ui.activity.bookdetail.comment.CommentDialog;
import com.nortazo.tamarind.ui.activity.bookdetail.comment.CommentFragment;
import com.nortazo.tamarind.ui.activity.commentdetail.CommentDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** The comment tab of a book, created as the detail screen's pager creates it. */
@RunWith(AppTestRunner.class)
public class CommentsTest {

    /**
     * Author of every seeded comment; being a different user from the signed-in reader, c1 shows
     * no delete option.
     */
    static final String OTHER = "{\"id\": \"u-ann\", \"name\": \"Ann\"}";

    /**
     * Checks up to 40 times, 50 ms apart, idling between checks (about 2 s). It never fails on
     * timeout, so callers assert afterwards.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
    }

    /**
     * extraComments is pasted inside the user_comment object and must start with a comma, as in
     * ",\"c2\": {...}".
     */
    static String seed(String extraComments) {
        return "{\"firestore\": {\"book\": {\"b1\": {\"id\": \"b1\", \"name\": \"Tamarind Tales\"}},"
                + "\"user_comment\": {\"c1\": {\"id\": \"c1\", \"bookId\": \"b1\", \"type\": \"normal\", \"publicAccess\": \"public_mode\","
                + " \"content\": \"A lovely read\", \"time\": 1000, \"user\": " + OTHER + ", \"statistic\": {\"favorite_count\": 2}}"
                + extraComments + "}}}";
    }

    static Book book() {
        Book book = new Book();
        book.setId("b1");
        book.setName("Tamarind Tales");
        return book;
    }

    /**
     * measure(0, 0) is an unspecified measure, then a 1000×4000 layout creates the row views. It
     * is called afresh each time, since rows are rebound.
     */
    static RecyclerView list(AppCompatActivity host) {
        RecyclerView list = host.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    static AppCompatActivity commentTab() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its views exist when the host is returned.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CommentFragment(book())).commitNow();
        return host;
    }

    static DialogFragment dialog(androidx.fragment.app.FragmentActivity host) {
        return dialog(host.getSupportFragmentManager().getFragments());
    }

    static DialogFragment dialog(java.util.List<Fragment> fragments) {
        for (Fragment f : fragments) {
            // Depth-first: a fragment that is not a dialog has its children searched, and the
            // first dialog found at any depth wins.
            DialogFragment inner = f instanceof DialogFragment ? (DialogFragment) f : dialog(f.getChildFragmentManager().getFragments());
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Sends the reply "Agreed!" from the reply dialog's view and waits until comment c1 holds it. */
    static void sendReply(View reply) throws InterruptedException {
        ((TextInputLayout) reply.findViewById(R.id.editDetail)).getEditText().setText("Agreed!");
        // Tapping send, then waiting until c1 gains a userComments field; a read that throws
        // counts as not yet.
        reply.findViewById(R.id.layoutSend).performClick();
        await(() -> {
            try {
                return Stores.collection("user_comment").getAsJsonObject("c1").has("userComments");
            } catch (Exception e) {
                return false;
            }
        });
    }

    static JsonObject stored(String collection, String notId) throws Exception {
        // Returns the first stored entry whose key is not notId, or null. With c1 seeded and one
        // new comment, this is the new comment.
        for (Map.Entry<String, JsonElement> e : Stores.collection(collection).entrySet()) {
            if (!e.getKey().equals(notId)) {
                return e.getValue().getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void signedInUserCommentsLikesAndReplies() throws Exception {
        String uid = Stores.signIn("reader@example.com", "Rea Der");
        TestApp.seed(seed(""));
        TestApp.start();
        AppCompatActivity tab = commentTab();
        await(() -> list(tab).getChildCount() == 1);
        View row = list(tab).getChildAt(0);
        assertEquals("A lovely read", ((TextView) row.findViewById(R.id.txtContent)).getText().toString());
        assertEquals("Ann", ((TextView) row.findViewById(R.id.txtUserName)).getText().toString());
        // c1 belongs to Ann, not the signed-in reader, so its delete control is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.layoutDelete).getVisibility());

        // Like: the count goes up on screen and in the store.
        row.findViewById(R.id.btnLike).performClick();
        // The like moves the count from 2 to 3 on screen.
        await(() -> "3".contentEquals(((TextView) list(tab).getChildAt(0).findViewById(R.id.txtNumOfLiked)).getText()));
        assertEquals("3", ((TextView) list(tab).getChildAt(0).findViewById(R.id.txtNumOfLiked)).getText().toString());
        await(() -> {
            try {
                return Stores.collection("user_comment").getAsJsonObject("c1").getAsJsonObject("statistic").get("favorite_count").getAsLong() == 3;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(3, Stores.collection("user_comment").getAsJsonObject("c1").getAsJsonObject("statistic").get("favorite_count").getAsLong());

        // Comment: the dialog refuses an empty text, then sends.
        tab.findViewById(R.id.btnAddComment).performClick();
        TestApp.idle();
        View form = dialog(tab).getView();
        // Send stays disabled both for empty text and for text of only spaces.
        assertFalse(form.findViewById(R.id.layoutSend).isEnabled());
        ((TextInputLayout) form.findViewById(R.id.editDetail)).getEditText().setText("   ");
        assertFalse(form.findViewById(R.id.layoutSend).isEnabled());
        ((TextInputLayout) form.findViewById(R.id.editDetail)).getEditText().setText("My first comment");
        form.findViewById(R.id.layoutSend).performClick();
        // The new comment is expected first in the list, with its delete control shown to its
        // author.
        await(() -> list(tab).getChildCount() == 2);
        JsonObject mine = stored("user_comment", "c1");
        assertEquals("My first comment", mine.get("content").getAsString());
        assertEquals("b1", mine.get("bookId").getAsString());
        assertEquals(uid, mine.getAsJsonObject("user").get("id").getAsString());
        View first = list(tab).getChildAt(0);
        assertEquals("My first comment", ((TextView) first.findViewById(R.id.txtContent)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.layoutDelete).getVisibility());

        // Only the author gets the options; Delete asks, then removes the comment.
        first.findViewById(R.id.layoutDelete).performClick();
        // The popup's listener is invoked directly with the Delete item; the confirmation dialog's
        // positive button then completes the delete.
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.btnDelete));
        TestApp.idle();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list(tab).getChildCount() == 1);
        await(() -> {
            try {
                return stored("user_comment", "c1") == null;
            } catch (Exception e) {
                return false;
            }
        });
        // Only c1 remains, so no other entry is found.
        assertEquals(null, stored("user_comment", "c1"));
        assertEquals(1, list(tab).getAdapter().getItemCount());

        // Reply: tapping the other comment's reply count opens its thread.
        list(tab).getChildAt(0).findViewById(R.id.layoutAddComment).performClick();
        Intent open = null;
        // Polls up to 20 times, 50 ms apart, for the thread screen's intent.
        for (int i = 0; i < 20 && open == null; i++) {
            Thread.sleep(50);
            TestApp.idle();
            open = shadowOf(tab).getNextStartedActivity();
        }
        assertEquals(CommentDetailActivity.class.getName(), open.getComponent().getClassName());
        AppCompatActivity thread = Robolectric.buildActivity(CommentDetailActivity.class, open).setup().get();
        await(() -> "A lovely read".contentEquals(((TextView) thread.findViewById(R.id.txtContent)).getText()));
        // The add button is tapped only once it has a listener.
        await(() -> thread.findViewById(R.id.btnAddComment).hasOnClickListeners());
        thread.findViewById(R.id.btnAddComment).performClick();
        await(() -> dialog(thread) != null);
        View reply = dialog(thread).getView();
        sendReply(reply);
        // Replies are stored as an object inside c1; the first entry holds the reply text.
        JsonObject children = Stores.collection("user_comment").getAsJsonObject("c1").getAsJsonObject("userComments");
        assertEquals("Agreed!", children.entrySet().iterator().next().getValue().getAsJsonObject().get("content").getAsString());
        await(() -> list(thread).getChildCount() == 1);
        assertEquals("Agreed!", ((TextView) list(thread).getChildAt(0).findViewById(R.id.txtContent)).getText().toString());
    }

    /** Seeds a second, newer comment that the first page cached within the hour does not hold, and starts the app. */
    static void seedNewerThanTheCachedPage() throws Exception {
        TestApp.seed(seed(",\"c2\": {\"id\": \"c2\", \"bookId\": \"b1\", \"type\": \"normal\", \"publicAccess\": \"public_mode\","
                + " \"content\": \"Just posted\", \"time\": 2000, \"user\": " + OTHER + "}"));
        TestApp.start();
        new StateRepository(RuntimeEnvironment.getApplication()).save(new RealmState("LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_b1",
                "[{\"id\": \"c1\", \"bookId\": \"b1\", \"type\": \"normal\", \"content\": \"A lovely read\", \"time\": 1000, \"user\": " + OTHER + "}]"));
    }

    /** When a comment dialog closes, the tab reloads from the store, not from its cached first page. */
    @Test
    public void tabReloadedAfterTheDialogClosesShowsANewComment() throws Exception {
        seedNewerThanTheCachedPage();
        AppCompatActivity tab = commentTab();
        await(() -> list(tab).getChildCount() == 1);
        ((CommentFragment) tab.getSupportFragmentManager().getFragments().get(0)).onCommentDialogDissmiss();
        await(() -> list(tab).getChildCount() == 2);
        // The newer c2 is listed first.
        assertEquals("Just posted", ((TextView) list(tab).getChildAt(0).findViewById(R.id.txtContent)).getText().toString());
    }

    /** The book's comment page, cleared and reloaded as a comment dialog does after a send, lists the new comment. */
    @Test
    public void commentPageReloadedAfterASendShowsTheNewComment() throws Exception {
        seedNewerThanTheCachedPage();
        BookCommentActivity page = Robolectric.buildActivity(BookCommentActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BookCommentActivity.class).putExtra("bookId", "b1")).setup().get();
        await(() -> list(page).getChildCount() == 1);
        // clearParentData followed by onDismiss(null) is the sequence a comment dialog runs after
        // a send.
        page.clearParentData();
        page.onDismiss(null);
        await(() -> list(page).getChildCount() == 2);
        assertEquals("Just posted", ((TextView) list(page).getChildAt(0).findViewById(R.id.txtContent)).getText().toString());
    }

    @Test
    public void signedOutUserIsSentToLogin() throws Exception {
        // No sign-in, so adding a comment goes to login.
        TestApp.seed(seed(""));
        TestApp.start();
        AppCompatActivity tab = commentTab();
        tab.findViewById(R.id.btnAddComment).performClick();
        TestApp.idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        // No dialog is left open.
        assertTrue(dialog(tab) == null);
    }

    @Test
    public void commentDialogRecreatedByRotationCloses() throws Exception {
        TestApp.seed(seed(""));
        TestApp.start();
        DialogFragment rebuilt = TestApp.recreated(host -> new CommentDialog(host, book()), "commentDialog");
        androidx.fragment.app.FragmentActivity host = rebuilt.requireActivity();
        // The rebuilt dialog's close button must still remove it.
        rebuilt.getView().findViewById(R.id.layoutClose).performClick();
        TestApp.idle();
        assertTrue(dialog(host) == null);
    }

    @Test
    public void replyDialogRecreatedByRotationSendsTheReply() throws Exception {
        Stores.signIn("reader@example.com", "Rea Der");
        TestApp.seed(seed(""));
        TestApp.start();
        Comment parent = new Comment();
        parent.setId("c1");
        parent.setBookId("b1");
        // The reply dialog takes c1 as its parent comment.
        View reply = TestApp.recreated(host -> new com.nortazo.tamarind.ui.activity.commentdetail.CommentDialog(host, parent),
                "commentDialog").getView();
        sendReply(reply);
        assertTrue(Stores.collection("user_comment").getAsJsonObject("c1").has("userComments"));
    }

    @Test
    public void commentDialogRecreatedByRotationSendsTheComment() throws Exception {
        Stores.signIn("reader@example.com", "Rea Der");
        TestApp.seed(seed(""));
        TestApp.start();
        View form = TestApp.recreated(host -> new CommentDialog(host, book()), "commentDialog").getView();
        ((TextInputLayout) form.findViewById(R.id.editDetail)).getEditText().setText("My first comment");
        form.findViewById(R.id.layoutSend).performClick();
        // The sent comment is stored under a new key next to c1.
        await(() -> {
            try {
                return stored("user_comment", "c1") != null;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("b1", stored("user_comment", "c1").get("bookId").getAsString());
    }

    /** A comment whose send returns after the user has left the app (its state saved) still closes the dialog. */
    @Test
    public void commentSentAfterLeavingTheAppClosesTheDialog() throws Exception {
        Stores.signIn("reader@example.com", "Rea Der");
        TestApp.seed(seed(""));
        TestApp.start();
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        new CommentDialog(host.get(), book()).show(host.get().getSupportFragmentManager(), "commentDialog");
        TestApp.idle();
        View form = dialog(host.get()).getView();
        ((TextInputLayout) form.findViewById(R.id.editDetail)).getEditText().setText("My first comment");
        host.pause().stop(); // left first, so the send surely returns after the state is saved
        // The send happens while the host is stopped; the wait then checks that the dialog is
        // still removed.
        form.findViewById(R.id.layoutSend).performClick();
        await(() -> dialog(host.get()) == null);
        assertTrue(dialog(host.get()) == null);
    }
}
