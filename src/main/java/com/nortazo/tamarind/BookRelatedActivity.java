/*
 * Shows books related to a category or author in tabbed pages. onCreate reads the relation type, a
 * JSON list of ids, and an optional parent id, note and prefix flag from the intent extras. init
 * then builds the title, the ad banner, the up button, and a ViewPager2 of PagerAdapter pages
 * linked to the TabLayout. The extras are read before init because every view step depends on
 * them. For a single category with a parent, the up button fetches that parent off the main thread
 * and opens CategoryDetailActivity with it.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.model.TopTypeEnum;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.tamarind.ui.activity.bookrelated.page.PagerAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BookRelatedActivity extends NoInternetBarActivity {

    private Activity activity;
    private RelatedTypeEnum relatedType;
    private List<String> relatedIds;
    private String relatedParentId;
    /**
     * Stays empty when no note extra is given, which drops the ": " separator from the title.
     */
    private String relatedNote = "";
    /**
     * Defaults to showing the type prefix in the title unless the intent turns it off.
     */
    private boolean relatedPrefixEnable = true;

    private PagerAdapter pagerAdapter;
    private AlertDialog progressDialog;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private LinearLayout layoutClose, layoutUp;
    private FloatingActionButton btnClose;
    private TextView txtTitle;
    private BookRelatedViewModel viewModel;
    private View root;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_book_related_parent);
        activity = this;
        Bundle extras = getIntent().getExtras();
        // relatedType is required. A missing value makes valueOf throw NullPointerException, and a
        // name outside the enum makes it throw IllegalArgumentException.
        relatedType = RelatedTypeEnum.valueOf((String)extras.get("relatedType"));
        // relatedId holds a JSON array of strings such as ["12","15"]; the pager and the up-button
        // rule both read this list.
        relatedIds = JsonUtils.jsonToObject((String) extras.get("relatedId"), new TypeToken<List<String>>(){});
        if(extras.containsKey("relatedParentId")) {
            relatedParentId = (String) extras.get("relatedParentId");
        }
        if(extras.containsKey("relatedNote")) {
            relatedNote = (String) extras.get("relatedNote");
        }
        if(extras.containsKey("relatedPrefixEnable")) {
            relatedPrefixEnable = (Boolean) extras.get("relatedPrefixEnable");
        }
        init(activity, savedInstanceState);
    }

    private void init(Activity aActivity, Bundle savedInstanceState) {
        loadAds(aActivity);
        layoutClose = aActivity.findViewById(R.id.layoutClose);
        btnClose = aActivity.findViewById(R.id.btnClose);
        txtTitle = aActivity.findViewById(R.id.txtTitle);
        // CATEGORY uses the genre tab title and every other type uses the author title. Both
        // strings are looked up through MainActivity.mainActivityInstance.
        String textTitle = RelatedTypeEnum.CATEGORY == relatedType ?  new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_genre") : new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_author");
        // With the prefix on and note "Poetry", the title is "<genre title>: Poetry". A blank note
        // leaves just the tab title, and with the prefix off the note appears alone.
        txtTitle.setText((!relatedPrefixEnable ? "" : (textTitle + (StringUtils.isNotBlank(relatedNote) ? ": " : ""))) + relatedNote);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        checkLayoutUp(aActivity);

        tabLayout = aActivity.findViewById(R.id.tabLayout);
        viewPager = aActivity.findViewById(R.id.fragmentContainer);
        // The adapter receives the type and ids; it builds the pages and supplies the tab titles
        // used by the mediator below.
        pagerAdapter = new PagerAdapter(this, relatedType, relatedIds);
        viewPager.setAdapter(pagerAdapter);
        // The pager does not save its own state, so a recreated activity starts again from the
        // first page unless the rule below moves it.
        viewPager.setSaveEnabled(false);

        // Looks up the same TabLayout view again; the mediator is bound to this reference.
        TabLayout tabLayouts = aActivity.findViewById(R.id.tabLayout);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(
                tabLayouts,
                viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(pagerAdapter.getTitle(position));
            }
        });
        tabLayoutMediator.attach();
        // Top lists (topType star) open on the most-starred tab
        if (TopTypeEnum.star.name().equals(getIntent().getStringExtra("topType"))) {
            // Switches without animation, and relies on the adapter having a page at index 1.
            viewPager.setCurrentItem(1, false);
        }

        doOnChangeHomeCover();
    }

    public String lastCacheCoverUrl = null;

    private void loadAds(Activity aActivity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) return;
        if(!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainerLayoutBottom = aActivity.findViewById(R.id.adViewContainerBottom);
            // Collapsible banners are enabled by default when the setting is absent.
            Boolean enable = (ConfigCacheService.hasSettingKey("SETTING_ENABLE_COLLAPSIBLE_ADS_BOOK_RELATED_SCREEN"))
                    ? (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_COLLAPSIBLE_ADS_BOOK_RELATED_SCREEN") : true;
            new BannerAdsInstance(this, adContainerLayoutBottom, R.string.tamarind_book_related_bottom, enable).setup();
        } else {
            LinearLayout adContainerLayoutBottom = aActivity.findViewById(R.id.layoutAdViewContainerBottom);
            adContainerLayoutBottom.setVisibility(View.GONE);
        }
    }

    private void checkLayoutUp(Activity aActivity) {
        layoutUp = aActivity.findViewById(R.id.layoutUp);
        if (RelatedTypeEnum.CATEGORY == relatedType) {
            // The up button is shown only for exactly one category id with a non-blank parent id.
            // The listener is attached in both cases.
            if (!CollectionUtils.isEmpty(relatedIds) && relatedIds.size() == 1
                    && StringUtils.isNotBlank(relatedParentId)) {
                layoutUp.setVisibility(View.VISIBLE);
            } else {
                layoutUp.setVisibility(View.GONE);
            }
            layoutUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    // The category lookup runs on a new background thread, and startActivity is
                    // also called from that thread.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Fetches only the parent category and opens the first result. An
                                // empty result does nothing, and any exception is logged.
                                List<Category> rs = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getCategories(Arrays.asList(relatedParentId));
                                if (!CollectionUtils.isEmpty(rs)) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("parentCategory", (new Gson()).toJson(rs.get(0)));
                                    Intent mIntent = new Intent(activity, CategoryDetailActivity.class);
                                    mIntent.putExtras(bundle);
                                    activity.startActivity(mIntent);
                                }
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                    t.start();
                }
            });
        } else {
            layoutUp.setVisibility(View.GONE);
        }
    }

}
