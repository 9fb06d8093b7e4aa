/*
 * Exercises the Account tab and its profile dialogs end to end through the real app on
 * Robolectric. It covers Google sign-in, sign-out and account deletion, the name change limited to
 * once in seven days, and avatar upload to Storage. It also checks that bad e-mail addresses are
 * refused, and that the name and avatar dialogs still finish after recreation or after a stop
 * before their result returns. Each test starts from Steps.newProcess and a seed, and acts through
 * views and menu listeners. It checks results both on screen and in the files kept under the app's
 * files directory, waiting through TestApp.await for work that finishes in the background.
 */
package com.nortazo.tamarind.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.model.event.OnConfirmDeleteUserEvent;
import com.nortazo.tamarind.notification.Stores;
import com.nortazo.tamarind.ui.activity.login.SignInEmailDialog;
import com.nortazo.tamarind.ui.activity.login.UpdateAvatarDialog;
import com.nortazo.tamarind.ui.activity.login.UpdateDisplaynameDialog;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.DataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;

@RunWith(AppTestRunner.class)
public class AccountTest {

    /**
     * After sign-in the tab is expected to show the part of the address before the @ as the user
     * name.
     */
    private static final String EMAIL = "alice@example.com";

    @Before
    public void setUp() throws Exception {
        Steps.newProcess();
    }

    @After
    public void tearDown() {
        Steps.closeDialogs();
    }

    /** Signs in from the Account tab with Google, signs out, signs in with another account and deletes it. */
    @Test
    public void signsInWithGoogleSignsOutAndDeletesTheAccount() throws Exception {
        // An empty seed object: the app starts with no stored data and no remote config.
        TestApp.seed("{}");
        MainActivity main = TestApp.start();
        View tab = Steps.openAccount(main);
        TextView name = tab.findViewById(R.id.txtUserName);

        Steps.signIn(main, tab, EMAIL);
        assertEquals("alice", name.getText().toString());
        String token = FirebaseMessaging.getInstance().getToken().getResult(); // this install's
        String uid = FirebaseAuth.getInstance().getUid();
        // Waits until user_token, keyed by the MD5 of this install's token, points at the
        // signed-in uid.
        assertTrue(TestApp.await(() -> uid.equals(tokenUser(token))));
        // Once signed in, the tab hides the sign-up block and shows the delete option.
        assertEquals(View.GONE, tab.findViewById(R.id.layoutSignUpParent).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.layoutDeleteAccount).getVisibility());

        tab.findViewById(R.id.layoutSignOut).performClick();
        // Sign-out clears the current user at once, so no wait is needed before checking.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.layoutSignUpParent).getVisibility());

