/*
 * The screen hides the action bar, fills the title and two radio buttons with strings looked up by
 * name through LangUtils, and checks the button that matches LangService's stored language. Each
 * button gets a LangCheckedListener bound to its language. When the user checks a language other
 * than the stored one, the listener updates both buttons, stores the new language and, two seconds
 * later, posts OnRestartMainActivityEvent on the main looper. Setup errors are only logged, which
 * can leave the screen partly wired.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nortazo.tamarind.model.Lang;
import com.nortazo.tamarind.model.event.OnRestartMainActivityEvent;
import com.nortazo.tamarind.service.LangService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.LangUtils;

/**
 * Language screen. Choosing a language other than the current one saves it through LangService
 * (SETTING_LANGUAGE) and restarts the app.
 */
public class SettingLanguageActivity extends NoInternetBarActivity {
    private Activity activity;
    /**
     * Both buttons are fields so that either listener can update the pair.
     */
    private RadioButton btnLangVi;
    private RadioButton btnLangEn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_setting_language);
        activity = this;
        init(activity);
    }

    private void init(Activity activity) {
        // The whole setup is in one try, so a missing view stops the wiring at that point and is
        // only logged.
        try {
            LinearLayout layoutClose = activity.findViewById(R.id.layoutClose);
            TextView txtTitle = activity.findViewById(R.id.txtTitle);
            btnLangVi = activity.findViewById(R.id.btnLangVi);
            btnLangEn = activity.findViewById(R.id.btnLangEn);

            LangUtils langUtils = new LangUtils(activity);
            txtTitle.setText(langUtils.getStringResourceByName("title_setting_language"));
            btnLangVi.setText(langUtils.getStringResourceByName("title_setting_language_vi"));
            btnLangEn.setText(langUtils.getStringResourceByName("title_setting_language_en"));

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    finish();
                }
            });

            // The current language is set before the listeners are attached, so it triggers no
            // restart.
            Lang current = LangService.getInstance().getLang();
            btnLangVi.setChecked(current == Lang.vi);
            btnLangEn.setChecked(current == Lang.en);
            btnLangVi.setOnCheckedChangeListener(new LangCheckedListener(Lang.vi));
            btnLangEn.setOnCheckedChangeListener(new LangCheckedListener(Lang.en));

            setBookCoverAlpha(0.15f);
            doOnChangeHomeCover();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * One instance per button, fixed to that button's language.
     */
    private class LangCheckedListener implements CompoundButton.OnCheckedChangeListener {
        private final Lang lang;

        LangCheckedListener(Lang lang) {
            this.lang = lang;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Returns on every uncheck, including the one the setChecked calls below cause on the
            // other button, and on a check of the language already stored.
            if (!isChecked || lang == LangService.getInstance().getLang()) {
                return;
            }
            // These calls run before setLang, so the uncheck they cause on the other button
            // returns early at the isChecked test.
            btnLangVi.setChecked(lang == Lang.vi);
            btnLangEn.setChecked(lang == Lang.en);
            LangService.getInstance().setLang(lang);
            // Restarts after a short delay, as the night mode switch does.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                EventBusUtils.post(new OnRestartMainActivityEvent());
            }, 2000L);
        }
    }
}
