/*
 * Shows a tab strip over a swipe-disabled ViewPager2 whose pages and titles come from
 * PagerAdapter, and keeps one shared instance of itself until that instance is destroyed. The
 * selected tab is kept in a static field, so a rebuilt view reopens on the same page. The hidden
 * flag set by the host is saved with the instance state and read back in onCreate to hide the
 * fragment again. Three main-thread event handlers each do one job: jump to a tab, record a new
 * cover image with a per-minute and same-URL throttle, or refresh the cover through
 * doOnChangeHomeCover. The cover handler posts the event that the refresh handler consumes.
 */
package com.nortazo.tamarind.ui.home;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.event.OnChangeHighlightImageEvent;
import com.nortazo.tamarind.model.event.OnChangeHomeCoverEvent;
import com.nortazo.tamarind.model.event.OnNavigateEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.IHiddenFragment;
import com.nortazo.tamarind.ui.common.NoInternetFragment;
import com.nortazo.tamarind.ui.home.page.PagerAdapter;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home fragment.
 */
public class HomeFragment extends NoInternetFragment implements IHiddenFragment {

    /** Shared fragment instance - tao 1 lan khi mo app, sau do dung chung */
    private static HomeFragment INSTANCE;

    /** Last selected tab */
    private static int lastTab = 0;

    /** ViewModel */
    private HomeViewModel viewModel;

    /** View root */
    private View root;

    /** Activity content */
    private Activity activity;

    /** Flag to check current fragment is hidden or not */
    private boolean isHidden = true;

    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    /**
     * Supplies both the pages and the tab titles, so the mediator in init must be attached only
     * after the adapter is set.
     */
    private PagerAdapter pagerAdapter;

    /**
     * Creates the fragment on first call and then returns that same object until onDestroy clears
     * the field.
     */
    public static HomeFragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new HomeFragment();
        }
        return INSTANCE;
    }

    /**
     * Runs when the fragment is re-created after a state save, before the view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        /** Plz call super first! */
        super.onCreate(savedInstanceState);

        /** Restore the fragment's state here */
        if(savedInstanceState!=null && savedInstanceState.getBoolean("NAVIGATION_FRAGMENT_HIDDEN", false)) {
            // The key is written in onSaveInstanceState and defaults to false, so the fragment is
            // hidden again only if it was hidden when saved.
            getParentFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ViewModel is scoped to this fragment, so it outlives view re-creation but not the
        // fragment.
        viewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
        root = inflater.inflate(R.layout.fragment_home, container, false);
        activity = this.getActivity();
        this.init(root);
        return root;
    }

    private void init(View view) {
        // The static activity reference may be null, so the toolbar title is set only when it
        // exists.
        if (MainActivity.mainActivityInstance != null) {
            MainActivity.mainActivityInstance.setToolbarTitle(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_setting"));
        }
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.fragmentContainer);

        pagerAdapter = new PagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // ViewPager2 does not save or restore its own page here, so the static lastTab is the only
        // source of the page to reopen.
        viewPager.setSaveEnabled(false);
        // Swiping is off, so pages change only through tab taps, setCurrentItem or
        // OnNavigateEvent.
        viewPager.setUserInputEnabled(false);

        // Builds one tab per adapter page and titles it from getTitle(position).
        new TabLayoutMediator(view.findViewById(R.id.tabLayout), viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(pagerAdapter.getTitle(position));
            }
        }).attach();

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Static, so the value survives new views and new instances within the same
                // process.
                lastTab = position;
                super.onPageSelected(position);
            }
        });
        // The callback is registered first, so this call also updates lastTab. For example, if
        // lastTab is 2, the third page opens.
        viewPager.setCurrentItem(lastTab);

        this.doOnChangeHomeCover();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A failure while refreshing the cover is logged instead of crashing the resume.
        try {
            this.doOnChangeHomeCover();
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        // Only records the flag for onSaveInstanceState. It starts as true until the host says
        // otherwise.
        this.isHidden = hidden;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        /** Save the fragment's state here */
        outState.putBoolean("NAVIGATION_FRAGMENT_HIDDEN", this.isHidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the current shared instance clears the field, so destroying an older copy leaves a
        // newer one in place.
        if (INSTANCE == this) {
            INSTANCE = null;
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNavigateEvent event) {
        // The event's tab value is used directly as the page index.
        viewPager.setCurrentItem(event.getTab());
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChangeHighlightImageEvent event) {
        try {
            StateRepository repo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            long currTime = System.currentTimeMillis();
            // With no stored time, lastTime is -1, so the check below always passes. A non-numeric
            // stored value throws here and is caught and logged.
            long lastTime = repo.isExists("LAST_COVER_IMAGE_TIME") ? Long.valueOf(repo.getValueById("LAST_COVER_IMAGE_TIME")) : -1;
            // Change the cover at most once per minute
            if (currTime - lastTime < 60000L) return;
            String imgUrl = BookCoverUtils.getCoverUrl(event.getBook());
            if (imgUrl == null) return;
            String lastUrl = repo.isExists("LAST_COVER_IMAGE_URL") ? repo.getValueById("LAST_COVER_IMAGE_URL") : null;
            // The same URL as before returns early without touching the stored time, so the
            // throttle window is not reset.
            if (imgUrl.equals(lastUrl)) return;
            // The URL and the time are saved together, so the next event is throttled from this
            // moment.
            repo.save(new RealmState("LAST_COVER_IMAGE_URL", imgUrl));
            repo.save(new RealmState("LAST_COVER_IMAGE_TIME", String.valueOf(currTime)));
            // The handler below responds to this event by refreshing the cover.
            EventBusUtils.post(new OnChangeHomeCoverEvent());
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChangeHomeCoverEvent event) {
        // Runs for covers posted by the handler above and for any other sender of this event.
        this.doOnChangeHomeCover();
    }
}
