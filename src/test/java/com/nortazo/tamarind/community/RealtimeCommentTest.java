/*
 * Checks that a new comment on a book in the reader's reading list raises a notification, and that
 * tapping it opens the comment thread. Remote config turns realtime comments on. The newest
 * comment for b1 is seeded under book_b1 in the realtime database, with a matching document in
 * Firestore. The test polls the notification manager until something is posted, checks the title
 * and text, replays the notification's intent through BlankActivity, and expects
 * CommentDetailActivity to be started with commentId c1.
 */
package com.nortazo.tamarind.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.BlankActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.model.RealmReadingBook;
import com.nortazo.tamarind.notification.Stores;
import com.nortazo.tamarind.repository.ReadingBookRepository;
import com.nortazo.tamarind.service.RealtimeCommentListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class RealtimeCommentTest {

    @Test
    public void newCommentOnABookInTheReadingListRaisesANotificationThatOpensTheThread() throws Exception {
        Stores.signIn("reader@example.com", "Rea Der");
        RealmReadingBook reading = new RealmReadingBook();
        reading.setId("b1");
        // Only the id is set on the reading-list entry. It ties the reader to book b1, whose
        // realtime node book_b1 is seeded next.
        new ReadingBookRepository(RuntimeEnvironment.getApplication()).save(reading);
        // Ann's newest comment on b1, as her device pushed it to the Realtime Database.
        TestApp.seed("{\"remoteConfig\": {\"common_config\": \"{\\\"SETTING_ENABLE_REALTIME_DB\\\": true, \\\"SETTING_ENABLE_REALTIME_COMMENT\\\": true}\"},"
                + "\"database\": {\"tamarind-main\": {\"comments\": {\"book_b1\": {\"newest_id\": {\"id\": \"c1\", \"bookId\": \"b1\", \"type\": \"normal\","
                + " \"content\": \"A lovely read\", \"user\": " + CommentsTest.OTHER + ", \"extras\": {\"BOOK\": {\"BOOK_ID\": \"b1\", \"BOOK_NAME\": \"Tamarind Tales\"}}}}}}},"
                + "\"firestore\": {\"user_comment\": {\"c1\": {\"id\": \"c1\", \"bookId\": \"b1\", \"type\": \"normal\", \"content\": \"A lovely read\", \"time\": 1, \"user\": " + CommentsTest.OTHER + "}}}}");
        // Inside the seed, common_config is a JSON string nested in JSON, hence the escaped
        // quotes. It turns both realtime switches on.
        MainActivity main = TestApp.start();
        // The loop that follows allows up to 100 rounds of 100 ms, about 10 s or twice the start
        // delay. It stops as soon as any notification is posted and idles the app after each
        // sleep.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The listener starts 5 s (wall clock) after start-up.
        for (int i = 0; i < 100 && shadowOf(manager).size() == 0; i++) {
            Thread.sleep(100);
            TestApp.idle();
        }
        // The notification is looked up by the service's own id.
        Notification shown = shadowOf(manager).getNotification(RealtimeCommentListenerService.notificationId);
        // "Ann" is the name of CommentsTest.OTHER, and the title is taken from
        // extras.BOOK.BOOK_NAME of the realtime comment.
        assertEquals("Ann commented on Tamarind Tales", shadowOf(shown).getContentTitle().toString());
        assertEquals("A lovely read", shadowOf(shown).getContentText().toString());

        // Building BlankActivity with the intent saved in the PendingIntent plays the tap.
        // Whatever that activity starts is then read from main.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildActivity(BlankActivity.class, tap).setup();
        Intent opened = Stores.nextStarted(main);
        assertNotNull(opened);
        // The regex strips everything up to the last dot, so ".x.CommentDetailActivity" becomes
        // "CommentDetailActivity" and only the simple class name is compared.
        assertEquals("CommentDetailActivity", opened.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        assertEquals("c1", opened.getStringExtra("commentId"));
    }
}
