/*
 * Robolectric tests that drive the settings reached from the Account tab and check where each
 * choice lands: the values StateRepository keeps, the intents that get started, and what a later
 * screen paints. Every test starts from Steps.newProcess and an empty seed, then usually starts
 * MainActivity and opens its Account tab before clicking rows. The language, the JVM default
 * Locale and night mode are static state that outlives a test, so tearDown and the night-mode
 * test's finally block put them back. versions and loadVersionsAndResume let one test load two
 * different version lists one after the other, and openBackground is the shared route to the
 * background screen.
 */
package com.nortazo.tamarind.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.BookReaderGuideActivity;
import com.nortazo.tamarind.HomeGuideActivity;
import com.nortazo.tamarind.HomeSettingActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.SettingLanguageActivity;
import com.nortazo.tamarind.StorageActivity;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.WebViewActivity;
import com.nortazo.tamarind.model.ColorSetting;
import com.nortazo.tamarind.model.Lang;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.HomeSettingService;
import com.nortazo.tamarind.service.LangService;
import com.nortazo.tamarind.service.ThemeService;
import com.nortazo.tamarind.service.impl.FirebaseConfigServiceImpl;
import com.nortazo.tamarind.ui.activity.backgroundsetting.BackgroundSettingActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(AppTestRunner.class)
public class SettingsTest {

    /**
     * The "{}" seed is only a baseline: the help-rows test seeds again over it with Remote Config
     * before it starts the app.
     */
    @Before
    public void setUp() throws Exception {
        Steps.newProcess();
        TestApp.seed("{}");
    }

    @After
    public void tearDown() {
        Steps.closeDialogs();
        LangService.getInstance().setLang(Lang.en); // the JVM's default Locale outlives the test
        // Reset together with the Lang above, so later tests read English strings whatever this
        // test switched to.
        Locale.setDefault(Locale.US);
    }

    /** The language and a home row, changed from the Account tab, are kept and followed. */
    @Test
    public void languageAndHomeRowsChosenOnTheAccountTabAreKept() {
        MainActivity main = TestApp.start();
        View tab = Steps.openAccount(main);
        StateRepository state = new StateRepository(main.getApplicationContext());
        assertEquals(Lang.en, LangService.getInstance().getLang());

        tab.findViewById(R.id.layoutLanguage).performClick();
        SettingLanguageActivity language = Steps.next(main, SettingLanguageActivity.class);
        language.findViewById(R.id.btnLangVi).performClick();
        // The choice is saved at once as the short code "vi", and the next assertion shows the
        // application context's strings already switched to Vietnamese.
        assertEquals("vi", state.getValueById("SETTING_LANGUAGE"));
        assertEquals("Ngôn ngữ", main.getApplicationContext().getString(R.string.title_setting_language));
        LangService.getInstance().initLang(main.getApplicationContext()); // as the next start does
        assertEquals(Lang.vi, LangService.getInstance().getLang());

        tab.findViewById(R.id.layoutHomeSetting).performClick();
        HomeSettingActivity home = Steps.next(main, HomeSettingActivity.class);
        // Each home row is a Switch stored as the string "true" under its own HOME_SETTING key,
        // which HomeSettingService then reports as enabled.
        Switch row2 = home.findViewById(R.id.btnHome2);
        assertFalse(row2.isChecked()); // rows start off
        row2.performClick();
        assertTrue(HomeSettingService.getEnableHome2());
        assertEquals("true", state.getValueById("HOME_SETTING_HOME2"));
    }

