/*
 * Shows a tabbed screen of related items. onCreate reads four values from the launching intent:
 * the related type, a JSON list of ids, an optional note and a prefix flag. init then sets up the
 * bottom banner, the close button, the title and a ViewPager2 whose tabs take their titles from
 * the pager adapter. The intent must carry "relatedType" as an enum constant name and "relatedId"
 * as a JSON string array; the other two extras are optional.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.tamarind.ui.activity.publiccollection.page.PagerAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserCollectionActivity extends NoInternetBarActivity {

    private FloatingActionButton btnClose;
    private TextView txtTitle;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private PagerAdapter pagerAdapter;
    private BookRelatedViewModel viewModel;
    private AlertDialog progressDialog;
    private Activity activity;
    private View root;
    private RelatedTypeEnum relatedType;
    private List<String> relatedIds;
    /**
     * Defaults kept when the intent omits "relatedNote" or "relatedPrefixEnable"; an empty note
     * leaves the title as the bare prefix.
     */
    private String relatedNote = "";
    private boolean relatedPrefixEnable = true;
    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();
        this.setContentView(R.layout.activity_user_collection_parent);
        activity = this;
        Bundle bundle = getIntent().getExtras();
        // Throws if the extra is missing or its text matches no RelatedTypeEnum constant, so the
        // screen cannot open without a valid type.
        relatedType = RelatedTypeEnum.valueOf((String) bundle.get("relatedType"));
        relatedIds = JsonUtils.jsonToObject((String) bundle.get("relatedId"), new TypeToken<List<String>>() {});
        if (bundle.containsKey("relatedNote")) {
            relatedNote = (String) bundle.get("relatedNote");
        }
        if (bundle.containsKey("relatedPrefixEnable")) {
            // The cast unboxes a Boolean, so the extra must be stored as a boolean, not as a
            // string.
            relatedPrefixEnable = (boolean) bundle.get("relatedPrefixEnable");
        }
        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {

        // Runs before the views are looked up; it only touches the ad containers.
        loadAds(activity);

        // =============Basic============
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        // The title text is resolved through the static main activity instance rather than through
        // this activity.
        String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_collection");
        // With the prefix enabled and note "Saved", the title is the prefix, then ": ", then
        // "Saved". With a blank note, the title is the prefix followed by the note unchanged. With
        // the prefix disabled, the title is the note alone.
        this.txtTitle.setText((relatedPrefixEnable ? title + (StringUtils.isNotBlank(relatedNote) ? ": " : "") : "") + relatedNote);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        tabLayout = activity.findViewById(R.id.tabLayout);
        viewPager = activity.findViewById(R.id.fragmentContainer);

        // Create and set the adapter
        pagerAdapter = new PagerAdapter(this, relatedType, relatedIds);
        viewPager.setAdapter(pagerAdapter);
        // Stops the pager from saving and restoring its own state, so it starts on the first page
        // after recreation.
        viewPager.setSaveEnabled(false);

        // Link TabLayout and ViewPager2
        TabLayout requestTabLayout = activity.findViewById(R.id.tabLayout);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(requestTabLayout, viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        // Set the title dynamically from the adapter
                        tab.setText(pagerAdapter.getTitle(position)); // Use the getTitle() method
                    }
                });

        // Must come after setAdapter, since the mediator needs an adapter to build one tab per
        // page and keep the tabs in sync.
        tabLayoutMediator.attach();


        // =============Basic============
        setBookCoverAlpha(0.15f);
        // ============Load and Update Cover by Cache============
        doOnChangeHomeCover();
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        } else if (SubscriptionPlanService.hasRegistered()) {
            LinearLayout bottomLayoutAds = activity.findViewById(R.id.layoutAdViewContainerBottom);
            bottomLayoutAds.setVisibility(View.GONE);
        } else {
            FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, adViewContainerBottom, R.string.tamarind_book_related_bottom, true);
            bannerAdsInstance.setup();
        }
    }
}
