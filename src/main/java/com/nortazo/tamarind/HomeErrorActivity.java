package com.nortazo.tamarind;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;

public class HomeErrorActivity extends NoInternetBarActivity {
    private Activity activity;
    private LinearLayout layoutClose;
    private LinearLayout layoutBookReaderGuide;
    private LinearLayout layoutSubscriptionPlanGuide;
    private LinearLayout layoutSubscriptionPlanRefundGuide;

    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide(); //hide the title bar
        setContentView(R.layout.activity_home_error);

        // Must be set before init, because loadAds hands this field to the banner.
        activity = this;

        init(this, savedInstanceState);
    }

    /**
     * Loads ads first, then wires the close control, which fades the view and finishes the
     * activity, and dims the cover before doOnChangeHomeCover runs.
     */
    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);

        layoutClose = activity.findViewById(R.id.layoutClose);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });
        setBookCoverAlpha(0.15f);
        doOnChangeHomeCover();
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        boolean hasRegistered = SubscriptionPlanService.hasRegistered();

        if (!hasRegistered) {
            //adViewContainerBottom
            FrameLayout frameLayout = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance adsInstance = new BannerAdsInstance(this.activity, frameLayout, R.string.tamarind_book_related_bottom);
            adsInstance.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

}