    /** Night mode switched on from the Account tab is kept, and the next start runs in it. */
    @Test
    public void nightModeChosenOnTheAccountTabIsTheNextStartsTheme() throws Exception {
        MainActivity main = TestApp.start();
        Switch night = Steps.openAccount(main).findViewById(R.id.btnNightMode);
        assertFalse(night.isChecked());
        // A single click both flips the switch and writes NIGHT_MODE as the string "true".
        night.performClick();
        assertEquals("true", new StateRepository(main.getApplicationContext()).getValueById("NIGHT_MODE"));

        Application app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().unregister(app); // the restart it schedules (Runtime.exit) is not run here
        // Pending main-looper work runs while the application is unregistered, so nothing delivers
        // the restart to it; it is registered again straight after so later tests see the bus as
        // before.
        TestApp.idle();
        EventBus.getDefault().register(app);
        // The next start: the process ends, then the application sets the theme before any screen.
        TestApp.stop();
        // After the stop, a new process keeps only what was saved, so initNightMode must rebuild
        // the theme from the stored flag alone.
        Steps.newProcess();
        ThemeService.getInstance().initNightMode(app);
        try {
            assertTrue(ThemeService.getInstance().getNightMode());
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            assertTrue(((Switch) Steps.openAccount(TestApp.start()).findViewById(R.id.btnNightMode)).isChecked());
        } finally {
            TestApp.stop(); // day mode again with no screen to recreate, as the next test's start expects
            ThemeService.getInstance().setNightMode(false);
        }
    }

    /** Remote Config's filter_copyright_condition: each version and whether it is filtered. */
    private static String versions(String... newest) {
        // The list always begins with 2.1.79, followed by each version passed in, and none of them
        // is filtered; for example versions("2.1.80") gives two entries and versions() gives only
        // the 2.1.79 one.
        StringBuilder list = new StringBuilder("[{\"app_version\": \"2.1.79\", \"filter_enable\": false}");
        for (String version : newest) {
            list.append(", {\"app_version\": \"").append(version).append("\", \"filter_enable\": false}");
        }
        // The result is a key and value fragment with no braces, so callers splice it next to
        // common_config inside the remoteConfig object.
        return "\"filter_copyright_condition\": " + list + "]";
    }

    /** Loads this seed's filter_copyright_condition, then the main screen comes back to the front. */
    private static void loadVersionsAndResume(boolean withNewer) throws Exception {
        // Cleared before each load, because the help test calls this helper twice with different
        // seeds in one run.
        FirebaseConfigServiceImpl.firebaseRemoteConfig = null;
        ConfigCacheService.loadFilterCopyrightCondition(new Handler(Looper.getMainLooper()), null);
        // The wait holds until the presence of 2.1.80 equals withNewer, so with withNewer false it
        // keeps waiting until the shorter list has replaced the longer one.
        assertTrue(TestApp.await(() -> ConfigCacheService.getFilterCopyrightCondition().containsKey("2.1.79")
                && ConfigCacheService.getFilterCopyrightCondition().containsKey("2.1.80") == withNewer));
        // The pause and resume make the main screen come back to the front, which is when the
        // Account tab updates the new-version bar from the cache loaded above.
        TestApp.controller().pause().resume();
        TestApp.idle();
    }

