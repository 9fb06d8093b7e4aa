/*
 * Builds a screen with a close control, a tab strip over a swipeable pager, and a bottom banner ad
 * area. onCreate hides the action bar and sets the layout, then init wires every view. init
 * connects the ViewPager2 to a PagerAdapter and attaches a TabLayoutMediator, which takes each
 * tab's title from the adapter by position. loadAds decides per user whether the bottom banner is
 * set up or its container hidden.
 */
package com.nortazo.tamarind.ui.activity.requestbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.activity.requestbook.page.PagerAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;

public class RequestBookActivity extends NoInternetBarActivity {

    public String lastCacheCoverUrl = null;
    private Activity activity;
    private Gson gson = new Gson();
    private View root;
    private PagerAdapter pagerAdapter;
    private LinearLayout layoutClose;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_request_book);
        activity = this;
        // init must run after setContentView, because every findViewById inside it looks up views
        // from that layout.
        init(this, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);
        layoutClose = activity.findViewById(R.id.layoutClose);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fade starts on the tapped view, but finish closes the activity straight away
                // without waiting for the animation.
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        tabLayout = activity.findViewById(R.id.tabLayout);
        viewPager = activity.findViewById(R.id.fragmentContainer);

        pagerAdapter = new PagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // With saving disabled, the pager writes no current page or adapter state into the
        // instance state, so a recreated activity builds its pages again from a new adapter.
        viewPager.setSaveEnabled(false);

        TabLayout layout = activity.findViewById(R.id.tabLayout);
        TabLayoutMediator mediator =
                new TabLayoutMediator(layout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        // Each tab's label comes from the adapter for the same position, so tabs
                        // and pages stay paired.
                        tab.setText(pagerAdapter.getTitle(position));
                    }
                });
        // attach creates one tab per adapter item and keeps tab selection and the pager's current
        // page in step from then on.
        mediator.attach();
        doOnChangeHomeCover();
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        // Unregistered users get a banner in the bottom frame, and registered users get the whole
        // bottom ad container removed from the layout.
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout layout = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance banner = new BannerAdsInstance(this, layout, R.string.tamarind_book_related_bottom, false);
            banner.setup();
        } else {
            LinearLayout layoutAd = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAd.setVisibility(View.GONE);
        }
    }
}
