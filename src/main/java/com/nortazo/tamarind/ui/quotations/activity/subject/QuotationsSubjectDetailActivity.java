/*
 * Shows a paged list of quotations for one category and/or author passed in the launching intent's
 * extras, loading more rows as the user scrolls to the bottom. Each load runs on a background
 * thread that queries the quotations search service and hands the rows to the UI thread, which
 * merges them into the shared dataList and refreshes the adapter. The first page comes from a
 * short-lived cache when one exists and is otherwise fetched and cached. Later pages carry the
 * last DocumentSnapshot of the previous result as a cursor. The list's scroll position is saved on
 * pause, and a banner ad is set up or its container hidden depending on the subscription state.
 */
package com.nortazo.tamarind.ui.quotations.activity.subject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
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
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.Quotations;
import com.nortazo.tamarind.model.SearchMode;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuotationsSubjectDetailActivity extends NoInternetBarActivity {

    private Activity activity;
    private TextView txtTitle;
    private View root;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private FloatingActionButton btnClose;

    private String title;
    private String categoryId;
    private String authorId;
    private String prefix;
    private AlertDialog progressDialog;

    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;

    private RecyclerView dataRecyclerView;
    private RecyclerView.LayoutManager dataRecyclerViewLayoutManager;
    /**
     * Layout manager state captured in onPause; initDataList restores it only when it is non-null.
     */
    private Parcelable dataListState;
    private QuotationsAdapter dataAdapter;
    /**
     * One-based page counter; the first fetch uses 1, and each load-more pre-increments it before
     * querying.
     */
    private int page = 1;
    /**
     * Guards the scroll listener so only one load-more thread runs at a time; set on the UI thread
     * and cleared by loadMoreHandler.
     */
    private boolean loadingMore = false;
    /**
     * Query cursor: the last document of the most recent non-empty page, passed to the next
     * load-more call so results continue after it.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Backing list shared with the adapter; background threads never modify it directly, all
     * additions happen inside runOnUiThread.
     */
    private List<Quotations> dataList = new ArrayList<>();

    private AdView mAdView;

    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_quotation_subject_detail);
        activity = this;
        Bundle bundle = getIntent().getExtras();
        // The intent must carry extras; each key is optional, and an absent key leaves its field
        // null, which the queries treat as "no filter" for categoryId.
        if (bundle.containsKey("categoryId")) {
            this.categoryId = (String) bundle.get("categoryId");
        }
        if (bundle.containsKey("authorId")) {
            this.authorId = (String) bundle.get("authorId");
        }
        if(bundle.containsKey("prefix")){
            this.prefix = (String) bundle.get("prefix");
        }
        if(bundle.containsKey("title")){
            this.title = (String) bundle.get("title");
        }

        init(this.activity, savedInstanceState);
    }


    private void init(Activity activity, Bundle savedInstanceState) {

        loadAds(activity);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);


        initDataList(activity);
        showResult(false);

        // Plain string concatenation, so a missing extra shows literally, e.g. prefix "Author"
        // with no title gives "Author: null".
        txtTitle.setText(this.prefix + ": " + this.title);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();

            }
        });


        doOnChangeHomeCover();
    }

    /**
     * An empty list hides the result layout; the no-data message is only touched when
     * showMessageNoData is true, so load-more passes false to avoid flashing it.
     */
    private void showResult(boolean showMessageNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showMessageNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            dataAdapter.setDataList(dataList);
            dataAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showMessageNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {

        progressSearchResult.setVisibility(View.VISIBLE);

        dataRecyclerView = activity.findViewById(R.id.recyclerView);
        // A one-column grid behaves as a vertical list.
        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        dataRecyclerView.setLayoutManager(layoutManager);
        dataRecyclerView.setHasFixedSize(true);

        dataAdapter = new QuotationsAdapter(this.activity, dataList);
        dataRecyclerView.setAdapter(dataAdapter);
        dataRecyclerViewLayoutManager = dataRecyclerView.getLayoutManager();

        // Created on the UI thread, so handleMessage runs there, after any runOnUiThread work
        // already queued by the same load-more thread.
        final Handler loadMoreHandler = new Handler() {
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        // load the next page when the list is scrolled to the bottom
        dataRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) returns false once the list cannot move further down, so
                // a scroll-state change at the bottom starts a load unless one is still running.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                // Pre-incrementing moves page forward before the query, e.g. from
                                // 1 to 2 on the first scroll to the bottom; the stored cursor
                                // tells the service where the previous page ended.
                                Page<Quotations> jsonResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).
                                        searchQuotationsNewest(null, authorId, categoryId == null ? null : Arrays.asList(categoryId), BookType.quotations.name(), null, ++page, getPageSize(), lastDocument, SearchMode.ALMOST);

                                // An empty page keeps the old cursor, so a later scroll repeats
                                // the same query rather than passing a null cursor.
                                if (jsonResult.getRows().size() > 0) {
                                    lastDocument = jsonResult.getLast();
                                }
                                // Rows are added to dataList on the UI thread, right before the
                                // adapter is notified.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(jsonResult.getRows(), false);
                                        dataAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception ex) {
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // Always sent, even on failure, so loadingMore is reset and the
                                // spinner hidden; otherwise no further page could ever be
                                // requested.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        hideProgressBar(progressSearchResult);
        try {
            // At onCreate this field is still null for a fresh instance, so restoring only happens
            // when state was captured earlier.
            if (this.dataListState != null) {
                dataRecyclerViewLayoutManager.onRestoreInstanceState(dataListState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no active network; fetchDataList treats null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        //save state
        try {
            if (this.dataRecyclerViewLayoutManager != null) {
                // Captured here so the position can be reapplied by initDataList when
                // dataListState is set.
                this.dataListState = this.dataRecyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Called on every resume, but fetchDataList returns at once when rows are already loaded.
        fetchDataList();
    }

    private void fetchDataList() {
        // Prevents refetching page one after the activity returns from the background and
        // duplicating work.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    if (getNetwork(activity) != null) {
                        Page<Quotations> jsonResult = null;

                        //get cache data
                        String cacheKey = "LAST_DATA_DANH_NGON_CATEGORY_DETAIL" + categoryId + authorId;
                        // A cached result younger than the given age is used as the first page;
                        // only on a miss is the service queried and the result saved.
                        jsonResult = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._15_MINUTES, new TypeToken<List<Quotations>>() {
                        });
                        if (jsonResult == null) {
                            // First page: page is still 1 and no cursor is passed.
                            jsonResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).
                                    searchQuotationsNewest(null, authorId, categoryId == null ? null : Arrays.asList(categoryId), BookType.quotations.name(), null, page, getPageSize(), null, SearchMode.ALMOST);

                            // Only the rows are cached, so a page rebuilt from the cache may have
                            // no cursor, and lastDocument is only set when getLast supplies one.
                            BookCacheService.getInstance().saveCacheData(activity, cacheKey, jsonResult.getRows());
                        }


                        final List<Quotations> fetchedRows = jsonResult.getRows();
                        if (jsonResult.getRows().size() > 0) {
                            lastDocument = jsonResult.getLast();
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(fetchedRows, false);
                                dataAdapter.notifyDataSetChanged();
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Offline: the error dialog is shown on the UI thread, and the list stays
                        // empty so the next resume tries again.
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Any failure still calls showResult(true) so the no-data message appears
                    // instead of a blank screen.
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(true);
                        }
                    });
                } finally {
                    // Runs on both success and failure so the loading indicator never stays
                    // visible.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Skips items already present according to List.contains (equals), so overlapping pages do not
     * duplicate rows; atTop inserts at index 0 instead of appending.
     */
    private void addDataItem(Quotations item, boolean atTop) {
        if (this.dataList == null) {
            return;
        }
        if (this.dataList.contains(item)) {
            return;
        }
        if (atTop) {
            this.dataList.add(0, item);
        } else {
            this.dataList.add(item);
        }
    }

    /**
     * Adds in the order received; with atTop true each item goes to the front, so the batch ends
     * up reversed.
     */
    private void addDataItem(List<Quotations> items, boolean atTop) {
        for (Quotations item : items) {
            addDataItem(item, atTop);
        }
    }

    private void hideProgressBar(final ProgressBar progress) {
        try {
            // Posted to the UI thread so background threads can call this method safely.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Every branch, including a missing isTablet resource, yields PAGE_SIZE_5.
     */
    private int getPageSize() {
        try {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                return Const.PAGE_SIZE_5;
            }
            return Const.PAGE_SIZE_5;
        } catch (Exception e) {
            return Const.PAGE_SIZE_5;
        }
    }

    private void loadAds(Activity activity) {
        String version = AppUtils.getVersion();
        // Ads are skipped entirely when the config filter matches this app version; otherwise
        // non-registered users get a bottom banner and registered users have the container hidden.
        if (ConfigCacheService.isFilterCopyright(version)) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout layoutAdContainer = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAds = new BannerAdsInstance(this, layoutAdContainer, R.string.tamarind_book_related_bottom);
            bannerAds.setup();
        } else {
            LinearLayout adContainer = activity.findViewById(R.id.layoutAdViewContainerBottom);
            adContainer.setVisibility(View.GONE);
        }
    }


}
