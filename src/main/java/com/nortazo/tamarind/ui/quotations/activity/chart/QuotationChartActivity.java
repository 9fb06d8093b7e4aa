/*
 * Shows a single-column list of the most-starred quotations, fetched from the Firebase-backed news
 * search service, with infinite scroll and a jump-to-top button. onCreate wires up the views and
 * the scroll listener. Each onResume calls fetchDataList, which loads the first page on a worker
 * thread, from a cache or from the service, and hands the rows to the UI thread. Scrolling to the
 * bottom fetches further pages on another thread, sharing the page counter and the lastDocument
 * cursor with the first load, until the list holds MAX_SIZE items. Scroll events travel through
 * the event bus, registered between onStart and onStop, to show or hide the jump-to-top button.
 */
package com.nortazo.tamarind.ui.quotations.activity.chart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.Quotations;
import com.nortazo.tamarind.model.SearchMode;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuotationChartActivity extends NoInternetBarActivity {

    private Activity activity;

    private View root;
    private AlertDialog progressDialog;

    private RecyclerView dataRecyclerView;
    private QuotationsAdapter dataAdapter;
    private RecyclerView.LayoutManager dataRecyclerViewLayoutManager;

    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private ProgressBar progressLoadMore;
    private FloatingActionButton btnClose, btnMoveToTop;
    private TextView txtTitle;
    private LinearLayout layoutSearchResult;
    private AdView mAdView;

    /**
     * One-based page number sent with each query: the first load uses 1, and each scroll load
     * pre-increments it, so the first scroll request asks for page 2.
     */
    private int page = 1;
    /**
     * Stops scroll loads from overlapping: set true in the scroll listener and cleared by the
     * main-thread handler once the worker finishes, whether it succeeded or failed.
     */
    private boolean loadingMore = false;
    /** True while the first page loads in the background. */
    private volatile boolean loading = false;
    /**
     * Cursor of the last row received. Worker threads write it after any non-empty page, and the
     * next scroll query passes it so results continue after that row.
     */
    private DocumentSnapshot lastDocument = null;

    /**
     * Backing list shared with the adapter; it is only changed on the UI thread, through
     * addDataItem inside runOnUiThread.
     */
    private List<Quotations> dataList = new ArrayList<>();

    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();

    /**
     * Cap on loaded items. A scroll load runs only while fewer than 100 are held, so with 99 items
     * one more page is still fetched and the list may end above 100.
     */
    public static final int MAX_SIZE = 100;

    /**
     * Layout manager scroll state, captured in onPause and applied in initDataList when present.
     */
    private Parcelable dataListState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is hidden; the title and close button come from the layout itself.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_quotations_chart);

        this.activity = this;
        this.init(this, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        this.loadAds(activity);
        this.btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        this.progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        this.txtNoData = activity.findViewById(R.id.txtNoData);
        this.progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        this.btnClose = activity.findViewById(R.id.btnClose);
        this.txtTitle = activity.findViewById(R.id.txtTitle);
        this.layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        this.initDataList(activity);
        this.showResult(false);

        // The title is looked up by resource name through a LangUtils built from the main
        // activity's static instance, not from this activity.
        String topFeatureLabel = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_nav_quotations_top_long_text");
        this.txtTitle.setText(topFeatureLabel);

        this.btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                AlphaAnimationUtils.start(buttonView);
                finish();
            }
        });

        this.checkMoveToTopBtn();
        this.doOnChangeHomeCover();
    }

    /**
     * With an empty list, the results layout is hidden and the no-data text is shown if showNodata
     * is set. Otherwise the adapter gets the list, is refreshed and the layout is shown, with the
     * no-data text hidden when the flag is set. init passes false so the text does not appear
     * before the first fetch finishes.
     */
    private void showResult(boolean showNodata) {
        if (CollectionUtils.isEmpty(this.dataList)) {
            this.layoutSearchResult.setVisibility(View.GONE);
            if (showNodata) {
                this.txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            this.dataAdapter.setDataList(this.dataList);
            this.dataAdapter.notifyDataSetChanged();
            this.layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNodata) {
                this.txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        // Spinner shown while the list is built; it is hidden again at the end of this method
        // through hideProgressBar.
        this.progressSearchResult.setVisibility(View.VISIBLE);
        dataRecyclerView = activity.findViewById(R.id.recyclerView);

        {
            // A grid with span count 1 lays the rows out as a single column.
            NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
            dataRecyclerView.setLayoutManager(layoutManager);
            dataRecyclerView.setHasFixedSize(true);
        }

        {
            dataAdapter = new QuotationsAdapter(activity, dataList);
            dataRecyclerView.setAdapter(dataAdapter);
            // Kept so onPause and the restore below can save and apply the scroll position.
            dataRecyclerViewLayoutManager = dataRecyclerView.getLayoutManager();
        }

        // Created on the main thread during onCreate, so the no-argument constructor binds it to
        // the main looper and handleMessage runs there. This lets the worker thread hand the
        // loadingMore reset and the footer spinner hide back to the UI thread.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        this.dataRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Reached the bottom: load the next page in the background, unless one is loading
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Checked before the fetch, not after. Once the cap is reached the
                                // thread skips the query, but the finally block still clears
                                // loadingMore.
                                if (dataList.size() < MAX_SIZE) {
                                    // The query passes the pre-incremented page and the
                                    // lastDocument cursor from the previous page; any exception
                                    // lands in the catch and is only logged.
                                    final Page<Quotations> dataQuotation = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                            .searchQuotationsMostStar(null, null, null, BookType.quotations.name(), null, (++page), getPageSize(), lastDocument, SearchMode.ALMOST);

                                    // An empty page leaves lastDocument unchanged, so the next
                                    // scroll repeats the query from the same cursor with a page
                                    // number one higher.
                                    if (dataQuotation.getRows().size() > 0) {
                                        lastDocument = dataQuotation.getLast();
                                    }
                                    // Rows are appended on the UI thread because dataList is
                                    // shared with the adapter; duplicates are dropped by
                                    // addDataItem.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            addDataItem(dataQuotation.getRows(), false);
                                            dataAdapter.notifyDataSetChanged();
                                            showResult(false);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Runs after success, after a skipped fetch at the cap and after a
                                // failure alike, so the next bottom-reached scroll can start a new
                                // load.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // Posted on every scroll state change, not just at the bottom; onMessageEvent uses
                // it to toggle the jump-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        this.hideProgressBar(this.progressSearchResult);

        try {
            // dataListState is filled only by onPause, so a position is applied only if one was
            // saved before this method runs.
            if (this.dataListState != null) {
                this.dataRecyclerViewLayoutManager.onRestoreInstanceState(this.dataListState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkMoveToTopBtn() {
        this.btnMoveToTop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // After jumping to the first row, the button is hidden two seconds later by a
                    // runnable posted to the main looper.
                    QuotationChartActivity.this.dataRecyclerView.scrollToPosition(0);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                QuotationChartActivity.this.btnMoveToTop.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }, 2000);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Returns the active network, or null when the device reports none; fetchDataList treats null
     * as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (this.dataRecyclerViewLayoutManager != null) {
                // Captured here so initDataList can restore the list position.
                this.dataListState = this.dataRecyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.fetchDataList();
    }

    private void fetchDataList() {
        // Runs on every onResume. Once any items are loaded, coming back to the screen does not
        // reload. An empty list retries on each resume unless a load is still running.
        if (!CollectionUtils.isEmpty(this.dataList) || this.loading) {
            return;
        }
        // Set before the thread starts, so a second onResume during the load returns early; the
        // finally block clears it whatever the outcome.
        this.loading = true;
        this.progressDialog = new SpotsDialog(activity, R.style.Custom);
        this.progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo activeNetwork = getNetwork(activity);
                    if (activeNetwork != null) {
                        // Use cached data when fresh, otherwise query and refresh the cache
                        Page dataQuotation = BookCacheService.getInstance().loadCacheData(QuotationChartActivity.this.activity,
                                        "LAST_DATA_DANH_NGON_CATEGORY_DETAILTOP",
                                        Const._15_MINUTES, new TypeToken<List<Quotations>>() {
                                        });
                        // A null result from loadCacheData is taken as a cache miss. The freshly
                        // queried first page is then stored under the same key, so a later load
                        // can reuse it within the Const._15_MINUTES window.
                        if (dataQuotation == null) {
                            dataQuotation = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .searchQuotationsMostStar(null, null, null, BookType.quotations.name(), null, page, getPageSize(), null, SearchMode.ALMOST);
                            BookCacheService.getInstance()
                                    .saveCacheData(QuotationChartActivity.this.activity,
                                            "LAST_DATA_DANH_NGON_CATEGORY_DETAILTOP",
                                            dataQuotation.getRows());
                        }
                        // Held in a final local so the UI runnable can read it.
                        final List<Quotations> fetchedRows = dataQuotation.getRows();
                        if (dataQuotation.getRows().size() > 0) {
                            lastDocument = dataQuotation.getLast();
                        }
                        QuotationChartActivity.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(fetchedRows, false);
                                dataAdapter.notifyDataSetChanged();
                                // Passing true lets an empty result show the no-data text.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // With no network the user gets an error dialog on the UI thread, and the
                        // list stays empty, so the next onResume tries again.
                        progressDialog.dismiss();
                        QuotationChartActivity.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(QuotationChartActivity.this.activity, "title_error_no_internet");
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    QuotationChartActivity.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the list is still shown or, if it is empty, the no-data
                            // text.
                            showResult(true);
                        }
                    });
                } finally {
                    loading = false;
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Skips a null list and any item already present, as judged by Quotations.equals through
     * contains. Otherwise it inserts the item at the front or appends it. Both callers pass false,
     * so rows keep the service's order.
     */
    private void addDataItem(Quotations quotations, boolean addFirstIndex) {
        if (this.dataList == null) {
            return;
        }
        if (this.dataList.contains(quotations)) {
            return;
        }
        if (addFirstIndex) {
            this.dataList.add(0, quotations);
        } else {
            this.dataList.add(quotations);
        }
    }

    /**
     * Adds each row in order through the single-item overload, so rows repeated across pages are
     * dropped.
     */
    private void addDataItem(List<Quotations> datas, boolean addFirstIndex) {
        for (Quotations data : datas) {
            this.addDataItem(data, addFirstIndex);
        }
    }

    /**
     * Posts the hide to the UI thread so worker threads can call it; an exception while posting is
     * ignored.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Every branch returns Const.PAGE_SIZE_5, so tablets, phones and a failed resource lookup all
     * request the same page size.
     */
    private int getPageSize() {
        try {
            if (this.getResources().getBoolean(R.bool.isTablet)) {
                return Const.PAGE_SIZE_5;
            }
            return Const.PAGE_SIZE_5;
        } catch (Exception e) {
            return Const.PAGE_SIZE_5;
        }
    }

    /**
     * Skips all ad setup when the config cache flags the current app version. Otherwise, users
     * without a registered subscription get a bottom banner, and registered users have the ad
     * container hidden.
     */
    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout frameLayoutAdViewContainerBottom = activity
                    .findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstanceBottomTop = new BannerAdsInstance(this.activity, frameLayoutAdViewContainerBottom, R.string.tamarind_book_related_bottom);
            bannerAdsInstanceBottomTop.setup();
        } else {
            LinearLayout linearLayoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            linearLayoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the screen is visible, so scroll events reach onMessageEvent only
        // between onStart and onStop.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // canScrollVertically(-1) is false at the very top, so the button is hidden there and
            // shown once the list has been scrolled down.
            if (!QuotationChartActivity.this.dataRecyclerView.canScrollVertically(-1)) {
                QuotationChartActivity.this.btnMoveToTop.setVisibility(View.GONE);
            } else {
                QuotationChartActivity.this.btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

}
