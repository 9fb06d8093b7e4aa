package com.nortazo.tamarind.ui.notification;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.NotificationTypeTabConst;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.event.OnUpdateUnreadNotificationCountEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.IHiddenFragment;
import com.nortazo.tamarind.ui.common.NoInternetFragment;
import com.nortazo.tamarind.ui.notification.page.PagerAdapter;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Tab container for the system and myself notification pages, handed out as a single shared
 * instance. Showing it marks every notification as read.
 */
public class NotificationParentFragment extends NoInternetFragment implements IHiddenFragment {
    /**
     * Static, so it outlives the activity; onDestroy clears it only if it still points to the
     * instance being destroyed.
     */
    private static NotificationParentFragment INSTANCE = null;

    private ViewPager2 viewPager;
    private PagerAdapter pagerAdapter;

    private Activity activity;

    //virtual show hide
    private boolean isHidden = true;
    /**
     * Static so the selected tab survives view and instance recreation.
     */
    private static int lastTab = 0;

    /**
     * Creates the instance on the first call and returns that same object until onDestroy clears
     * the field.
     */
    public static NotificationParentFragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NotificationParentFragment();
        }
        return INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Restore hidden state after recreation.
        if (savedInstanceState != null && savedInstanceState.getBoolean("NAVIGATION_FRAGMENT_HIDDEN", false)) {
            // Hides the fragment again when it was saved as hidden, so it comes back in the state
            // it had before recreation.
            getParentFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_notification_parent, container, false);

        // Set before init, because loadAds inside init passes it to BannerAdsInstance.
        activity = getActivity();

        init(root);
        return root;
    }

    private void init(View root) {
        // The static MainActivity reference may be null, so the title is set only when it is
        // present.
        if (MainActivity.mainActivityInstance != null) {
            //Set title
            MainActivity.mainActivityInstance.setToolbarTitle(
                    new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_notification"));
        }

        loadAds(root);

        TabLayout tabLayout = root.findViewById(R.id.tabLayout);
        viewPager = root.findViewById(R.id.fragmentContainer);

        pagerAdapter = new PagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // The pager does not restore its own position; lastTab is the only source for it.
        viewPager.setSaveEnabled(false);

        // attach() makes one tab per adapter page, each named by pagerAdapter.getTitle; it has to
        // come after setAdapter, since the mediator requires the pager to have an adapter when it
        // attaches.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(pagerAdapter.getTitle(position));
            }
        }).attach();

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Records every page change, including those made by markAllAsRead, so the next
                // view creation reopens that tab.
                lastTab = position;
                super.onPageSelected(position);
            }
        });

        // Restores the tab last selected in any earlier view of this fragment.
        viewPager.setCurrentItem(lastTab);
    }

    @Override
    public void onResume() {
        super.onResume();

        //Show background cover image.
        setBookCoverAlpha(0.15F);
        doOnChangeHomeCover();

        // isHidden() here is Fragment's own hidden state, not the private field; a hidden fragment
        // is marked read later, in onHiddenChanged.
        if (!isHidden()) {
            markAllAsRead();
        }
    }

    /**
     * MainActivity switches tabs with hide and show, which lands here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            markAllAsRead();
        }
    }

    /**
     * Opens the tab that has unread items (the counts MyApplication saved under
     * LAST_NOTIFICATION_TAB_0/1), then stores now as the read time and clears the badge.
     */
    private void markAllAsRead() {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // NumberUtils.toLong turns a missing or non-numeric value into 0, so an absent count
            // selects no tab.
            long countSystem = NumberUtils.toLong(stateRepository.getValueById("LAST_NOTIFICATION_TAB_0"));
            long countUser = NumberUtils.toLong(stateRepository.getValueById("LAST_NOTIFICATION_TAB_1"));
            if (viewPager != null) {
                // The system tab wins when both counts are set: 0 and 3 select USER, 2 and 3
                // select SYSTEM, and 0 and 0 leave the current tab.
                if (countSystem > 0) {
                    viewPager.setCurrentItem(NotificationTypeTabConst.SYSTEM);
                } else if (countUser > 0) {
                    viewPager.setCurrentItem(NotificationTypeTabConst.USER);
                }
            }

            // Overwrites the previous read time with the current time in milliseconds, stored as
            // text.
            stateRepository.save(new RealmState("LAST_NOTIFICATION_APP_READ_TIME", String.valueOf(System.currentTimeMillis())));
            // MyApplication hides the badge and resets the per-tab counts to 0.
            EventBusUtils.post(new OnUpdateUnreadNotificationCountEvent(0));
        } catch (Exception e) {
            // Failures are only logged; if the save throws, the zero-count event is never posted
            // and the badge stays as it was.
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        // Only records the flag for onSaveInstanceState; it neither hides nor shows the fragment,
        // and onResume checks Fragment.isHidden instead.
        this.isHidden = hidden;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key that onCreate reads to hide the fragment again.
        super.onSaveInstanceState(outState);

        //Save state -> if screen rotates
        outState.putBoolean("NAVIGATION_FRAGMENT_HIDDEN", this.isHidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the cache only when it still refers to this object, so destroying an older
        // instance cannot drop a newer one.
        if (INSTANCE == this) {
            INSTANCE = null;
        }
    }

    private void loadAds(View root) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        // Subscribers get no banner, and the whole bottom ad container is set to GONE so it takes
        // no space.
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainer = root.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(activity,
                    adViewContainer, R.string.tamarind_book_related_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout layoutAdsBottom = root.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdsBottom.setVisibility(View.GONE);
        }
    }
}
