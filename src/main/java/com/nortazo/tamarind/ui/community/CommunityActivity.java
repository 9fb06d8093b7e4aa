package com.nortazo.tamarind.ui.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.event.OnShowCommentTypeFilterEvent;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.community.page.PagerAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;

public class CommunityActivity extends NoInternetBarActivity {

    private CommunityViewModel viewModel;
    private Activity activity;
    public String lastCacheCoverUrl = null;
    private LinearLayout layoutClose;
    private TextView txtTitle;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private PagerAdapter pagerAdapter;
    private View root;
    private AlertDialog progressDialog;
    private int lastTab = 0;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide(); //hide the title bar
        setContentView(R.layout.activity_community_parent);
        activity = this;
        // init runs after setContentView because every findViewById in it reads the inflated
        // layout and would return null before it.
        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);
        this.layoutClose = activity.findViewById(R.id.layoutClose);
        this.txtTitle = activity.findViewById(R.id.txtTitle);
        // The title is looked up by resource name through LangUtils, which is built from the
        // static MainActivity instance rather than from this activity.
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String titleTxt = langUtils.getStringResourceByName("title_community");
        this.txtTitle.setText(titleTxt);
        this.layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                CommunityActivity.this.finish();
            }
        });
        this.tabLayout = activity.findViewById(R.id.tabLayout);
        this.viewPager = activity.findViewById(R.id.fragmentContainer);
        pagerAdapter = new PagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // With saving disabled, ViewPager2 neither saves nor restores its current item or adapter
        // state, so a recreated screen starts on the default page, matching lastTab's initial 0.
        viewPager.setSaveEnabled(false);
        // This local looks up the same view already stored in the tabLayout field.
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(pagerAdapter.getTitle(position));
            }
        });

        // attach must come after setAdapter, since TabLayoutMediator throws if the ViewPager2 has
        // no adapter when attached.
        tabLayoutMediator.attach();

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // lastTab is the position sent with the filter event; without this update the
                // filter dialog would always target tab 0.
                lastTab = position; //update current selected tab position.
            }
        });
        checkSortAndFilter(activity);
        doOnChangeHomeCover();
    }

    /**
     * A failure while posting the filter event is logged rather than crashing the click handler.
     */
    private void checkSortAndFilter(Activity activity) {
        ImageView imageViewFilter = activity.findViewById(R.id.imageViewFilter);
        imageViewFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    EventBusUtils.post(new OnShowCommentTypeFilterEvent(lastTab));
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        // Unregistered users get a bottom banner in adViewContainerBottom; registered users get
        // the whole bottom ad layout removed with GONE so it takes no space.
        if(!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance ads = new BannerAdsInstance(this, adContainerView, R.string.tamarind_book_related_bottom);
            ads.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }
}
