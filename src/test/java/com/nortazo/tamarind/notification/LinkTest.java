/*
 * Drives the app's link handling the way a tapped link would. linkIntent builds a short dynamic
 * link under the app's configured prefix and wraps it in a VIEW intent. Each test seeds
 * PushTest.SEED, starts the app through TestApp and then opens MainActivity with such an intent.
 * The first test checks that book, author and collection paths each start their own screen with
 * the id extra set. The second sends an e-mail sign-in link, reads that link back from the auth
 * JSON file in the app's files directory, opens it and waits until a user with that address is
 * signed in.
 */
package com.nortazo.tamarind.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.model.event.OnNewSignInEmailEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Links open the app as a tapped link does: a VIEW intent whose data is the link. */
@RunWith(AppTestRunner.class)
public class LinkTest {

    /** The link that sharing builds for this deep link. */
    static Intent linkIntent(String deepLink) {
        // The prefix comes from the same string resource the app uses, so the built link falls
        // under the domain the app is set up to handle.
        String base = RuntimeEnvironment.getApplication().getString(com.nortazo.tamarind.R.string.dynamic_links_uri);
        // getResult() is called without waiting, so this only works if the build task has already
        // finished when it returns.
        Uri link = FirebaseDynamicLinks.getInstance().createDynamicLink().setDomainUriPrefix(base)
                .setLink(Uri.parse(deepLink)).buildShortDynamicLink().getResult().getShortLink();
        // An ACTION_VIEW intent whose data is the short link is the form a link tapped outside the
        // app takes when it reaches the activity.
        return new Intent(Intent.ACTION_VIEW, link);
    }

    @Test
    public void sharedLinksOpenBookAuthorAndCollection() throws Exception {
        // Seeding comes before start, so b1, a1 and col1 already exist when the opened screens
        // load them.
        TestApp.seed(PushTest.SEED);
        TestApp.start();
        String base = RuntimeEnvironment.getApplication().getString(com.nortazo.tamarind.R.string.dynamic_links_uri);
        // Each row holds the path after the prefix, the simple class name of the screen that
        // should start, and the extra that must be set on that screen's intent.
        String[][] cases = {
                {"books/b1", "BookDetailActivity", "bookId"},
                {"authors/a1", "AuthorDetailActivity", "authorId"},
                {"collections/col1", "UserCollectionViewerActivity", "collection"},
        };
        for (String[] c : cases) {
            // A new MainActivity is built for each case, so every link goes through the activity's
            // creation with the link as its starting intent.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, linkIntent(base + "/" + c[0])).setup().get();
            // nextStarted idles and sleeps for up to about four seconds, because the target screen
            // may be started after background loading; it returns null if nothing started.
            Intent opened = Stores.nextStarted(main);
            assertNotNull(c[0] + " opened nothing", opened);
            // The regex drops everything up to the last dot, so both a full and a leading-dot
            // short class name compare as the bare simple name.
            assertEquals(c[1], opened.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            assertNotNull(opened.getExtras().get(c[2]));
        }
    }

    @Test
    public void emailSignInLinkSignsIn() throws Exception {
        TestApp.seed(PushTest.SEED);
        TestApp.start();
        // What the e-mail sign-in dialog does: send the link, then the event that keeps the address.
        FirebaseAuth.getInstance().sendSignInLinkToEmail("reader@example.com",
                ActionCodeSettings.newBuilder().setUrl("https://tamarind-stub.local/link/signin").setHandleCodeInApp(true).build());
        EventBusUtils.post(new OnNewSignInEmailEvent("reader@example.com"));
        // Idling lets the send and the event's handling finish before the file is read.
        TestApp.idle();
        // The "mail" the stand-in sent.
        File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firebase_auth.json");
        // The links object maps each address to the link sent to it, and the test opens exactly
        // that string.
        String link = new Gson().fromJson(new String(Files.readAllBytes(store.toPath()), "UTF-8"), JsonObject.class)
                .getAsJsonObject("links").get("reader@example.com").getAsString();

        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // This allows at most 30 rounds of idle plus 100 ms, about three seconds, because
        // finishing sign-in does not complete on this thread; the loop stops as soon as a user is
        // present.
        for (int i = 0; i < 30 && FirebaseAuth.getInstance().getCurrentUser() == null; i++) {
            TestApp.idle();
            Thread.sleep(100);
        }
        // If the wait runs out, getCurrentUser() is still null and this line fails with a
        // NullPointerException rather than an assertion message.
        assertEquals("reader@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }
}
