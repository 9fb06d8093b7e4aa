package com.nortazo.tamarind.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.HomeSettingActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.SettingLanguageActivity;
import com.nortazo.tamarind.StorageActivity;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.model.Lang;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.HomeSettingService;
import com.nortazo.tamarind.service.LangService;
import com.nortazo.tamarind.service.ThemeService;
import com.nortazo.tamarind.ui.activity.backgroundsetting.BackgroundSettingActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(AppTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        Steps.newProcess();
        TestApp.seed("{}");
    }

    @After
    public void tearDown() {
        Steps.closeDialogs();
        LangService.getInstance().setLang(Lang.en); // the JVM's default Locale outlives the test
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
        assertEquals("vi", state.getValueById("SETTING_LANGUAGE"));
        assertEquals("Ngôn ngữ", main.getApplicationContext().getString(R.string.title_setting_language));
        LangService.getInstance().initLang(main.getApplicationContext()); // as the next start does
        assertEquals(Lang.vi, LangService.getInstance().getLang());

        tab.findViewById(R.id.layoutHomeSetting).performClick();
        HomeSettingActivity home = Steps.next(main, HomeSettingActivity.class);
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
        night.performClick();
        assertEquals("true", new StateRepository(main.getApplicationContext()).getValueById("NIGHT_MODE"));

        Application app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().unregister(app); // the restart it schedules (Runtime.exit) is not run here
        TestApp.idle();
        EventBus.getDefault().register(app);
        // The next start: the process ends, then the application sets the theme before any screen.
        endMainActivity();
        Steps.newProcess();
        ThemeService.getInstance().initNightMode(app);
        try {
            assertTrue(ThemeService.getInstance().getNightMode());
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            assertTrue(((Switch) Steps.openAccount(TestApp.start()).findViewById(R.id.btnNightMode)).isChecked());
        } finally {
            endMainActivity(); // day mode again with no screen to recreate, as the next test's start expects
            ThemeService.getInstance().setNightMode(false);
        }
    }

    /** Destroys the started main screen, as the end of its process does. */
    @SuppressWarnings("unchecked")
    private static void endMainActivity() throws Exception {
        Field last = TestApp.class.getDeclaredField("last");
        last.setAccessible(true);
        ((ActivityController<MainActivity>) last.get(null)).pause().stop().destroy();
        last.set(null, null);
    }

    /** A colour that is not a colour setting is refused and the dialog stays; a good one is added and kept. */
    @Test
    public void typedColourIsRefusedWhenMalformedAndKeptWhenValid() {
        MainActivity main = TestApp.start();
        View tab = Steps.openAccount(main);
        tab.findViewById(R.id.layoutBackgroundSetting).performClick();
        BackgroundSettingActivity background = Steps.next(main, BackgroundSettingActivity.class);

        background.findViewById(R.id.layoutWallpaperColorAdd).performClick();
        TestApp.idle();
        DialogFragment dialog = (DialogFragment) background.getSupportFragmentManager().findFragmentByTag("inputColorHexDialog");
        TextInputLayout input = dialog.getView().findViewById(R.id.txtColorHex);
        input.getEditText().setText("ff0000");
        dialog.getView().findViewById(R.id.layoutSend).performClick();
        TestApp.idle();
        assertTrue(dialog.isAdded());

        input.getEditText().setText("{\"color1\": -65536}");
        dialog.getView().findViewById(R.id.layoutSend).performClick();
        TestApp.idle();
        assertFalse(dialog.isAdded());
        assertEquals(Integer.valueOf(-65536), BackgroundSettingActivity.colorList.get(0).getColor1());
        StateRepository state = new StateRepository(main.getApplicationContext());
        assertTrue(Steps.await(() -> String.valueOf(state.getValueById("SETTING_BACKGROUND")).contains("\"color1\":-65536")));
    }

    /** Cleaning removes the cached files but keeps what downloaded books use. */
    @Test
    public void cleaningStorageRemovesTheCache() throws Exception {
        MainActivity main = TestApp.start();
        File cached = new File(main.getFilesDir(), "ebook/cache/page.html");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[2048]);
        StorageActivity storage = org.robolectric.Robolectric.buildActivity(StorageActivity.class).setup().get();
        assertNotNull(storage.findViewById(R.id.pieChart));

        storage.findViewById(R.id.layoutAction).performClick();
        assertTrue(Steps.await(() -> !cached.exists()));
    }
}