    /**
     * The help rows send what the code sends (guides, policy page, rate, contact), and the
     * new-version bar shows only while Remote Config names a newer version than this one.
     */
    @Test
    public void helpRowsSendTheirIntentsAndNewVersionBarFollowsRemoteConfig() throws Exception {
        // common_config is a JSON string nested inside the seed's JSON, so its quotes are escaped
        // twice; it turns on the guide, policy and review rows and supplies the messenger id that
        // appears later in the contact Uri.
        String common = "\"common_config\": \"{\\\"SETTING_ENABLE_GUIDE\\\": true, \\\"SETTING_ENABLE_POLICY\\\": true,"
                + " \\\"SETTING_ENABLE_POLICY_URL\\\": \\\"https://example.org/policy\\\", \\\"SETTING_ENABLE_REVIEW\\\": true,"
                + " \\\"SETTING_SUPPORT_FB_MESSENGER_ID\\\": \\\"tamarind\\\"}\"";
        TestApp.seed("{\"remoteConfig\": {" + common + ", " + versions("2.1.80") + "}}");
        MainActivity main = Steps.start("SETTING_ENABLE_GUIDE");
        View tab = Steps.openAccount(main);
        loadVersionsAndResume(true);
        View bar = tab.findViewById(R.id.layoutNewVersion);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar names the newer version from Remote Config, here 2.1.80 from the seed.
        assertTrue(((TextView) tab.findViewById(R.id.txtNewVersion)).getText().toString().contains("2.1.80"));
        bar.performClick();
        TestApp.idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The bar opens the store listing for the app's own package id as an ACTION_VIEW intent.
        assertEquals("https://play.google.com/store/apps/details?id=com.nortazo.tamarind", store.getDataString());

        tab.findViewById(R.id.layoutGuide).performClick();
        HomeGuideActivity guide = Steps.next(main, HomeGuideActivity.class);
        guide.findViewById(R.id.layoutBookReaderGuide).performClick();
        Steps.next(guide, BookReaderGuideActivity.class);

        tab.findViewById(R.id.layoutPolicy).performClick();
        // The policy row hands the configured URL to WebViewActivity in the "url" extra.
        assertEquals("https://example.org/policy", Steps.next(main, WebViewActivity.class).getIntent().getStringExtra("url"));

        tab.findViewById(R.id.layoutReview).performClick();
        Steps.settle(); // no Play Store here: the review flow fails, and the code only warns
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.title_can_not_open_chplay), ShadowToast.getTextOfLatestToast());

        Steps.signIn(main, tab, "reader@example.org"); // the contact button is for signed-in users
        // A second pause and resume lets the tab show the contact button now that a user is signed
        // in.
        TestApp.controller().pause().resume();
        View contact = tab.findViewById(R.id.btnFbMessenger);
        assertEquals(View.VISIBLE, contact.getVisibility());
        contact.performClick();
        assertEquals("fb://messaging/tamarind", shadowOf(main).getNextStartedActivity().getDataString());

        // The second seed drops 2.1.80, so 2.1.79 is the only version left to compare against.
        TestApp.seed("{\"remoteConfig\": {" + common + ", " + versions() + "}}");
        loadVersionsAndResume(false);
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** A colour that is not a colour setting is refused and the dialog stays; a good one is added, kept and painted behind another screen. */
    @Test
    public void typedColourIsRefusedWhenMalformedAndKeptAndPaintedWhenValid() {
        MainActivity main = TestApp.start();
        View tab = Steps.openAccount(main);
        BackgroundSettingActivity background = openBackground(main, tab);

        background.findViewById(R.id.layoutWallpaperColorAdd).performClick();
        TestApp.idle();
        DialogFragment dialog = (DialogFragment) background.getSupportFragmentManager().findFragmentByTag("inputColorHexDialog");
        TextInputLayout input = dialog.getView().findViewById(R.id.txtColorHex);
        // A bare hex string is not a colour setting, so sending it leaves the dialog open, as the
        // next check shows.
        input.getEditText().setText("ff0000");
        dialog.getView().findViewById(R.id.layoutSend).performClick();
        TestApp.idle();
        assertTrue(dialog.isAdded());

        // A ColorSetting-shaped JSON is accepted instead; -65536 is 0xFFFF0000, opaque red.
        input.getEditText().setText("{\"color1\": -65536}");
        dialog.getView().findViewById(R.id.layoutSend).performClick();
        TestApp.idle();
        assertFalse(dialog.isAdded());
        // The new colour goes to the front of the static colorList.
        assertEquals(Integer.valueOf(-65536), BackgroundSettingActivity.colorList.get(0).getColor1());
        StateRepository state = new StateRepository(main.getApplicationContext());
        // The setting is saved without blocking the test, so it is awaited; String.valueOf turns a
        // missing value into "null" rather than throwing.
        assertTrue(TestApp.await(() -> String.valueOf(state.getValueById("SETTING_BACKGROUND")).contains("\"color1\":-65536")));

        tab.findViewById(R.id.layoutLanguage).performClick();
        View painted = Steps.next(main, SettingLanguageActivity.class).findViewById(R.id.layoutBackground);
        // Another screen paints the single colour as a gradient whose two ends are both -65536.
        assertArrayEquals(new int[] {-65536, -65536}, ((GradientDrawable) painted.getBackground()).getColors());
    }

    /** An image picked from the system picker (a content:// Uri) is painted behind another screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagePickedFromTheSystemPickerIsPaintedBehindAnotherScreen() {
        MainActivity main = TestApp.start();
        View tab = Steps.openAccount(main);
        BackgroundSettingActivity background = openBackground(main, tab);
        background.findViewById(R.id.layoutSelectImage).performClick();
        Steps.pickImage(background, Color.RED);

        tab.findViewById(R.id.layoutLanguage).performClick();
        ImageView painted = Steps.next(main, SettingLanguageActivity.class).findViewById(R.id.imgCoverHighlight);
        // The bitmap loads after the screen opens, so the test waits for both the drawable type
        // and the red corner pixel.
        assertTrue(TestApp.await(() -> painted.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) painted.getDrawable()).getBitmap().getPixel(0, 0) == Color.RED));
    }

    /** A saved colour whose index lies past a new palette (saved in landscape, reopened in portrait) goes to its end. */
    @Test
    public void savedColourPastANewPaletteGoesToItsEnd() {
        StateRepository state = new StateRepository(RuntimeEnvironment.getApplication());
        // The saved background is a custom colour, red, and the saved palette index is 45.
        state.save(new RealmState("SETTING_BACKGROUND", "{\"backgroundType\": \"color\", \"backgroundImageType\": \"custom_color\", \"color1\": -65536}"));
        state.save(new RealmState("LAST_COLOR_SETTING_SELECTED_IDX", "45"));
        // The static palette is emptied so the activity builds it again from the saved state.
        BackgroundSettingActivity.colorList = new ArrayList<>();
        MainActivity main = TestApp.start();
        View tab = Steps.openAccount(main);
        BackgroundSettingActivity background = openBackground(main, tab);

        // A click listener on the add-colour row signals that the palette has been built.
        assertTrue(TestApp.await(() -> background.findViewById(R.id.layoutWallpaperColorAdd).hasOnClickListeners()));
        List<ColorSetting> colors = BackgroundSettingActivity.colorList;
        // Index 45 lies past the end of the rebuilt palette, so the saved colour is added as its
        // last entry.
        assertEquals(Integer.valueOf(-65536), colors.get(colors.size() - 1).getColor1());
    }

    /** Opens the background screen from the Account tab. */
    private static BackgroundSettingActivity openBackground(MainActivity main, View tab) {
        tab.findViewById(R.id.layoutBackgroundSetting).performClick();
        return Steps.next(main, BackgroundSettingActivity.class);
    }

    /** Cleaning removes the cached files but keeps what downloaded books use. */
    @Test
    public void cleaningStorageRemovesTheCache() throws Exception {
        MainActivity main = TestApp.start();
        // The file sits under files/ebook/cache, the part that cleaning is expected to remove.
        File cached = new File(main.getFilesDir(), "ebook/cache/page.html");
        cached.getParentFile().mkdirs();
        // 2048 zero bytes give the cache a non-zero size to count and clear.
        Files.write(cached.toPath(), new byte[2048]);
        // The storage screen is built on its own instead of being opened from the Account tab; the
        // pie chart check confirms its layout inflated.
        StorageActivity storage = org.robolectric.Robolectric.buildActivity(StorageActivity.class).setup().get();
        assertNotNull(storage.findViewById(R.id.pieChart));

        storage.findViewById(R.id.layoutAction).performClick();
        // Cleaning runs in the background, so the test waits for the file to disappear.
        assertTrue(TestApp.await(() -> !cached.exists()));
    }
}
