package com.nortazo.tamarind;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.LangUtils;
import com.rejowan.cutetoast.CuteToast;

public class HomeGuideActivity extends NoInternetBarActivity {
    private Activity activity;
    private LinearLayout layoutSubscriptionPlanGuide, layoutSubscriptionPlanRefundGuide;

    private LinearLayout layoutBookReaderGuide;
    private LinearLayout layoutClose;
    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_home_guide);
        // Must be assigned before init, because loadAds passes this field, not its parameter, to
        // BannerAdsInstance; calling init first would hand it null.
        activity = this;
        init(activity, savedInstanceState);
    }

    /**
     * Runs once from onCreate with no try around it, so an exception in loadAds propagates out of
     * onCreate, while each check method catches its own errors. Ads come first, then the close
     * control, then the guide entries, and the inherited cover calls last.
     */
    private void init(Activity activity, Bundle savedInstanceState) {
        //Load ads
        loadAds(activity);

        layoutClose = activity.findViewById(R.id.layoutClose);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                // Closes only this screen; no result is set for the caller.
                finish();
            }
        });

        // Each check method looks up its own view and sets its own visibility, so the order of
        // these three calls does not change the outcome.
        checkBookReaderGuide(activity);
        checkSubscriptionPlanGuide(activity);
        checkSubscriptionPlanRefundGuide(activity);

        // Both are inherited helpers; the alpha is passed before the cover refresh is requested,
        // with the same 0.15 value HomeSettingActivity uses.
        setBookCoverAlpha(0.15f);
        doOnChangeHomeCover();
    }

    private void checkBookReaderGuide(Activity activity) {
        try {
            layoutBookReaderGuide = activity.findViewById(R.id.layoutBookReaderGuide);
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) == false
                    && ConfigCacheService.getSettingEnableGuide() == true) {
                layoutBookReaderGuide.setVisibility(View.VISIBLE);
            } else {
                layoutBookReaderGuide.setVisibility(View.GONE);
            }
            layoutBookReaderGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        // An empty Bundle is attached, so the guide screen receives no arguments
                        // from here.
                        Bundle extras = new Bundle();

                        Intent showBookReaderGuideActivity = new Intent(activity, BookReaderGuideActivity.class);
                        showBookReaderGuideActivity.putExtras(extras);
                        activity.startActivity(showBookReaderGuideActivity);
                    } catch (Exception e) {
                        // A failed launch, such as the target activity not being declared, becomes
                        // an error toast posted on the event bus instead of escaping the click
                        // handler.
                        OnShowToastEvent showToastEvent = OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR);
                        EventBusUtils.post(showToastEvent);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Same visibility rule and catch structure as checkBookReaderGuide, but a click opens the
     * localized refund URL in whichever app handles ACTION_VIEW for it.
     */
    private void checkSubscriptionPlanRefundGuide(Activity activity) {
        try {
            layoutSubscriptionPlanRefundGuide = activity.findViewById(R.id.layoutSubscriptionPlanRefundGuide);
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) == false
                    && ConfigCacheService.getSettingEnableGuide() == true) {
                layoutSubscriptionPlanRefundGuide.setVisibility(View.VISIBLE);
            } else {
                layoutSubscriptionPlanRefundGuide.setVisibility(View.GONE);
            }
            layoutSubscriptionPlanRefundGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        // Strings are resolved through the static MainActivity instance rather
                        // than this activity, so the lookup depends on that reference being set.
                        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                        String url = langUtils.getStringResourceByName("url_subscription_plan_refund");
                        //Open in browser
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        // Covers both a failed string lookup and startActivity finding no app for
                        // the URI, which throws ActivityNotFoundException.
                        OnShowToastEvent showToastEvent = OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR);
                        EventBusUtils.post(showToastEvent);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Identical to checkSubscriptionPlanRefundGuide except for the resource name, which selects
     * the subscription cancellation URL.
     */
    private void checkSubscriptionPlanGuide(Activity activity) {
        try {
            layoutSubscriptionPlanGuide = activity.findViewById(R.id.layoutSubscriptionPlanGuide);
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) == false
                    && ConfigCacheService.getSettingEnableGuide() == true) {
                layoutSubscriptionPlanGuide.setVisibility(View.VISIBLE);
            } else {
                layoutSubscriptionPlanGuide.setVisibility(View.GONE);
            }
            layoutSubscriptionPlanGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    try {
                        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                        String url = langUtils.getStringResourceByName("url_subscription_plan_cancel");
                        //Open in browser
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        OnShowToastEvent showToastEvent = OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR);
                        EventBusUtils.post(showToastEvent);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) == true) {
            return;
        } else {
            boolean hasRegistered = SubscriptionPlanService.hasRegistered();
            if (hasRegistered == false) {
                FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);

                // Uses the field this.activity, which equals the parameter only because onCreate
                // assigned it first; the string resource id is handed to BannerAdsInstance as an
                // id, not resolved here.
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
