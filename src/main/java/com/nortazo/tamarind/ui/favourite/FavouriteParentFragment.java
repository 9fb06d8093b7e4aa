package com.nortazo.tamarind.ui.favourite;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.event.OnNavTabIdxEvent;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.IHiddenFragment;
import com.nortazo.tamarind.ui.common.NoInternetFragment;
import com.nortazo.tamarind.ui.favourite.page.PagerAdapter;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavouriteParentFragment extends NoInternetFragment implements IHiddenFragment {
    /**
     * Cached instance returned by getInstance; onDestroy clears it only when it is this object.
     */
    private static FavouriteParentFragment INSTANCE = null;

    private FavouriteParentViewModel viewModel;

    private View root;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private PagerAdapter pagerAdapter;

    private Activity activity;

    //virtual show hide
    private boolean isHidden = true;
    /**
     * Static, so the selected page outlives a fragment instance and is reapplied by init.
     */
    private static int lastTab = 0;

    /**
     * In this class it is only ever reset to null, by cleanCacheCover on each getInstance call.
     */
    private String lastCacheCoverUrl = null;

    public static FavouriteParentFragment getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new FavouriteParentFragment();
        }

        INSTANCE.cleanCacheCover();

        return INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Restore hidden state after recreation.
        if (savedInstanceState != null && savedInstanceState.getBoolean("NAVIGATION_FRAGMENT_HIDDEN", false)) {
            // Hides this fragment again after recreation when the saved flag was true.
            getParentFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // The view model is obtained here but not read anywhere else in this class.
        viewModel = ViewModelProviders.of(this).get(FavouriteParentViewModel.class);
        root = inflater.inflate(R.layout.fragment_favourite_parent, container, false);

        activity = getActivity();

        init(root);
        return root;
    }

    /**
     * checkShowAds runs before the pager exists, so the ad row already matches lastTab. The
     * adapter must be set before the mediator attaches, because attach needs an adapter.
     */
    private void init(View root) {
        if(MainActivity.mainActivityInstance != null) {
            //Set title
            MainActivity.mainActivityInstance.setToolbarTitle(
                    new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_setting"));
        }

        checkShowAds(root, lastTab);
        loadAds(root);

        tabLayout = root.findViewById(R.id.tabLayout);
        viewPager = root.findViewById(R.id.fragmentContainer);

        pagerAdapter = new PagerAdapter(this);

        //Add fragments.
        viewPager.setAdapter(pagerAdapter);
        // The pager does not save or restore its own position; the page always comes from lastTab
        // instead.
        viewPager.setSaveEnabled(false);

        // A local that shadows the field but refers to the same view.
        TabLayout tabLayout = root.findViewById(R.id.tabLayout);

        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(pagerAdapter.getTitle(position));
            }
        }).attach();

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageSelected(int position) {
                // Stored before the ad check, which reads lastTab.
                lastTab = position;

                super.onPageSelected(position);

                //Show hidden adview
                checkShowAds(root, lastTab);
            }
        });

        // The callback is already registered, so moving to a different page here also runs the ad
        // check.
        viewPager.setCurrentItem(lastTab);
    }

    @Override
    public void onResume() {
        super.onResume();

        //Show background cover image.
        setBookCoverAlpha(0.15F);

        //Change cover according to your page.
        doOnChangeHomeCover();
    }

    @Override
    public void setHidden(boolean hidden) {
        this.isHidden = hidden;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Save state -> if screen rotates
        outState.putBoolean("NAVIGATION_FRAGMENT_HIDDEN", this.isHidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check stops a destroyed old instance from clearing a newer one that getInstance has
        // since created.
        if (INSTANCE == this) {
            INSTANCE = null;
        }
    }

    private void cleanCacheCover() {
        this.lastCacheCoverUrl = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNavTabIdxEvent event) {
        try {
            // Any exception, for example when the pager is not built yet, is logged and ignored.
            viewPager.setCurrentItem(event.getTabIdx());
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void loadAds(View root) {
        // When filtered, no banner is set up, and the ad row keeps whatever visibility
        // checkShowAds gave it.
        if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainer = root.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(activity,
                    adViewContainer, R.string.tamarind_book_related_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout layoutAdsBottom = root.findViewById(R.id.layoutAdViewContainerBottom);
            // checkShowAds sets this row's visibility again on every page selection.
            layoutAdsBottom.setVisibility(View.GONE);
        }
    }

    private void checkShowAds(View root, int selectTab) {
        LinearLayout layoutAdsBottom = root.findViewById(R.id.layoutAdViewContainerBottom);

        // The first tab never shows the bottom ad row; for example, selecting tab 1 makes it
        // visible.
        if(selectTab == 0) {
            layoutAdsBottom.setVisibility(View.GONE);
        } else {
            layoutAdsBottom.setVisibility(View.VISIBLE);
        }
    }
}
