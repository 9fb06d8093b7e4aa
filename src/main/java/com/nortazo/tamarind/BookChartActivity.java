/*
 * Shows a tabbed screen of book lists with a close button and a translated title. onCreate
 * inflates the layout and calls init, which sets up the bottom ad area, wires the close button,
 * builds the ViewPager2 pages from PagerAdapter with matching tabs, and finally calls
 * doOnChangeHomeCover. The title is looked up by resource name through a LangUtils built on the
 * main activity instance, so that instance must already exist when this screen opens.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.tamarind.ui.activity.chart.page.PagerAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;

public class BookChartActivity extends NoInternetBarActivity {

    public String lastCacheCoverUrl = null;
    private Activity activity;
    private View root;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private BookRelatedViewModel viewModel;
    private PagerAdapter pagerAdapter;

    private Gson gson = new Gson();

    private FloatingActionButton btnClose;
    private TextView txtTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_book_related_parent);
        activity = this;

        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);

        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);

        txtTitle.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_top_long_text"));

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        tabLayout = activity.findViewById(R.id.tabLayout);
        viewPager = activity.findViewById(R.id.fragmentContainer);
        pagerAdapter = new PagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // With state saving off, ViewPager2 does not save or restore its own state, such as the
        // current page, when the activity is recreated.
        viewPager.setSaveEnabled(false);

        //connect TabLayout with ViewPager2
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        // The mediator labels each tab with the adapter title at the same position and keeps the
        // selected tab and visible page in sync once attach runs; attach needs the adapter set
        // first, which is why setAdapter comes above.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(pagerAdapter.getTitle(position));
            }
        }).attach();

        doOnChangeHomeCover();
    }

    private void loadAds(Activity activity) {
        boolean isFilterCopyright = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());
        if (isFilterCopyright) {
            return;
        }

        // Registered subscribers get the whole bottom ad container hidden; everyone else gets a
        // banner set up in the inner frame, with the ad unit taken from the string resource.
        if (SubscriptionPlanService.hasRegistered()) {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        } else {
            FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, adViewContainerBottom, R.string.tamarind_book_related_bottom);
            bannerAdsInstance.setup();
        }
    }

}
