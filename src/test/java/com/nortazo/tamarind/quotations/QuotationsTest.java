/*
 * Walks the quotation screens on seeded Firestore data: one quotation q1 by author a1, under
 * subject s1 and letter C. The first test goes from the home tab to the slide show and chart, then
 * letter, subject, list and detail. On the detail screen it copies, shares and favourites the
 * quotation, then opens the author. The other two start the detail screen directly, with the
 * quotation saved under LAST_BOOK_NAVIGATE and the id q1 as an extra. They check a signed-out
 * heart, an author whose description is empty, and a quotation with no statistic. The static
 * helpers tap rows by their text, pick popup menu items and start the activity a tap requested,
 * all waiting through TestApp.await because screens load off the main thread.
 */
package com.nortazo.tamarind.quotations;

import static com.nortazo.tamarind.TestApp.await;
import static com.nortazo.tamarind.search.SearchTest.read;
import static com.nortazo.tamarind.search.SearchTest.signIn;
import static com.nortazo.tamarind.search.SearchTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.model.Quotations;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.FavouriteSubjectRepository;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.tamarind.ui.quotations.activity.chart.QuotationChartActivity;
import com.nortazo.tamarind.ui.quotations.activity.home.QuotationsDetailActivity;
import com.nortazo.tamarind.ui.quotations.activity.home.QuotationsSlideShowActivity;
import com.nortazo.tamarind.ui.quotations.activity.subject.QuotationsAlphabetActivity;
import com.nortazo.tamarind.ui.quotations.activity.subject.QuotationsSubjectActivity;
import com.nortazo.tamarind.ui.quotations.activity.subject.QuotationsSubjectDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(AppTestRunner.class)
public class QuotationsTest {

    /**
     * Used as the parent_id of subject s1, both in the category collection and in q1's
     * supplementCategories.
     */
    static final String SUBJECTS = "845c5c6e926a2623c3465004ec979906";

    /**
     * q1's embedded author has a non-empty description, and its statistic holds favorite_count 2.
     * The other tests build their variants from this string with replace, so those exact
     * substrings must stay as they are.
     */
    public static final String SEED = "{\"firestore\": {"
            + " \"quotations_alphabet\": {\"C\": {\"id\": \"C\", \"name\": \"C\"}},"
            + " \"category\": {\"s1\": {\"id\": \"s1\", \"name\": \"Cuộc đời\", \"parent_id\": \"" + SUBJECTS + "\","
            + "   \"parentName\": \"Chủ đề\", \"type\": \"subject\", \"alphabet\": \"C\", \"weight\": 1}},"
            + " \"author\": {\"a1\": {\"id\": \"a1\", \"name\": \"Nguyễn Du\", \"description\": \"Nhà thơ lớn\", \"keywords\": [\"nguyen du\"]},"
            + "  \"a2\": {\"id\": \"a2\", \"name\": \"Khuyết danh\", \"keywords\": [\"khuyet danh\"]}},"
            + " \"book\": {\"b1\": {\"id\": \"b1\", \"name\": \"Truyện Kiều\", \"time\": 1, \"author\": {\"id\": \"a1\", \"name\": \"Nguyễn Du\"},"
            + "   \"statistic\": {\"favorite_count\": 1}}},"
            + " \"quotations\": {\"q1\": {\"id\": \"q1\", \"name\": \"Trăm năm\", \"description\": \"Trăm năm trong cõi người ta\","
            + "   \"book_type\": \"quotations\", \"time\": 5, \"all_category_ids\": [\"s1\"],"
            + "   \"author\": {\"id\": \"a1\", \"name\": \"Nguyễn Du\", \"description\": \"Nhà thơ lớn\"},"
            + "   \"supplementCategories\": [{\"id\": \"s1\", \"name\": \"Cuộc đời\", \"parent_id\": \"" + SUBJECTS + "\", \"type\": \"subject\"}],"
            + "   \"statistic\": {\"favorite_count\": 2}}}}}";

