/*
 * Delivers pushes to a MyFirebaseMessagingService built by Robolectric and checks what each one
 * leads to. push() turns a title, a body and key/value pairs into the bundle of a RemoteMessage.
 * The first test runs each open action through the shown notification's PendingIntent into
 * BlankActivity and on to the target screen. The second sends a data-only clean-cache push and
 * checks that cached book state is removed and no notification is posted. The third hands the
 * service a new token, then waits for it to appear in the user_token collection along with the
 * signed-in uid.
 */
package com.nortazo.tamarind.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.BlankActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.service.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PushTest {

    /**
     * Holds one document for each kind that push actions and shared links open, under the ids used
     * by the cases (b1, a1, c1, col1, e1, m1); LinkTest and NotificationTabTest reuse it.
     */
    static final String SEED = "{\"firestore\": {"
            + "\"book\": {\"b1\": {\"id\": \"b1\", \"name\": \"Tamarind Tales\"}},"
            + "\"author\": {\"a1\": {\"id\": \"a1\", \"name\": \"Ann Writer\", \"description\": \"Writes tales\"}},"
            + "\"category\": {\"c1\": {\"id\": \"c1\", \"name\": \"Fables\"}},"
            + "\"user_collection\": {\"col1\": {\"id\": \"col1\", \"name\": \"My picks\"}},"
            + "\"error_report\": {\"e1\": {\"id\": \"e1\", \"bookId\": \"b1\", \"content\": \"Page 3 is missing\", \"time\": 1}},"
            + "\"user_comment\": {\"m1\": {\"id\": \"m1\", \"bookId\": \"b1\", \"content\": \"Lovely\", \"type\": \"normal\", \"time\": 1}}"
            + "}}";

    /**
     * data must hold alternating key and value strings; an odd count reads past the end of the
     * array.
     */
    static RemoteMessage push(String title, String body, String... data) {
        Bundle bundle = new Bundle();
        // A null body leaves out all notification keys, which gives a data-only message. Otherwise
        // "gcm.n.e" is set together with the title and body keys.
        if (body != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.notification.title", title);
            bundle.putString("gcm.notification.body", body);
        }
        // For example, ("ACTION", "OPEN_BOOK", "BOOK_ID", "b1") puts ACTION=OPEN_BOOK and
        // BOOK_ID=b1 into the bundle.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void eachPushActionOpensItsScreenThroughBlankActivity() throws Exception {
        TestApp.seed(SEED);
        MainActivity main = TestApp.start();
        // create() runs only the service's onCreate; each push is then delivered by calling
        // onMessageReceived directly.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The columns are: action, id key, id, the simple name of the screen expected to start,
        // and the extra that must be set on its intent.
        String[][] cases = {
                {"OPEN_BOOK", "BOOK_ID", "b1", "BookDetailActivity", "bookId"},
                {"OPEN_AUTHOR", "AUTHOR_ID", "a1", "AuthorDetailActivity", "authorId"},
                {"OPEN_CATEGORY", "CATEGORY_ID", "c1", "BookRelatedActivity", "relatedNote"},
                {"OPEN_COLLECTION", "COLLECTION_ID", "col1", "UserCollectionViewerActivity", "collection"},
                {"OPEN_ERROR_REPORT", "ERROR_REPORT_ID", "e1", "ErrorReportDetailActivity", "errorId"},
                {"OPEN_COMMENT_DETAIL", "COMMENT_ID", "m1", "CommentDetailActivity", "commentId"},
        };
        for (String[] c : cases) {
            service.onMessageReceived(push("News", "Tap to see " + c[2], "ACTION", c[0], c[1], c[2]));
            TestApp.idle();
            // The notification is read back by the service's notificationId field, so each round
            // passes only if that round's push was posted under that id.
            Notification shown = shadowOf(manager).getNotification(MyFirebaseMessagingService.notificationId);
            assertEquals("News", shadowOf(shown).getContentTitle().toString());
            assertEquals("Tap to see " + c[2], shadowOf(shown).getContentText().toString());

            // The tap: the notification's PendingIntent opens BlankActivity with the push's data.
            Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
            // The tap does not open the target directly: the saved intent always names
            // BlankActivity.
            assertEquals(BlankActivity.class.getName(), tap.getComponent().getClassName());
            // Building BlankActivity with the saved intent replays the tap, and nextStarted then
            // looks up the screen that followed through main.
            Robolectric.buildActivity(BlankActivity.class, tap).setup();

            Intent opened = Stores.nextStarted(main);
            assertNotNull(c[0] + " opened nothing", opened);
            // The action name is passed as the message, so a failure names the case that broke.
            assertEquals(c[0], c[3], opened.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            assertNotNull(c[0], opened.getExtras().get(c[4]));
        }
    }

    @Test
    public void dataOnlyCleanCachePushClearsCachedBooks() throws Exception {
        TestApp.seed(SEED);
        TestApp.start();
        StateRepository state = new StateRepository(RuntimeEnvironment.getApplication());
        state.save(new RealmState("BOOK_DATA_b1", "{\"id\":\"b1\"}"));
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        Thread.sleep(5);
        // With null title and body, the message carries only the ACTION pair, with no notification
        // part.
        service.onMessageReceived(push(null, null, "ACTION", "CLEAN_LOCAL_CACHE"));
        // Removal is awaited because it happens after onMessageReceived returns; the loop allows
        // up to 20 rounds of 50 ms.
        for (int i = 0; i < 20 && state.getValueById("BOOK_DATA_b1") != null; i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        assertNull(state.getValueById("BOOK_DATA_b1"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A size of 0 shows that the data-only push posted no notification at all.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void newTokenIsKeptAndStoredForTheUser() throws Exception {
        // Signing in before start means the token written afterwards is tied to this uid.
        String uid = Stores.signIn("reader@example.com", "Rea Der");
        TestApp.seed(SEED);
        TestApp.start();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("token-123");
        // This is checked right after the call with no idling, so the local save must happen
        // during onNewToken itself.
        assertEquals("token-123", new StateRepository(RuntimeEnvironment.getApplication()).getValueById("LAST_FCM_TOKEN"));
        com.google.gson.JsonObject tokens = null;
        // The loop waits up to 40 × 50 ms for the document whose id is MD5Hash("token-123"), not
        // just for the collection, since start writes its own token entry there first.
        for (int i = 0; i < 40 && (tokens == null || !tokens.has(com.nortazo.tamarind.utils.DataUtils.MD5Hash("token-123"))); i++) { // past the start's own token
            Thread.sleep(50);
            TestApp.idle();
            tokens = Stores.collection("user_token");
        }
        com.google.gson.JsonObject stored = tokens.getAsJsonObject(com.nortazo.tamarind.utils.DataUtils.MD5Hash("token-123"));
        assertEquals("token-123", stored.get("token").getAsString());
        // The stored document carries the raw token and, under userInfo.id, the uid returned by
        // the sign-in.
        assertEquals(uid, stored.getAsJsonObject("userInfo").get("id").getAsString());
    }
}
