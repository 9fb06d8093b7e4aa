/*
 * Shows a swipeable carousel of quotations in a ViewPager2, with ads, a close button and five
 * navigation tiles around it. The quotation list, selected position and paging cursor live in
 * static fields, so they survive when the activity is left and reopened. Each onResume rebuilds
 * the views and the pager. The first page comes from a seven-day cache or, on a miss, from a
 * Firebase-backed search weighted by favourite subjects, and is shuffled before it is appended on
 * the UI thread. Selecting one of the last two items starts a guarded background load of the next
 * page, and event-bus events registered between onStart and onStop step the pager forward or back.
 */
package com.nortazo.tamarind.ui.quotations.activity.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.CategoryType;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.Quotations;
import com.nortazo.tamarind.model.RealmFavouriteSubject;
import com.nortazo.tamarind.model.SearchMode;
import com.nortazo.tamarind.model.event.OnNextPageEvent;
import com.nortazo.tamarind.model.event.OnPreviousPageEvent;
import com.nortazo.tamarind.repository.FavouriteSubjectRepository;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.quotations.activity.chart.QuotationChartActivity;
import com.nortazo.tamarind.ui.quotations.activity.home.highlight.HighlightQuotationsAdapter;
import com.nortazo.tamarind.ui.quotations.activity.subject.QuotationsAlphabetActivity;
import com.nortazo.tamarind.ui.quotations.activity.subject.QuotationsSubjectActivity;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @see /res/layout/activity_quotations_slideshow.xml
 * */
public class QuotationsSlideShowActivity extends NoInternetBarActivity {
    /**
     * Shared by every instance of the activity and kept across restarts of it. Only UI-thread code
     * appends to it, through addDataItem, and the adapter is handed this same list reference.
     */
    private static List<Quotations> dataListHighlight = new ArrayList<>();
    /**
     * Last selected pager position. onResume restores it without animation, so reopening the
     * screen returns to the same quotation.
     */
    private static int lastHighlightIdx = 0;
    /**
     * Paging cursor passed to searchQuotationsNewest. It moves to a page's last document only when
     * that page has rows, so an empty page leaves the cursor where it was.
     */
    private static DocumentSnapshot lastDocument;
    private static Random quotationsCoverRandom = new Random();
    /**
     * URL of the cover now shown. When a random pick produces the same URL again, the reload is
     * skipped.
     */
    private static String lastHighlightCover;
    /**
     * True while a load-more request is in flight, so repeated selections near the end start only
     * one background fetch. The offline return, the successful append and the catch block each
     * reset it.
     */
    private static AtomicBoolean isLoadingMore = new AtomicBoolean(false);

