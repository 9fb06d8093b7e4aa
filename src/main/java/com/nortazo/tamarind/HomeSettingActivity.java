/*
 * Shows a settings screen of six switches, five bound to HOME_SETTING_HOME keys and one to the
 * quick-view key, whose states are stored as "true" or "false" strings in StateRepository.
 * onCreate sets the layout and calls init, which loads ads, sets the localized title and close
 * control, binds every switch through checkSettingItem and then calls the inherited cover helpers.
 * checkSettingItem seeds a missing key from HomeSettingService defaults and shows the stored
 * value. On each toggle it saves the new value and forwards it to HomeSettingService through
 * updateHomeSettingService, which maps the key string to a setter.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.HomeSettingService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.LangUtils;

public class HomeSettingActivity extends NoInternetBarActivity {
    private Activity activity;
    private LinearLayout layoutClose;

    private TextView txtTitle;
    private Switch btnHome1;
    private Switch btnHome2;
    private Switch btnHome3;
    private Switch btnHome4;
    private Switch btnHome5;
    private Switch btnEnableQuickView;

    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_home_setting);
        // Must be set before init, because loadAds passes this field rather than its parameter to
        // BannerAdsInstance.
        activity = this;
        init(activity, savedInstanceState);
    }

    /**
     * All setup runs inside one try, so an exception at any step, such as a missing view or a
     * failed string lookup, skips every later step, leaving the remaining switches unbound, and is
     * only logged.
     */
    private void init(Activity activity, Bundle savedInstanceState) {
        try {
            //Load ads
            loadAds(activity);

            layoutClose = activity.findViewById(R.id.layoutClose);
            txtTitle = activity.findViewById(R.id.txtTitle);

            // Resolved through the static MainActivity instance, like the guide URLs in
            // HomeGuideActivity.
            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
            String title = langUtils.getStringResourceByName("title_data_and_action");
            txtTitle.setText(title);

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    finish();
                }
            });

            initQuickView(activity);
            initSetting(activity);

            setBookCoverAlpha(0.15f);
            doOnChangeHomeCover();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void initQuickView(Activity activity) {
        btnEnableQuickView = activity.findViewById(R.id.btnEnableQuickView);

        // The key strings here and in initSetting must match the cases in
        // updateHomeSettingService; a mismatched key is still persisted but never reaches
        // HomeSettingService.
        final String cacheKey = "HOME_SETTING_QUICK_VIEW";
        checkSettingItem(btnEnableQuickView, cacheKey);
    }

    private void initSetting(Activity activity) {
        btnHome1 = activity.findViewById(R.id.btnHome1);
        btnHome2 = activity.findViewById(R.id.btnHome2);
        btnHome3 = activity.findViewById(R.id.btnHome3);
        btnHome4 = activity.findViewById(R.id.btnHome4);
        btnHome5 = activity.findViewById(R.id.btnHome5);

        final String cacheHome1 = "HOME_SETTING_HOME1";
        final String cacheHome2 = "HOME_SETTING_HOME2";
        final String cacheHome3 = "HOME_SETTING_HOME3";
        final String cacheHome4 = "HOME_SETTING_HOME4";
        final String cacheHome5 = "HOME_SETTING_HOME5";

        checkSettingItem(btnHome1, cacheHome1);
        checkSettingItem(btnHome2, cacheHome2);
        checkSettingItem(btnHome3, cacheHome3);
        checkSettingItem(btnHome4, cacheHome4);
        checkSettingItem(btnHome5, cacheHome5);
    }

    /**
     * Public and static, it needs only the switch and the key, reaching storage through the
     * application context. Example: for HOME_SETTING_HOME3 with no stored row and a default of
     * false, "false" is saved and the switch shows unchecked; toggling it on saves "true" and
     * calls setEnableHome3(true).
     */
    public static void checkSettingItem(Switch switchView, final String cacheKey) {
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        Boolean cacheValue = false;
        // A stored value is parsed with Boolean.valueOf, so only a case-insensitive "true" gives
        // checked and any other text, including null, gives unchecked.
        if (stateRepository.isExists(cacheKey)) {
            cacheValue = Boolean.valueOf(stateRepository.getValueById(cacheKey));
        } else {
            // First use of this key: the default is written back at once, so later calls read the
            // stored row instead of asking for the default again.
            cacheValue = HomeSettingService.getInstance().getDefaultValueByKey(cacheKey);
            RealmState data = new RealmState(cacheKey, cacheValue.toString());
            stateRepository.save(data);
        }

        // setChecked runs before the listener is attached, so loading the initial state does not
        // trigger a save or a service update.
        switchView.setChecked(cacheValue);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                try {
                    // Persist first, then update the service; if the save throws, the service is
                    // left unchanged and the error is only logged.
                    RealmState data = new RealmState(cacheKey, Boolean.valueOf(isChecked).toString());
                    stateRepository.save(data);
                    updateHomeSettingService(cacheKey, isChecked);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Only these six keys reach a setter; any other key matches no case and changes nothing.
     */
    private static void updateHomeSettingService(String cacheKey, boolean isChecked) {
        switch (cacheKey) {
            case "HOME_SETTING_HOME1":
                HomeSettingService.setEnableHome1(isChecked);
                break;
            case "HOME_SETTING_HOME2":
                HomeSettingService.setEnableHome2(isChecked);
                break;
            case "HOME_SETTING_HOME3":
                HomeSettingService.setEnableHome3(isChecked);
                break;
            case "HOME_SETTING_HOME4":
                HomeSettingService.setEnableHome4(isChecked);
                break;
            case "HOME_SETTING_HOME5":
                HomeSettingService.setEnableHome5(isChecked);
                break;
            case "HOME_SETTING_QUICK_VIEW":
                HomeSettingService.setEnableQuickView(isChecked);
                break;
        }
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) == true) {
            return;
        } else {
            boolean hasRegistered = SubscriptionPlanService.hasRegistered();
            if (hasRegistered == false) {
                FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
                //Load
                BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this.activity, adViewContainerBottom,
                        R.string.tamarind_book_related_bottom);
                bannerAdsInstance.setup();
            } else {
                LinearLayout adViewContainerBottom =
                        activity.findViewById(R.id.layoutAdViewContainerBottom);
                adViewContainerBottom.setVisibility(View.GONE);
            }
        }
    }
}
