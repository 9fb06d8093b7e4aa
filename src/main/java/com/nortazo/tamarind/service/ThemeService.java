/*
 * Holds the app's night mode in a static flag and applies it to AppCompatDelegate. initNightMode
 * uses the saved NIGHT_MODE value; on first run it uses the system setting and saves it. Once a
 * value is stored, later system changes are not followed.
 */
package com.nortazo.tamarind.service;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.StateRepository;

public class ThemeService {
    private static Boolean nightMode;
    private static final ThemeService INSTANCE = new ThemeService();

    public static ThemeService getInstance() {
        return INSTANCE;
    }

    public void initNightMode(Context context) {
        StateRepository stateRepository = new StateRepository(context);
        nightMode = false;

        // Boolean.valueOf gives true only for the text true, in any letter case; any other stored
        // value means day mode.
        if (stateRepository.isExists("NIGHT_MODE")) {
            nightMode = Boolean.valueOf(stateRepository.getValueById("NIGHT_MODE"));
        } else {
            nightMode = getSystemUiMode(context);

            stateRepository.save(new RealmState("NIGHT_MODE", nightMode.toString()));
        }

        setNightMode(nightMode);
    }

    private boolean getSystemUiMode(Context context) {
        boolean isNightThemeActive = false;
        try {
            // Masking keeps only the night bits of uiMode. YES gives true, while NO, UNDEFINED,
            // any other value or an exception give false.
            int nightModeFlags =
                    context.getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    isNightThemeActive = true;
                    break;

                case Configuration.UI_MODE_NIGHT_NO:

                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    isNightThemeActive = false;
                    break;
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        return isNightThemeActive;
    }

    /**
     * Applies the mode app-wide but does not write NIGHT_MODE, so a value set here is not kept
     * across restarts by this class.
     */
    public void setNightMode(boolean nightMode) {
        ThemeService.nightMode = nightMode;

        AppCompatDelegate.setDefaultNightMode(nightMode ?
                AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Reports false until initNightMode or setNightMode has run.
     */
    public Boolean getNightMode() {
        return nightMode == null ? Boolean.FALSE : nightMode;
    }

}
