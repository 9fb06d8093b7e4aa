/*
 * Tests user collections through the screens. A signed-out user is redirected to sign-in. A
 * collection is created, filled, shown publicly and deleted. A public collection is opened,
 * favourited and its favourite count raised. Covers come only from kept books, and books the store
 * no longer holds are skipped. The name and rename dialogs survive being rebuilt and saves that
 * return late. The helpers read Firestore collections as immediate query results inside await
 * conditions. Others open the public list screen at pager fragment f0, or select favourite sub-tab
 * 3 (my collections) or 4 (favourite collections). NewProcess.reset runs before every test.
 */
package com.nortazo.tamarind.favourite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.notification.Stores;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.favourite.CollectionNameDialog;
import com.nortazo.tamarind.ui.favourite.FavouriteParentFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class CollectionsTest {

    /**
     * The key of the cached public-collections page. The create test expects saving a collection
     * to delete it.
     */
    static final String CACHE = "LAST_DATA_RELATED_RECENT_USER_COLLECTION";

    @Before
    public void newProcess() throws Exception {
        NewProcess.reset();
    }

    /**
     * Polls until the shadow reports a started activity. The one-element array lets the lambda
     * hand back the intent, and since each call to getNextStartedActivity takes the intent off the
     * queue, each started activity is returned once.
     */
    static Intent nextStarted(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        FavouritesTest.await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    static List<DocumentSnapshot> collections() {
        // Reads every document of user_collection as the query's immediate result. Callers poll it
        // inside await conditions.
        return FirebaseFirestore.getInstance().collection("user_collection").get().getResult().getDocuments();
    }

    /**
     * Builds a fresh public-collections screen from the given intent and waits until its first
     * page shows rows or its no-data text. The create test calls it twice with one intent to see
     * the list before and after.
     */
    static RecyclerView publicList(Intent open) throws InterruptedException {
        FragmentActivity screen = Robolectric.buildActivity(
                com.nortazo.tamarind.UserCollectionActivity.class, open).setup().get();
        TestApp.idle();
        // "f0" is the tag ViewPager2's FragmentStateAdapter gives the fragment for item id 0.
        View page = screen.getSupportFragmentManager().findFragmentByTag("f0").getView();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        View noData = page.findViewById(R.id.txtNoData);
        FavouritesTest.await(() -> list.getChildCount() > 0 || noData.getVisibility() == View.VISIBLE);
        return list;
    }

    /** Opens the public collections from the home screen, then the first one listed. */
    static Activity openFirstPublicCollection(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.layoutNavTuyenTap).performClick();
        RecyclerView shown = publicList(nextStarted(main));
        shown.getChildAt(0).findViewById(R.id.layoutBook).performClick();
        // The viewer intent is taken from the list screen's activity, which started it, not from
        // main.
        return Robolectric.buildActivity(com.nortazo.tamarind.UserCollectionViewerActivity.class,
                nextStarted((Activity) shown.getContext())).setup().get();
    }

    static View myCollections(MainActivity main) {
        FavouritesTest.openFavouriteTab(main);
        // Tab index 3 is my collections; the returned view is that page's fragment, tagged "f3".
        View parent = FavouriteParentFragment.getInstance().getView();
        ((TabLayout) parent.findViewById(R.id.tabLayout)).getTabAt(3).select();
        TestApp.idle();
        return FavouriteParentFragment.getInstance().getChildFragmentManager().findFragmentByTag("f3").getView();
    }

    @Test
    public void signedOutUserIsSentToSignInInsteadOfCreating() throws Exception {
        MainActivity main = TestApp.start();
        myCollections(main).findViewById(R.id.layoutAddCollection).performClick();
        TestApp.idle();
        // A signed-out tap on add must start the login screen and must not leave a name dialog
        // behind.
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("collectionNameDialog"));
    }

    @Test
    public void collectionIsCreatedFilledShownPubliclyAndDeleted() throws Exception {
        String uid = Stores.signIn("reader@example.com", "Reader");
        // Two favourites are seeded for the reader, so the detail screen offers two books to
        // choose from.
        TestApp.seed("{\"firestore\": {" + FavouritesTest.BOOKS + ", \"user_favourite\": {"
                + FavouritesTest.favourite("f1", uid, "b1", "epub", "en", "UNREAD", 1) + ","
                + FavouritesTest.favourite("f2", uid, "b2", "audio", "vi", "READING", 2) + "}}}");
        MainActivity main = TestApp.start();

        // Public collections from the home tile: none yet (and the empty page is cached).
        main.findViewById(R.id.layoutNavTuyenTap).performClick();
        // The same intent is kept so the public list can be rebuilt later.
        Intent openPublic = nextStarted(main);
        assertEquals(0, publicList(openPublic).getChildCount());
        StateRepository state = new StateRepository(RuntimeEnvironment.getApplication());
        // This cache entry is written on purpose, so that its removal after the save can be
        // awaited below.
        state.save(new RealmState(CACHE, "[]"));

        // My collections tab: create one, public, holding the first favourite shown.
        View mine = myCollections(main);
        mine.findViewById(R.id.layoutAddCollection).performClick();
        TestApp.idle();
        View nameDialog = main.getSupportFragmentManager().findFragmentByTag("collectionNameDialog").getView();
        // The suggested name is built from the reader's display name, "Reader" giving "Reader's
        // collection".
        assertEquals("Reader's collection", ((TextView) ((com.google.android.material.textfield.TextInputLayout)
                nameDialog.findViewById(R.id.editDetail)).getEditText()).getText().toString());
        ((Switch) nameDialog.findViewById(R.id.btnPublicMode)).setChecked(true);
        nameDialog.findViewById(R.id.layoutCreate).performClick();

        Activity detail = Robolectric.buildActivity(com.nortazo.tamarind.UserCollectionDetailActivity.class,
                nextStarted(main)).setup().get();
        RecyclerView books = detail.findViewById(R.id.recyclerView);
        FavouritesTest.await(() -> books.getChildCount() == 2);
        // Adding stays disabled while no book is selected.
        assertFalse(detail.findViewById(R.id.layoutAddCollectionBook).isEnabled());
        books.getChildAt(0).findViewById(R.id.layoutBook).performClick();
        TestApp.idle();
        // Selecting one book shows the count against the maximum: "1/" followed by
        // Const.MAX_COLLECTION_SIZE.
        assertEquals("1/" + com.nortazo.tamarind.Const.MAX_COLLECTION_SIZE,
                ((TextView) detail.findViewById(R.id.txtSelectedCount)).getText().toString());
        detail.findViewById(R.id.layoutAddCollectionBook).performClick();
        // Waits for both effects of the save: one stored collection and the cached public page
        // deleted.
        FavouritesTest.await(() -> collections().size() == 1 && !state.isExists(CACHE));

        Map<String, Object> stored = collections().get(0).getData();
        assertEquals("Reader's collection", stored.get("name"));
        assertEquals("public_mode", stored.get("publicAccess"));
        assertEquals(1, ((List<?>) stored.get("collectionBooks")).size());
        assertFalse(state.isExists(CACHE));

        // Shown publicly.
        RecyclerView shown = publicList(openPublic);
        // The rebuilt public list now shows the new collection first.
        assertEquals("Reader's collection", ((TextView) shown.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());

        // Delete it from its edit screen, reached from My collections.
        RecyclerView myList = mine.findViewById(R.id.recyclerView);
        // My collections lists the new collection once; tapping it opens its detail screen for
        // editing.
        FavouritesTest.await(() -> myList.getChildCount() == 1);
        myList.getChildAt(0).findViewById(R.id.layoutBook).performClick();
        Activity edit = Robolectric.buildActivity(com.nortazo.tamarind.UserCollectionDetailActivity.class,
                nextStarted(main)).setup().get();
        // The settings entry becomes visible once the screen has loaded the collection for its
        // owner.
        FavouritesTest.await(() -> edit.findViewById(R.id.layoutSetting).getVisibility() == View.VISIBLE);
        edit.findViewById(R.id.layoutSetting).performClick();
        TestApp.idle();
        View editDialog = ((FragmentActivity) edit).getSupportFragmentManager().findFragmentByTag("collectionNameEditDialog").getView();
        // Deletion takes effect only after the confirmation alert's positive button is pressed on
        // the next line.
        editDialog.findViewById(R.id.layoutDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FavouritesTest.await(() -> collections().isEmpty());
        assertTrue(collections().isEmpty());
    }

    @Test
    public void publicCollectionIsOpenedFavouritedAndStarred() throws Exception {
        Stores.signIn("reader@example.com", "Reader");
        // The seed gives another user's public collection one book and a favourite count of 4.
        TestApp.seed("{\"firestore\": {" + FavouritesTest.BOOKS + ", \"user_collection\": {\"c1\": {\"id\": \"c1\","
                + " \"name\": \"Sea stories\", \"publicAccess\": \"public_mode\", \"user\": {\"id\": \"olga\", \"name\": \"Olga\"},"
                + " \"collectionBooks\": [{\"id\": \"b1\", \"time\": 1}], \"covers\": [], \"statistic\": {\"id\": \"c1\", \"favorite_count\": 4},"
                + " \"time\": 5}}}}");
        MainActivity main = TestApp.start();
        Activity viewer = openFirstPublicCollection(main);
        RecyclerView books = viewer.findViewById(R.id.recyclerView);
        View favourite = viewer.findViewById(R.id.btnFavourite);
        // The favourite button must be clickable as well, so the click is not made before the
        // screen is ready.
        FavouritesTest.await(() -> books.getChildCount() == 1 && favourite.isClickable());
        assertEquals("Sea stories", ((TextView) viewer.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Ebook One", ((TextView) books.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());

        favourite.performClick();
        FavouritesTest.await(() -> favourites().size() == 1);
        // The favourite is stored in user_favourite_collection, pointing at c1 by collectionId.
        assertEquals("c1", favourites().get(0).getData().get("collectionId"));
        // Favouriting raises the stored count from the seeded 4 to 5.
        assertEquals(5L, FavouritesTest.path(collections().get(0).getData(), "statistic", "favorite_count"));

        // The favourite collections tab lists it.
        FavouritesTest.openFavouriteTab(main);
        ((TabLayout) FavouriteParentFragment.getInstance().getView().findViewById(R.id.tabLayout)).getTabAt(4).select();
        // Tab 4 is the favourite collections page, tagged "f4".
        TestApp.idle();
        RecyclerView favouriteList = FavouriteParentFragment.getInstance().getChildFragmentManager()
                .findFragmentByTag("f4").getView().findViewById(R.id.recyclerView);
        FavouritesTest.await(() -> favouriteList.getChildCount() == 1);
        assertEquals("Sea stories", ((TextView) favouriteList.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void aBookDeselectedBeforeSavingLeavesNoCover() throws Exception {
        String uid = Stores.signIn("reader@example.com", "Reader");
        TestApp.seed("{\"firestore\": {" + FavouritesTest.BOOKS + ", \"user_favourite\": {"
                + FavouritesTest.favourite("f1", uid, "b1", "epub", "en", "UNREAD", 1) + ","
                + FavouritesTest.favourite("f2", uid, "b2", "audio", "vi", "READING", 2) + "}}}");
        MainActivity main = TestApp.start();
        // The detail screen gets an unsaved collection as a JSON extra, with no books and no
        // covers.
        Activity detail = Robolectric.buildActivity(com.nortazo.tamarind.UserCollectionDetailActivity.class,
                new Intent(main, com.nortazo.tamarind.UserCollectionDetailActivity.class).putExtra("collection",
                        "{\"id\": \"c9\", \"name\": \"Mine\", \"collectionBooks\": [], \"covers\": []}")).setup().get();
        RecyclerView books = detail.findViewById(R.id.recyclerView);
        FavouritesTest.await(() -> books.getChildCount() == 2);
        // The first row is tapped twice, selecting and then deselecting it, and the second row
        // once. Only the second book is kept.
        books.getChildAt(0).findViewById(R.id.layoutBook).performClick();
        books.getChildAt(0).findViewById(R.id.layoutBook).performClick();
        books.getChildAt(1).findViewById(R.id.layoutBook).performClick();
        TestApp.idle();
        detail.findViewById(R.id.layoutAddCollectionBook).performClick();
        FavouritesTest.await(() -> collections().size() == 1);

        Map<String, Object> stored = collections().get(0).getData();
        Object kept = ((Map<?, ?>) ((List<?>) stored.get("collectionBooks")).get(0)).get("id");
        assertEquals(List.of("file:///" + kept + ".png"), stored.get("covers"));
    }

    @Test
    public void collectionWithABookNoLongerServedShowsTheOthers() throws Exception {
        Stores.signIn("reader@example.com", "Reader");
        TestApp.seed("{\"firestore\": {" + FavouritesTest.BOOKS + ", \"user_collection\": {\"c1\": {\"id\": \"c1\","
                + " \"name\": \"Sea stories\", \"publicAccess\": \"public_mode\", \"user\": {\"id\": \"olga\", \"name\": \"Olga\"},"
                + " \"collectionBooks\": [{\"id\": \"gone\", \"time\": 1}, {\"id\": \"b1\", \"time\": 2}], \"covers\": [], \"time\": 5}}}}");
        MainActivity main = TestApp.start();
        Activity viewer = openFirstPublicCollection(main);
        RecyclerView books = viewer.findViewById(R.id.recyclerView);
        FavouritesTest.await(() -> books.getChildCount() == 1);
        assertEquals(1, books.getChildCount());
        assertEquals("Ebook One", ((TextView) books.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
    }

    static List<DocumentSnapshot> favourites() {
        // Reads every document of user_favourite_collection, the store written when a collection
        // is favourited.
        return FirebaseFirestore.getInstance().collection("user_favourite_collection").get().getResult().getDocuments();
    }

    /** The name dialog rebuilt by the system, as on rotation, still opens the new collection. */
    @Test
    public void nameDialogRecreatedByRotationStillCreates() throws Exception {
        Stores.signIn("reader@example.com", "Reader");
        // The factory builds a name dialog, and TestApp.recreated returns it after a rebuild under
        // the given tag. Create must still start the detail screen from the rebuilt dialog's
        // activity.
        DialogFragment rebuilt = TestApp.recreated(CollectionNameDialog::new, "collectionNameDialog");
        rebuilt.getView().findViewById(R.id.layoutCreate).performClick();
        assertEquals(com.nortazo.tamarind.UserCollectionDetailActivity.class.getName(),
                nextStarted(rebuilt.requireActivity()).getComponent().getClassName());
    }

    /** The signed-in reader's collection "Sea stories", not stored yet. */
    static UserCollection seaStories() {
        // Signs the reader in as a side effect. The collection is not stored, so a rename's save
        // is what creates its document.
        Stores.signIn("reader@example.com", "Reader");
        UserCollection collection = new UserCollection();
        collection.setId("c1");
        collection.setName("Sea stories");
        return collection;
    }

    /** The rename dialog rebuilt by the system, as on rotation, still edits its collection. */
    @Test
    public void renameDialogRecreatedByRotationStillRenames() throws Exception {
        UserCollection collection = seaStories();
        // The factory receives the host activity, so the rebuilt dialog can be handed the
        // collection again. Its name field must show "Sea stories".
        View dialog = TestApp.recreated(host -> new CollectionNameDialog(host, collection), "collectionNameEditDialog").getView();
        android.widget.EditText name = ((com.google.android.material.textfield.TextInputLayout) dialog.findViewById(R.id.editDetail)).getEditText();
        assertEquals("Sea stories", name.getText().toString());
        name.setText("Sea tales");
        dialog.findViewById(R.id.layoutUpdate).performClick();
        // Waits for the first stored document, then checks it carries the new name.
        FavouritesTest.await(() -> !collections().isEmpty());
        assertEquals("Sea tales", collections().get(0).getData().get("name"));
    }

    /** An update whose save returns after the user has left the app (its state saved) still closes the dialog. */
    @Test
    public void updateSavedAfterLeavingTheAppClosesTheDialog() throws Exception {
        UserCollection collection = seaStories();
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        new CollectionNameDialog(host.get(), collection).show(host.get().getSupportFragmentManager(), "collectionNameEditDialog");
        TestApp.idle();
        View dialog = host.get().getSupportFragmentManager().findFragmentByTag("collectionNameEditDialog").getView();
        ((com.google.android.material.textfield.TextInputLayout) dialog.findViewById(R.id.editDetail)).getEditText().setText("Sea tales");
        // The app is left first, so the save surely returns after the state is saved.
        host.pause().stop();
        // The update is clicked only after the host has been stopped.
        dialog.findViewById(R.id.layoutUpdate).performClick();
        // The dialog must be removed even though the save completes after the host's state was
        // saved.
        FavouritesTest.await(() -> host.get().getSupportFragmentManager().findFragmentByTag("collectionNameEditDialog") == null);
        assertNull(host.get().getSupportFragmentManager().findFragmentByTag("collectionNameEditDialog"));
        assertEquals("Sea tales", collections().get(0).getData().get("name"));
    }
}