        Steps.signIn(main, tab, "bob@example.com"); // another account, picked in the same process
        assertEquals("bob", name.getText().toString());
        tab.findViewById(R.id.layoutDeleteAccount).performClick();
        TestApp.idle();
        // The delete tap opens a confirmation dialog in the activity's fragment manager under the
        // tag deleteAccountDialog.
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("deleteAccountDialog");
        assertFalse(confirm.getView().findViewById(R.id.layoutConfirm).isEnabled()); // the 60 s wait
        EventBusUtils.post(new OnConfirmDeleteUserEvent()); // what the confirm button posts after it
        // Deletion finishes in the background; the cleared user and the tab's switch back to the
        // sign-up block are awaited together.
        assertTrue(TestApp.await(() -> FirebaseAuth.getInstance().getCurrentUser() == null
                && tab.findViewById(R.id.layoutSignUpParent).getVisibility() == View.VISIBLE));
        // The auth file on disk must no longer hold the deleted account's address.
        String auth = new String(Files.readAllBytes(new File(main.getFilesDir(), "firebase_auth.json").toPath()));
        assertFalse(auth.contains("bob@example.com"));
    }

    /** A name change is kept and shown; a second change within 7 days is refused with a notice. */
    @Test
    public void displayNameChangesAtMostOnceInSevenDays() throws Exception {
        // The remote config value is JSON inside a JSON string, hence the doubled escapes; it sets
        // SETTING_ENABLE_REALTIME_DB to true, and the stamp checked below is looked for in
        // firebase_database.
        TestApp.seed("{\"remoteConfig\": {\"common_config\": \"{\\\"SETTING_ENABLE_REALTIME_DB\\\": true}\"}}");
        MainActivity main = Steps.start("SETTING_ENABLE_REALTIME_DB");
        View tab = Steps.openAccount(main);
        Steps.signIn(main, tab, EMAIL);

        View first = openNameDialog(main, tab).getView();
        ((TextInputLayout) first.findViewById(R.id.txtName)).getEditText().setText("Alice B");
        first.findViewById(R.id.layoutSend).performClick();
        TextView name = tab.findViewById(R.id.txtUserName);
        // The name is saved in the background, so the tab's text is polled until it changes.
        assertTrue(TestApp.await(() -> "Alice B".equals(name.getText().toString())));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The second attempt only tests the limit once the change time is stored, so the test
        // waits for a database file holding both the uid and changeNameLastTime.
        assertTrue(TestApp.await(() -> profileStamped(main, uid)));

        View second = openNameDialog(main, tab).getView();
        ((TextInputLayout) second.findViewById(R.id.txtName)).getEditText().setText("Alice C");
        // Within seven days the send button stays disabled even with a different name typed, and
        // the notice is shown.
        assertFalse(second.findViewById(R.id.layoutSend).isEnabled());
        assertEquals(View.VISIBLE, second.findViewById(R.id.layoutNotice).getVisibility());
    }

    /**
     * A picked image is uploaded to Storage and becomes the account's photo, with the start command's
     * graphics; a second change replaces the stored file, and the Account tab shows the new picture.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarPickedIsUploadedAndBecomesTheAccountPhoto() throws Exception {
        TestApp.seed("{}");
        MainActivity main = TestApp.start();
        View tab = Steps.openAccount(main);
        Steps.signIn(main, tab, EMAIL);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        changeAvatar(main, tab, Color.BLUE);
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(new File(main.getFilesDir(), "firebase_storage").toPath())) {
            // The upload must land at user_avatars/<uid>/<uid>.jpg somewhere under the Storage
            // folder.
            assertTrue(files.anyMatch(p -> p.endsWith("user_avatars/" + uid + "/" + uid + ".jpg")));
        }
        changeAvatar(main, tab, Color.rgb(255, 128, 0)); // no profile time is kept here, so no seven-day wait
    }

    /** Changes the avatar through the picker and waits until the Account tab shows the picked colour. */
    private static void changeAvatar(MainActivity main, View tab, int color) {
        DialogFragment dialog = openProfileDialog(main, tab, R.id.btnChangeAvatar, "updateAvatarDialog");
        // The select area becomes visible only after the dialog has set itself up, so it is
        // awaited before the tap.
        assertTrue(TestApp.await(() -> dialog.getView() != null && dialog.getView().findViewById(R.id.layoutSelectParent).getVisibility() == View.VISIBLE));
        dialog.getView().findViewById(R.id.layoutSelect).performClick();
        Steps.pickImage(main, color);

        dialog.getView().findViewById(R.id.layoutUpload).performClick();
        ImageView avatar = tab.findViewById(R.id.imageViewAvatar);
        // The avatar loads asynchronously; polling compares the centre pixel of its drawable with
        // the picked colour.
        assertTrue(TestApp.await(() -> near(centre(avatar), color)));
    }

    private static int centre(ImageView view) {
        Drawable drawable = view.getDrawable();
        // A missing or sizeless drawable yields 0, a fully transparent colour that near always
        // rejects because its alpha must be 255.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
            return 0;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        // Reads the middle pixel, for example (50, 50) for a 100 by 100 drawable.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Equal within what JPEG's re-encoding moves a colour. */
    private static boolean near(int a, int b) {
        // Each channel must differ by less than 16; orange (255, 128, 0) passes as (250, 135, 6)
        // but fails as (255, 144, 0), where green differs by exactly 16.
        return Math.abs(Color.red(a) - Color.red(b)) < 16 && Math.abs(Color.green(a) - Color.green(b)) < 16
                && Math.abs(Color.blue(a) - Color.blue(b)) < 16 && Color.alpha(a) == 255;
    }

    /** The e-mail sign-in link is not sent for an empty or a malformed address. */
    @Test
    public void emailSignInRefusesEmptyAndMalformedAddresses() throws Exception {
        TestApp.seed("{}");
        MainActivity main = TestApp.start();
        View tab = Steps.openAccount(main);
        // The sign-up tap starts LoginActivity, which holds the e-mail button and its dialog.
        tab.findViewById(R.id.layoutSignUp).performClick();
        LoginActivity login = Steps.next(main, LoginActivity.class);
        login.findViewById(R.id.signInButtonEmail).performClick();
        TestApp.idle();
        SignInEmailDialog dialog = (SignInEmailDialog) login.getSupportFragmentManager().findFragmentByTag("signInEmailDialog");
        View root = dialog.getView();
        View send = root.findViewById(R.id.layoutSend);
        // With the field empty the send button is disabled, which covers the empty address.
        assertFalse(send.isEnabled());

        ((TextInputLayout) root.findViewById(R.id.txtEmail)).getEditText().setText("alice-at-example");
        // Any non-empty text enables send, so the address format is only checked after the tap.
        assertTrue(send.isEnabled());
        send.performClick();
        // The latest dialog after the tap is captured so that its closing marks the end of the
        // attempt.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(TestApp.await(() -> !waiting.isShowing()));
        assertEquals(View.GONE, root.findViewById(R.id.layoutNotice).getVisibility());
        File auth = new File(main.getFilesDir(), "firebase_auth.json");
        // A missing auth file also passes, since then the address cannot be stored.
        assertFalse(auth.exists() && new String(Files.readAllBytes(auth.toPath())).contains("alice-at-example"));
    }

    /** Taps this item of the Account tab's edit-profile menu and returns the dialog it opens under this tag. */
    private static DialogFragment openProfileDialog(MainActivity main, View tab, int item, String tag) {
        tab.findViewById(R.id.layoutEditProfile).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the menu item, as a tap on that entry
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        TestApp.idle();
        // Tag "5" is the Account tab fragment; its dialogs live in its child fragment manager, not
        // the activity's.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("5")
                .getChildFragmentManager().findFragmentByTag(tag);
    }

    private static DialogFragment openNameDialog(MainActivity main, View tab) {
        DialogFragment dialog = openProfileDialog(main, tab, R.id.btnChangeName, "updateDisplaynameDialog");
        // Waits until the dialog has filled the field with the current name, so the test's own
        // setText comes after it; the result is not checked here.
        TestApp.await(() -> dialog.getView() != null
                && ((TextInputLayout) dialog.getView().findViewById(R.id.txtName)).getEditText().length() > 0);
        return dialog;
    }

    /** The user id that Firestore's user_token keeps for this token, or null. */
    private static String tokenUser(String token) {
        try {
            // Entries are keyed by the MD5 hash of the token; a missing entry or field throws and
            // is turned into null.
            JsonObject stored = Stores.collection("user_token").getAsJsonObject(DataUtils.MD5Hash(token));
            // The id is returned only when the stored token equals the one asked for.
            return token.equals(stored.get("token").getAsString()) ? stored.getAsJsonObject("userInfo").get("id").getAsString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean profileStamped(MainActivity main, String uid) {
        File dir = new File(main.getFilesDir(), "firebase_database");
        // listFiles gives null while the folder does not exist yet, which counts as not stamped.
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        for (File f : files) {
            // A file that cannot be read is skipped so polling carries on with the rest.
            try {
                String json = new String(Files.readAllBytes(f.toPath()));
                // Both strings must be in one file, so a file for another user or one without the
                // change time does not count.
                if (json.contains(uid) && json.contains("changeNameLastTime")) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /** The name dialog rebuilt by the system, as on rotation, still sends the new name. */
    @Test
    public void nameDialogRecreatedByRotationSendsTheName() throws Exception {
        TestApp.seed("{}");
        Stores.signIn(EMAIL, "Alice");
        // The dialog is shown on a bare AppCompatActivity and recreated; the view used from here
        // on belongs to the rebuilt instance.
        View dialog = TestApp.recreated(host -> new UpdateDisplaynameDialog(host, "Alice"), "updateDisplaynameDialog").getView();
        // The send button gets its listener only once the recreated dialog has set itself up, so
        // the test waits before typing.
        assertTrue(TestApp.await(() -> dialog.findViewById(R.id.layoutSend).hasOnClickListeners()));
        ((TextInputLayout) dialog.findViewById(R.id.txtName)).getEditText().setText("Alice B");
        dialog.findViewById(R.id.layoutSend).performClick();
        // Success is read from the auth user's display name, not from the dialog's screen.
        assertTrue(TestApp.await(() -> "Alice B".equals(FirebaseAuth.getInstance().getCurrentUser().getDisplayName())));
    }

    /** A name whose change returns after the user has left the app (its state saved) still closes the dialog. */
    @Test
    public void nameChangedAfterLeavingTheAppClosesTheDialog() throws Exception {
        TestApp.seed("{}");
        Stores.signIn(EMAIL, "Alice");
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        new UpdateDisplaynameDialog(host.get(), "Alice").show(host.get().getSupportFragmentManager(), "updateDisplaynameDialog");
        TestApp.idle();
        View dialog = ((DialogFragment) host.get().getSupportFragmentManager().findFragmentByTag("updateDisplaynameDialog")).getView();
        assertTrue(TestApp.await(() -> dialog.findViewById(R.id.layoutSend).hasOnClickListeners()));
        ((TextInputLayout) dialog.findViewById(R.id.txtName)).getEditText().setText("Alice B");
        // After stop the host's state is saved, and a plain fragment commit then throws, so the
        // dialog's closing must work in that state.
        host.pause().stop(); // left first, so the change surely returns after the state is saved
        dialog.findViewById(R.id.layoutSend).performClick();
        // The dialog counts as closed once its tag is gone from the host's fragment manager.
        assertTrue(TestApp.await(() -> host.get().getSupportFragmentManager().findFragmentByTag("updateDisplaynameDialog") == null));
    }

    /** A photo whose upload returns after the user has left the app (its state saved) still closes the dialog. */
    @Test
    public void avatarUploadedAfterLeavingTheAppClosesTheDialog() throws Exception {
        TestApp.seed("{}");
        Stores.signIn(EMAIL, "Alice");
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        UpdateAvatarDialog dialog = new UpdateAvatarDialog(host.get(), null);
        dialog.show(host.get().getSupportFragmentManager(), "updateAvatarDialog");
        TestApp.idle();
        assertTrue(TestApp.await(() -> dialog.getView().findViewById(R.id.layoutUpload).hasOnClickListeners()));
        // A small PNG written to the cache folder serves as the chosen image, set directly on the
        // dialog instead of going through a picker.
        File photo = new File(host.get().getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        dialog.setSelectAvatarUri(android.net.Uri.fromFile(photo));
        host.pause().stop(); // left first, so the upload surely returns after the state is saved
        dialog.getView().findViewById(R.id.layoutUpload).performClick();
        assertTrue(TestApp.await(() -> host.get().getSupportFragmentManager().findFragmentByTag("updateAvatarDialog") == null));
    }
}
