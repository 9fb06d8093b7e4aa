/*
 * Keeps the app's current language in a static field, stores it under the SETTING_LANGUAGE state
 * key, and applies it to the default Locale and the app's resource configuration. initLang reads
 * the stored language, or on first run derives one from the system locale and stores it, then
 * hands it to setLang, which saves it again and applies it. getLang returns Lang.vi while nothing
 * has been set yet.
 */
package com.nortazo.tamarind.service;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.Lang;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.StateRepository;

import java.util.Locale;

public class LangService {

    /**
     * Static, so one value is shared by every caller; it stays null until initLang or setLang
     * runs.
     */
    private static Lang lang;

    private static final LangService INSTANCE = new LangService();

    public static LangService getInstance() {
        return INSTANCE;
    }

    public void initLang(Context context) {
        StateRepository stateRepository = new StateRepository(context);
        // Set before the lookup, so if Lang.valueOf below throws for a stored name with no
        // matching constant, the field already holds Lang.vi. That exception is not caught here.
        LangService.lang = Lang.vi;
        if (stateRepository.isExists("SETTING_LANGUAGE")) {
            String language = stateRepository.getValueById("SETTING_LANGUAGE");
            LangService.lang = Lang.valueOf(language);
        } else {
            LangService.lang = getSystemLanguage();
            stateRepository.save(new RealmState("SETTING_LANGUAGE", LangService.lang.name()));
        }
        setLang(LangService.lang);
    }

    private Lang getSystemLanguage() {
        try {
            String lang = Locale.getDefault().getLanguage();
            // Uses contains, not equals. For example, "vi" gives Lang.vi, while "fr" or "en" gives
            // Lang.en.
            if (lang.contains(Lang.vi.name())) {
                return Lang.vi;
            }
            return Lang.en;
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            return Lang.en;
        }
    }

    public void setLang(Lang lang) {
        try {
            LangService.lang = lang;
            // Uses the application context rather than a passed-in one, so setLang works from any
            // caller. On first run initLang therefore saves the setting twice.
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            stateRepository.save(new RealmState("SETTING_LANGUAGE", lang.name()));
            // Changes both the default Locale and the resource configuration, so Locale-based
            // formatting and string resources follow the same language.
            Locale.setDefault(new Locale(lang.name()));
            // The app's resources follow the chosen language (AppCompat 1.3 has no per-app locales).
            Resources resources = MyApplication.getAppContext().getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(new Locale(lang.name()));
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    public Lang getLang() {
        return LangService.lang == null ? Lang.vi : LangService.lang;
    }
}
