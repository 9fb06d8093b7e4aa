/*
 * Tests the author screens: finding an author on the Authors page of the Search tab, and the
 * detail screen's bio, books and quotations pages. It also covers the copy, translate and share
 * actions, the fallback to a book list when there is no bio, the author directory, and the name
 * dialog after rotation. Data comes from QuotationsTest.SEED, with the bio removed in one test.
 * Helpers shared with QuotationsTest perform the taps and list checks and launch the activity a
 * tap asked for. openAuthor chains findAuthor with next, so the detail screen is reached through a
 * real search in every test except the directory test.
 */
package com.nortazo.tamarind.author;

import static com.nortazo.tamarind.quotations.QuotationsTest.choose;
import static com.nortazo.tamarind.quotations.QuotationsTest.has;
import static com.nortazo.tamarind.quotations.QuotationsTest.next;
import static com.nortazo.tamarind.TestApp.await;
import static com.nortazo.tamarind.search.SearchTest.openSearch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.BookRelatedActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.quotations.QuotationsTest;
import com.nortazo.tamarind.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.tamarind.ui.activity.authordetail.AuthorNameDialog;
import com.nortazo.tamarind.ui.activity.authorpage.AuthorPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class AuthorTest {

    /**
     * An author found on the Search tab opens with name, bio, books and quotations; the bio is
     * copied, its translation finds no translator here, and the share carries the author's link.
     */
    @Test
    public void opensAnAuthorFromSearch() throws Exception {
        TestApp.seed(QuotationsTest.SEED);
        MainActivity main = TestApp.start();
        // The query has no diacritics yet must find "Nguyễn Du", so the search has to match
        // unaccented input.
        AuthorDetailActivity author = openAuthor(main, "nguyen du", "Nguyễn Du");
        assertEquals("Nguyễn Du", ((TextView) author.findViewById(R.id.txtTitle)).getText().toString());
        // The expected date-of-birth text is the no-date placeholder string, not a date.
        assertEquals(author.getString(R.string.title_no_dob), ((TextView) author.findViewById(R.id.txtDob)).getText().toString());

        // Page 0 of the pager is the bio page, and it is found by the tag ViewPager2 gives its
        // fragments.
        TextView bio = tab(author, 0).findViewById(R.id.txtContent);
        assertEquals("Nhà thơ lớn", bio.getText().toString());
        // The long click opens the text action menu and choose taps the copy button in it. A fresh
        // long click comes before the translate action.
        bio.performLongClick();
        TestApp.idle();
        choose(R.id.btnCopy);
        ClipboardManager clipboard = (ClipboardManager) author.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Nhà thơ lớn", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        bio.performLongClick();
        TestApp.idle();
        choose(R.id.btnTranslate);
        TestApp.idle();
        // No activity here resolves the translate request, so the app falls back to the not-found
        // toast.
        assertEquals(author.getString(R.string.title_translate_not_found_app), ShadowToast.getTextOfLatestToast());

        // Pager positions 1 and 2 hold the books and the quotations. Setting the position without
        // smooth scrolling switches at once, but each list loads later, hence the bounded waits.
        ViewPager2 pager = author.findViewById(R.id.fragmentContainer);
        pager.setCurrentItem(1, false);
        TestApp.idle();
        assertTrue(await(() -> has(tab(author, 1).findViewById(R.id.recyclerView), "Truyện Kiều")));
        pager.setCurrentItem(2, false);
        TestApp.idle();
        assertTrue(await(() -> has(tab(author, 2).findViewById(R.id.recyclerView), "Trăm năm trong cõi người ta")));

        // The share sheet carries the link to the author's page.
        author.findViewById(R.id.layoutShare).performClick();
        // Sharing first shows a waiting dialog while the link is built. Once the dialog has
        // closed, the chooser has been started.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(await(() -> !waiting.isShowing()));
        // The started activity is the chooser, and its EXTRA_INTENT carries the send intent. The
        // link sits on the last line of that text, and its "link" query parameter must equal
        // dynamic_links_uri plus /authors/a1.
        String text = shadowOf(author).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(author.getString(R.string.dynamic_links_uri) + "/authors/a1",
                Uri.parse(text.substring(text.lastIndexOf('\n') + 1)).getQueryParameter("link"));
    }

    /** An author with no bio opens the list of the author's books instead. */
    @Test
    public void anAuthorWithoutBioOpensTheBookList() throws Exception {
        // Removes the description field from this author's record by plain string replacement. The
        // target text must match the seed exactly, or the bio stays and the tap opens the detail
        // screen instead.
        TestApp.seed(QuotationsTest.SEED.replace("\"name\": \"Nguyễn Du\", \"description\": \"Nhà thơ lớn\", \"keywords\"",
                "\"name\": \"Nguyễn Du\", \"keywords\""));
        MainActivity main = TestApp.start();
        // This time the query is typed with diacritics. Without a bio, the tap must start
        // BookRelatedActivity.
        findAuthor(main, "Nguyễn Du", "Nguyễn Du");
        BookRelatedActivity books = next(main, BookRelatedActivity.class);
        // relatedId is a JSON array of author ids, here holding only a1.
        assertEquals("[\"a1\"]", books.getIntent().getStringExtra("relatedId"));
    }

    /** The author directory, which nothing in the app starts, lists the authors with a bio. */
    @Test
    public void authorPageListsAuthorsWithBio() throws Exception {
        TestApp.seed(QuotationsTest.SEED);
        MainActivity main = TestApp.start();
        // Built with an explicit intent because no screen in the app starts the directory.
        AuthorPageActivity page = Robolectric.buildActivity(AuthorPageActivity.class, new Intent(main, AuthorPageActivity.class)).setup().get();
        View content = page.findViewById(android.R.id.content);
        // Taps the row showing "Nguyễn Du". "Khuyết danh" must not appear anywhere in the
        // directory's content.
        QuotationsTest.click(content, R.id.recyclerView, R.id.txtName, "Nguyễn Du");
        assertFalse(has(content, "Khuyết danh"));
        AuthorDetailActivity author = next(page, AuthorDetailActivity.class);
        assertEquals("Nguyễn Du", ((TextView) author.findViewById(R.id.txtTitle)).getText().toString());
    }

    /** The full-name dialog, rebuilt by the system after a rotation, still shows the name. */
    @Test
    public void authorNameDialogRecreatedByRotationShowsTheName() throws Exception {
        TestApp.seed(QuotationsTest.SEED);
        MainActivity main = TestApp.start();
        // A separate controller is built from the found author's intent so that recreate can be
        // called on it.
        ActivityController<AuthorDetailActivity> host = Robolectric.buildActivity(AuthorDetailActivity.class,
                openAuthor(main, "nguyen du", "Nguyễn Du").getIntent()).setup();
        Author author = new Author();
        author.setName("Nguyễn Du");
        // The tag "bookNameDialog" is the same one looked up after recreate.
        new AuthorNameDialog(host.get(), author).show(host.get().getSupportFragmentManager(), "bookNameDialog");
        TestApp.idle();
        // recreate destroys and rebuilds the activity, so the dialog found afterwards is a
        // restored instance, not the one built here with the Author object.
        host.recreate();
        TestApp.idle();
        View dialog = host.get().getSupportFragmentManager().findFragmentByTag("bookNameDialog").getView();
        assertEquals("Nguyễn Du", ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
    }

    /**
     * Fails unless the tap on the author started AuthorDetailActivity, which it then builds and
     * returns.
     */
    static AuthorDetailActivity openAuthor(MainActivity main, String query, String name) {
        findAuthor(main, query, name);
        return next(main, AuthorDetailActivity.class);
    }

    /** Searches the Authors tab of the Search tab and taps the author's name. */
    private static void findAuthor(MainActivity main, String query, String name) {
        // Pager position 1 of the Search tab is the Authors page, tagged "f1" in the search
        // fragment's child fragment manager.
        Fragment search = openSearch(main);
        ((ViewPager2) search.getView().findViewById(R.id.fragmentContainer)).setCurrentItem(1, false);
        TestApp.idle();
        ((SearchView) search.getView().findViewById(R.id.searchView)).setQuery(query, true);
        View page = search.getChildFragmentManager().findFragmentByTag("f1").getView();
        assertTrue(await(() -> page.findViewById(R.id.layoutSearchResult).getVisibility() == View.VISIBLE));
        // Taps the row whose layoutAuthorName holds the given name.
        QuotationsTest.click(page, R.id.recyclerView, R.id.layoutAuthorName, name);
    }

    /**
     * ViewPager2 tags its page fragments "f" plus the position, for example "f2" for the
     * quotations page.
     */
    private static View tab(AuthorDetailActivity author, int position) {
        return author.getSupportFragmentManager().findFragmentByTag("f" + position).getView();
    }
}