    /**
     * Quotations home from the All tab: the carousel and the chart show the quotation; subjects A to Z, the
     * letter, the subject and its quotation lead to the quotation, which is copied, shared as
     * text, made a favourite (stored, starred) and whose author opens; its subject is kept as a
     * favourite subject.
     */
    @Test
    public void browsesBySubjectAndActsOnAQuotation() throws Exception {
        TestApp.seed(SEED);
        MainActivity main = TestApp.start();
        signIn();
        // The home screen is the top-level fragment tagged "1", and its All page is the child
        // fragment tagged "f0".
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("1");
        View all = home.getChildFragmentManager().findFragmentByTag("f0").getView();
        all.findViewById(R.id.layoutNavDanhNgon).performClick();
        // next waits for the recorded start, checks the target class and builds the activity,
        // because Robolectric records startActivity calls instead of running them.
        QuotationsSlideShowActivity slides = next(main, QuotationsSlideShowActivity.class);
        assertTrue(await(() -> texts(slides.findViewById(R.id.highlightContainer)).contains("Trăm năm trong cõi người ta")));

        // The chart and the subject list are both opened from the slide show, which stays usable
        // after the chart has been built.
        slides.findViewById(R.id.layoutNavBxh).performClick();
        QuotationChartActivity chart = next(slides, QuotationChartActivity.class);
        assertTrue(await(() -> has(chart.findViewById(R.id.recyclerView), "Trăm năm trong cõi người ta")));

        slides.findViewById(R.id.layoutNavChuDe).performClick();
        QuotationsAlphabetActivity letters = next(slides, QuotationsAlphabetActivity.class);
        // click waits until a bound row shows "C", then taps that row's layoutName view.
        click(letters.findViewById(android.R.id.content), R.id.dataRecyclerView, R.id.layoutName, "C");
        QuotationsSubjectActivity subjects = next(letters, QuotationsSubjectActivity.class);
        click(subjects.findViewById(android.R.id.content), R.id.dataRecyclerView, R.id.layoutCatName, "Cuộc đời");
        QuotationsSubjectDetailActivity list = next(subjects, QuotationsSubjectDetailActivity.class);
        click(list.findViewById(android.R.id.content), R.id.recyclerView, R.id.layoutQuotations, "Trăm năm trong cõi người ta");
        QuotationsDetailActivity detail = next(list, QuotationsDetailActivity.class);
        assertTrue(await(() -> texts(detail.findViewById(R.id.layoutContent)).contains("Nguyễn Du")));
        // Merely opening the quotation stores its subject s1 as a favourite subject.
        assertTrue(await(() -> new FavouriteSubjectRepository(detail).isExists("s1")));

        // A long press opens a popup menu, and choose then fires the copy item through the popup's
        // listener.
        detail.findViewById(R.id.layoutContent).performLongClick();
        choose(R.id.btnCopy);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the quotation, a blank line, then "- " followed by the author's name.
        assertEquals("Trăm năm trong cõi người ta\n\n- Nguyễn Du", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        detail.findViewById(R.id.btnChiaSe).performClick();
        // Picking the text item starts a chooser, and the share intent itself sits in the
        // chooser's EXTRA_INTENT.
        choose(R.id.btnCopyText);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Trăm năm trong cõi người ta"));

        View favourite = detail.findViewById(R.id.btnFavourite);
        // The click waits until the button is clickable, since a click on an unclickable view does
        // nothing.
        assertTrue(await(favourite::isClickable));
        favourite.performClick();
        assertTrue(await(() -> read(detail, "firestore.json").contains("user_favourite_quotations")));
        // The seeded favorite_count of 2 plus this favourite gives the shown "3".
        assertTrue(await(() -> "3".equals(((android.widget.TextView) detail.findViewById(R.id.txtFavourite)).getText().toString())));

        detail.findViewById(R.id.txtAuthor).performClick();
        AuthorDetailActivity author = next(detail, AuthorDetailActivity.class);
        assertEquals("Nguyễn Du", ((android.widget.TextView) author.findViewById(R.id.txtTitle)).getText().toString());
    }

    /**
     * Signed out, the heart asks for sign-in and stores nothing; an author with no bio leads to
     * the author's quotations instead of the author screen.
     */
    @Test
    public void favouriteNeedsSignInAndAnAuthorWithoutBioListsQuotations() throws Exception {
        // Only the quotation's embedded author has that description followed by a brace; author
        // a1's entry is followed by a comma. So only the embedded author's description becomes
        // empty.
        TestApp.seed(SEED.replace("\"description\": \"Nhà thơ lớn\"}", "\"description\": \"\"}"));
        MainActivity main = TestApp.start();
        // The same quotation is built from SEED with Gson, its author's description is emptied,
        // and it is saved as LAST_BOOK_NAVIGATE for the detail screen opened below.
        Quotations quotation = new Gson().fromJson(new JsonParser().parse(SEED).getAsJsonObject().getAsJsonObject("firestore")
                .getAsJsonObject("quotations").get("q1"), Quotations.class);
        quotation.getAuthor().setDescription("");
        new StateRepository(main).save(new RealmState("LAST_BOOK_NAVIGATE", new Gson().toJson(quotation)));
        Intent open = new Intent(main, QuotationsDetailActivity.class).putExtra("quotationsId", "q1");
        QuotationsDetailActivity detail = Robolectric.buildActivity(QuotationsDetailActivity.class, open).setup().get();
        // No signIn is done here, so the heart must lead to sign-in.
        TestApp.idle();

        detail.findViewById(R.id.btnFavourite).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // After the refused favourite, nothing under user_favourite_quotations reaches the
        // Firestore file.
        assertFalse(read(detail, "firestore.json").contains("user_favourite_quotations"));

        detail.findViewById(R.id.txtAuthor).performClick();
        // With an empty author description, the author tap opens the list screen of that author's
        // quotations instead of AuthorDetailActivity.
        QuotationsSubjectDetailActivity list = next(detail, QuotationsSubjectDetailActivity.class);
        assertTrue(await(() -> has(list.findViewById(R.id.recyclerView), "Trăm năm trong cõi người ta")));
    }

    /** Signed in, the heart on a quotation without statistic counts its first star. */
    @Test
    public void favouriteOfAQuotationWithoutStatisticCountsAStar() throws Exception {
        // This text occurs only in q1, since b1's statistic has count 1 and a different prefix;
        // the result is a quotation with no statistic object at all.
        String seed = SEED.replace(",   \"statistic\": {\"favorite_count\": 2}", "");
        TestApp.seed(seed);
        MainActivity main = TestApp.start();
        signIn();
        // The raw q1 JSON from the changed seed is saved, so the cached quotation also lacks the
        // statistic.
        new StateRepository(main).save(new RealmState("LAST_BOOK_NAVIGATE", new JsonParser().parse(seed).getAsJsonObject()
                .getAsJsonObject("firestore").getAsJsonObject("quotations").get("q1").toString()));
        Intent open = new Intent(main, QuotationsDetailActivity.class).putExtra("quotationsId", "q1");
        QuotationsDetailActivity detail = Robolectric.buildActivity(QuotationsDetailActivity.class, open).setup().get();
        View favourite = detail.findViewById(R.id.btnFavourite);
        assertTrue(await(favourite::isClickable));
        favourite.performClick();
        // A missing statistic counts as zero, so one favourite shows "1".
        assertTrue(await(() -> "1".equals(((android.widget.TextView) detail.findViewById(R.id.txtFavourite)).getText().toString())));
    }

    /** Taps the row of the list whose texts include the text. */
    public static void click(View root, int listId, int rowId, String text) {
        RecyclerView list = root.findViewById(listId);
        // The text doubles as the failure message, so a missing row names what was looked for.
        assertTrue(text, await(() -> has(list, text)));
        // Only attached children are searched, and the first row containing the text is tapped. If
        // the row is gone by now, nothing is tapped and the method returns quietly.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (has(row, text)) {
                row.findViewById(rowId).performClick();
                return;
            }
        }
    }

    public static boolean has(View view, String text) {
        // Matches on substrings, so a row matches if any text read from the view contains the
        // given text.
        return texts(view).stream().anyMatch(t -> t.contains(text));
    }

    public static void choose(int itemId) {
        // Uses the most recently shown popup; if no popup was shown, this is null and the next
        // line throws.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        // The item is fired by calling the popup's listener directly, not by clicking a menu view.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    /** Starts, as Android would, the activity that the last tap asked for (taps start it from a thread). */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // A one-element array holds the intent, because the lambda may only capture effectively
        // final locals but must store what it found.
        Intent[] started = new Intent[1];
        assertTrue(type.getSimpleName(), await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null));
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // setup() runs the new activity through creation, start and resume, as a real launch
        // would.
        T activity = Robolectric.buildActivity(type, started[0]).setup().get();
        assertNotNull(activity);
        // Runs the tasks already posted to the main looper, so the new screen's first UI work is
        // done before the caller inspects it.
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