    // Region: widgets
    private Activity activity;
    private FloatingActionButton btnClose;
    private ViewPager2 viewPagerHighlight;
    private HighlightQuotationsAdapter highlightAdapter;
    private LinearLayout layoutHighlight;
    private ProgressBar progressHighlight;
    /**
     * Kept so that a later onResume can unregister the previous callback before registering a new
     * one. Without that, every resume would add another listener and each page change would
     * trigger several loads.
     */
    private ViewPager2.OnPageChangeCallback highlightPageCallback;
    // EndRegion: widgets

    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only inflates the layout and hides the action bar. All view lookup and wiring happens in
        // onResume through initView, so that setup runs again on every resume.
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_quotations_slideshow);
        activity = this;
    }

    /**
     * Sets up the views in a fixed order: the ad banner, the close button, the navigation tiles,
     * and last the carousel, which needs the layout and progress views found first.
     */
    private void initView() {
        loadAds(activity);

        btnClose = activity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        checkNavigation();
        // Its callback returns false and does no work. fetchDataListHighlight posts an empty
        // Message to it when a fetch is skipped, finishes or fails.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                return false;
            }
        });
        initHighlight(activity, handler);
    }

    /**
     * Returns null when no network is active; both fetch paths treat null as offline and show the
     * no-internet dialog.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Shows or hides the section from rows already in the static list before any fetch starts, so
     * a returning visit displays earlier rows at once. On the first resume highlightAdapter is
     * still null, so only visibility and the cover change.
     */
    private void initHighlight(Activity activity, Handler handler) {
        progressHighlight = activity.findViewById(R.id.progressHighlight);
        layoutHighlight = activity.findViewById(R.id.layoutHighlight);
        showResultHighlight();
        initDataListHighlight(activity, handler);
    }

    private void initDataListHighlight(Activity activity, Handler handler) {
        viewPagerHighlight = activity.findViewById(R.id.highlightContainer);

        // Set up adapter on current view pager
        highlightAdapter = new HighlightQuotationsAdapter(this, dataListHighlight, viewPagerHighlight);
        viewPagerHighlight.setAdapter(highlightAdapter);

        // Configuring Transformation
        viewPagerHighlight.setOffscreenPageLimit(3);
        viewPagerHighlight.setClipChildren(false);
        viewPagerHighlight.setClipToPadding(false);
        // Child 0 of a ViewPager2 is its inner RecyclerView; the over-scroll glow is disabled on
        // it.
        viewPagerHighlight.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);
        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        // Puts a 20-pixel margin between pages before the scale transform below is applied.
        compositePageTransformer.addTransformer(new MarginPageTransformer(20));
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                try {
                    // Scales card height by distance from centre. At position 0, r is 1 and scaleY
                    // is 0.99; at ±0.5 it is 0.92; at ±1, r is 0 and scaleY is 0.85. At ±2, r
                    // becomes -1, giving 0.71.
                    float r = 1 - Math.abs(position);
                    page.setScaleY(0.85f + r * 0.14f);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        // Apply transformation
        viewPagerHighlight.setPageTransformer(compositePageTransformer);
        // Restores the saved index. onResume repeats this without animation once initView has
        // returned.
        viewPagerHighlight.setCurrentItem(lastHighlightIdx);
        if (highlightPageCallback != null) {
            viewPagerHighlight.unregisterOnPageChangeCallback(highlightPageCallback);
        }
        highlightPageCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                try {
                    int currentIdx = viewPagerHighlight.getCurrentItem();
                    // Persisting on current index
                    lastHighlightIdx = currentIdx;

                    // Triggers a load once the selection is within the last two items. With 5
                    // rows, the threshold is 2, so selecting index 3 or 4 calls loadMorePage.
                    if (currentIdx > dataListHighlight.size() - 3) {
                        loadMorePage();
                    }

                    // The cover may change on every page selection because a new random index is
                    // drawn each time.
                    changeHighlightBlurBackground();
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        };
        viewPagerHighlight.registerOnPageChangeCallback(highlightPageCallback);

        // Load first page data
        fetchDataListHighlight(handler);
    }

    /**
     * Substitutes a random number from 1 to N into the cover URL format setting, where N is the
     * image-size setting read as a Double and truncated. With N = 12, nextInt(12) gives 0 to 11,
     * so indexes 1 to 12 are possible. If either setting is absent its value is null and the call
     * throws; both callers catch and log it.
     */
    @SuppressWarnings("unchecked")
    private void changeHighlightBlurBackground() {
        String urlFormat = ConfigCacheService.hasSettingKey("SETTING_QUOTATIONS_COVER_IMAGE_URL")
                ? (String) ConfigCacheService.getSettingValue("SETTING_QUOTATIONS_COVER_IMAGE_URL")
                : null;
        Double imageSize = ConfigCacheService.hasSettingKey("SETTING_QUOTATIONS_COVER_IMAGE_SIZE")
                ? (Double) ConfigCacheService.getSettingValue("SETTING_QUOTATIONS_COVER_IMAGE_SIZE")
                : null;
        int randomIdx = quotationsCoverRandom.nextInt(imageSize.intValue()) + 1;
        String coverUrl = String.format(urlFormat, randomIdx);
        if (coverUrl.equals(lastHighlightCover)) {
            return;
        }
        lastHighlightCover = coverUrl;

        ImageView imgCover = activity.findViewById(R.id.imgCover);
        // Glide is bound to the application context, not the activity. The default drawable
        // appears when loading fails or the URL is null.
        Glide
                .with(activity.getApplicationContext())
                .load(coverUrl)
                .apply(GlideConst.defaultRequestOptions())
                .error(R.drawable.default_image)
                .fallback(R.drawable.default_image)
                .into(imgCover);
    }

    /**
     * Hides the section while the list is empty. Otherwise it hands the same list back to the
     * adapter, redraws every item, shows the section and may swap the cover.
     */
    private void showResultHighlight() {
        if (CollectionUtils.isEmpty(dataListHighlight)) {
            layoutHighlight.setVisibility(View.GONE);
        } else {
            if (highlightAdapter != null) {
                highlightAdapter.setDataList(dataListHighlight);
                highlightAdapter.notifyDataSetChanged();
            }
            layoutHighlight.setVisibility(View.VISIBLE);

            try {
                changeHighlightBlurBackground();
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns early when the static list already holds rows, so only the first visit in a process
     * fetches. Later resumes reuse those rows and rely on load-more.
     */
    private void fetchDataListHighlight(Handler handler) {
        if (!CollectionUtils.isEmpty(dataListHighlight)) {
            handler.sendMessage(new Message());
            return;
        }

        progressHighlight.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    // On the offline path this returns from inside the try, so the finally block
                    // still runs: it hides the progress bar and sends a second message.
                    NetworkInfo netInfo = getNetwork(activity);
                    if (netInfo == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });

                        handler.sendMessage(new Message());
                        return;
                    }

                    // Collects the ids of the first Const.PAGE_SIZE_3 favourite subjects to steer
                    // the initial search. The repository gets the application context rather than
                    // the activity.
                    Page<RealmFavouriteSubject> favouriteSubjectPage = new FavouriteSubjectRepository(MyApplication.getAppContext().getApplicationContext())
                        .getAll(0, Const.PAGE_SIZE_3);
                    List<String> favouriteSubjectIds = new ArrayList<>();
                    for (RealmFavouriteSubject element: favouriteSubjectPage.getRows()) {
                        favouriteSubjectIds.add(element.getId());
                    }

                    page = 1;
                    // Tries the cached rows first, passing Const.SEVEN_DAY. A null result counts
                    // as a miss and falls through to a live search.
                    Page<Quotations> resultPage = BookCacheService.getInstance().loadCacheData(
                        activity,
                        "LAST_DATA_DANH_NGON_HIGHLIGHT",
                        Const.SEVEN_DAY,
                        new TypeToken<List<Quotations>>(){}
                    );
                    if (resultPage == null) {
                        // On a miss, searches page 1 with the favourite ids, the current cursor
                        // and Const.PAGE_SIZE_5. The returned rows are saved under the same cache
                        // key, so the next cold start can skip the network.
                        resultPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchQuotationsNewest(
                            null,
                            null,
                            favouriteSubjectIds,
                            BookType.quotations.name(),
                            null,
                            page,
                            Const.PAGE_SIZE_5,
                            lastDocument,
                            SearchMode.ALMOST
                        );
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_DANH_NGON_HIGHLIGHT", resultPage.getRows());
                    }

                    // Mix data
                    List<Quotations> mixedList = mixCacheQuotations(resultPage.getRows());

                    if (resultPage.getRows().size() > 0) {
                        lastDocument = resultPage.getLast();
                    }

                    // Appending, redrawing and hiding progress are posted to the main thread
                    // because these views may only be touched there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(mixedList, false);
                            showResultHighlight();
                            progressHighlight.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    hideProgressBar(progressHighlight);
                    handler.sendMessage(new Message());
                }
            }
        }.start();
    }

    /**
     * Unlike the first fetch, this uses no favourite ids, no cache and no shuffling. The check and
     * set of the flag happen on the UI thread inside the page callback.
     */
    private void loadMorePage() {
        if (isLoadingMore.get()) {
            return;
        }
        isLoadingMore.set(true);

        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo netInfo = getNetwork(activity);
                    if (netInfo == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });

                        isLoadingMore.set(false);
                        return;
                    }

                    Page<Quotations> resultPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchQuotationsNewest(
                        null,
                        null,
                        null,
                        BookType.quotations.name(),
                        null,
                        ++page,
                        Const.PAGE_SIZE_5,
                        lastDocument,
                        SearchMode.ALMOST
                    );
                    if (resultPage.getRows().size() > 0) {
                        lastDocument = resultPage.getLast();
                    }

                    // The flag is released only after the rows are appended, so selections made
                    // before then cannot start an overlapping fetch. Duplicate rows are dropped by
                    // addDataItem.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(resultPage.getRows(), false);
                            showResultHighlight();
                            isLoadingMore.set(false);
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    isLoadingMore.set(false);
                }
            }
        }.start();
    }

    /**
     * Wires five tiles. The first opens QuotationsAlphabetActivity with the subject category type.
     * The next three open QuotationsSubjectActivity with the topic type. Each of these four sends
     * a fixed parentId, the category type and a localized title as extras. The fifth opens the
     * chart screen with no extras. Any exception in a handler is logged, so a failed tap shows
     * only the press animation.
     */
    private void checkNavigation() {
        LinearLayout layoutNavChuDe = activity.findViewById(R.id.layoutNavChuDe);
        LinearLayout layoutNavHanVan = activity.findViewById(R.id.layoutNavHanVan);
        LinearLayout layoutNavNgonTinh = activity.findViewById(R.id.layoutNavNgonTinh);
        LinearLayout layoutNavCaDao = activity.findViewById(R.id.layoutNavCaDao);
        LinearLayout layoutNavBxh = activity.findViewById(R.id.layoutNavBxh);

        layoutNavChuDe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, QuotationsAlphabetActivity.class);
                    bundle.putString("parentId", "845c5c6e926a2623c3465004ec979906");
                    bundle.putString("categoryType", CategoryType.subject.name());
                    // The title is resolved through LangUtils built on
                    // MainActivity.mainActivityInstance, not on this activity.
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_quotations_subject_alphabet"));
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        layoutNavHanVan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, QuotationsSubjectActivity.class);
                    bundle.putString("parentId", "a6b16a4696233419c0951501e0fbf350");
                    bundle.putString("categoryType", CategoryType.topic.name());
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_quotations_chinese"));
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        layoutNavNgonTinh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, QuotationsSubjectActivity.class);
                    bundle.putString("parentId", "1cfe9c91de4f511110aa760a9169fd51");
                    bundle.putString("categoryType", CategoryType.topic.name());
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_quotations_romance"));
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        layoutNavCaDao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, QuotationsSubjectActivity.class);
                    bundle.putString("parentId", "e91eef059a29580addf8ca7c9727e778");
                    bundle.putString("categoryType", CategoryType.topic.name());
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_quotations_proverb"));
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        layoutNavBxh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, QuotationChartActivity.class);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Repeats the full view setup on every resume, then jumps back to the saved index. The
        // inner try keeps a failure there separate from a failure in initView.
        super.onResume();

        try {
            initView();

            try {
                viewPagerHighlight.setCurrentItem(lastHighlightIdx, false);
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Moves one page forward, clamped to the last index. With 10 rows at index 9, min(10, 9) keeps
     * it at 9. The resulting page selection also runs the load-more check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNextPageEvent event) {
        try {
            int currentIdx = viewPagerHighlight.getCurrentItem();
            int nextIdx = Math.min(currentIdx + 1, dataListHighlight.size() - 1);
            viewPagerHighlight.setCurrentItem(nextIdx);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Moves one page back, clamped at 0, so a previous-page event on the first item does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnPreviousPageEvent event) {
        try {
            int currentIdx = viewPagerHighlight.getCurrentItem();
            int nextIdx = Math.max(currentIdx - 1, 0);
            viewPagerHighlight.setCurrentItem(nextIdx);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so page events are received only while the
        // screen is visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Drops any item already present, using Quotations.equals through contains, so overlapping
     * pages add no repeats. Every caller in this class passes false and appends.
     */
    private void addDataItem(Quotations data, boolean atHead) {
        if (dataListHighlight == null) {
            return;
        }
        if (dataListHighlight.contains(data)) {
            return;
        }

        if (atHead) {
            dataListHighlight.add(0, data);
        } else {
            dataListHighlight.add(data);
        }
    }

    /**
     * Adds items in order. With atHead true, each item would go to the front, so [A, B] would end
     * up as B, A ahead of the existing rows.
     */
    private void addDataItem(List<Quotations> list, boolean atHead) {
        for (Quotations data: list) {
            addDataItem(data, atHead);
        }
    }

    /**
     * Draws a random index from a shrinking copy and moves that element out. For example, [A, B,
     * C] with picks 1 then 0 gives B, then A, then C. The source list is left untouched, and any
     * exception returns it unshuffled.
     */
    private List<Quotations> mixCacheQuotations(List<Quotations> sourceList) {
        try {
            int elementsRemaining = sourceList.size();
            List<Quotations> cloneList = new ArrayList<>(sourceList);
            List<Quotations> mixedList = new ArrayList<>();

            Random random = new Random();
            for (int i = 0; i < elementsRemaining; i++) {
                int index = random.nextInt(cloneList.size());
                mixedList.add(cloneList.get(index));
                cloneList.remove(index);
            }

            return mixedList;
        } catch (Exception e) {
            return sourceList;
        }
    }

    /**
     * Posts the visibility change to the UI thread because it is called from the fetch thread.
     * Errors from posting are silently ignored.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, adViewContainerBottom, R.string.tamarind_book_related_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }
}
