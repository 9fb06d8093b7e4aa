/*
 * Shows a grid of categories chosen by the parent id, category type, alphabet and title passed as
 * intent extras. On each resume, if the list is still empty, a background thread loads the first
 * page from a seven-day cache or from the search service and caches it. Scrolling to the bottom
 * then starts another thread that asks for the next page, using the page counter and the last row
 * of the previous page as a cursor. Every result is merged into the shared categoryList on the UI
 * thread, skipping rows already present. The scroll position is saved in a static field on pause
 * and restored when the list is built.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.quotations.activity.subject.listview.SubjectAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class QuotationsSubjectActivity extends NoInternetBarActivity {
    public static final String CHU_DE_PARENT_ID = "845c5c6e926a2623c3465004ec979906";
    public static final String NGON_TINH_PARENT_ID = "1cfe9c91de4f511110aa760a9169fd51";
    public static final String CA_DAO_PARENT_ID = "e91eef059a29580addf8ca7c9727e778";
    public static final String HAN_HOC_PARENT_ID = "a6b16a4696233419c0951501e0fbf350";
    /**
     * Page counter that starts at 1, the page the first load asks for; each load-more
     * pre-increments it, so the first load-more asks for page 2.
     */
    private int page = 1;
    /**
     * Stops a second load-more while one is running; the scroll listener sets it on the UI thread
     * and the Handler clears it once the worker thread ends.
     */
    private boolean loadingMore = false;
    /**
     * Cursor for the next request; it is set from page.getLast() only when a page has rows, so an
     * empty page keeps the old cursor.
     */
    private DocumentSnapshot lastDocument = null;
    private RecyclerView categoryRecyclerView;
    private AlertDialog progressDialog;
    private RecyclerView.LayoutManager categoryRecyclerViewLayoutManager;
    private SubjectAdapter categoryAdapter;
    /**
     * The adapter receives this same list, and fetchDataList skips loading whenever it already
     * holds items.
     */
    private List<Category> categoryList = new ArrayList<>();
    private String parentId = "";
    private String categoryType = "";
    private String alphabet = "";
    private String relatedNote = "";
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private ProgressBar progressLoadMore;
    private FloatingActionButton btnClose;
    private TextView txtTitle;
    private Activity activity;
    private View root;
    public String lastCacheCoverUrl = null;
    private LinearLayout layoutSearchResult;

    /**
     * Static, so the saved scroll state outlives this instance and is applied by the next one that
     * builds its list.
     */
    private static Parcelable categoryListState;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_quotation_subject);
        activity = this;
        Bundle bundle = getIntent().getExtras();
        // Each extra is read only when present; a missing key leaves the field at its empty-string
        // default.
        if (bundle.containsKey("parentId")) {
            this.parentId = (String) bundle.get("parentId");

        }
        if (bundle.containsKey("categoryType")) {
            this.categoryType = (String) bundle.get("categoryType");

        }
        if (bundle.containsKey("alphabet")) {
            this.alphabet = (String) bundle.get("alphabet");
        }
        if (bundle.containsKey("relatedNote")) {
            this.relatedNote = (String) bundle.get("relatedNote");
        }

        // Runs after the extras are read, because init sets the title from relatedNote and the
        // list setup depends on these fields.
        this.init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        this.loadAds(activity);
        this.progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        this.txtNoData = activity.findViewById(R.id.txtNoData);
        this.progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        this.btnClose = activity.findViewById(R.id.btnClose);
        this.txtTitle = activity.findViewById(R.id.txtTitle);
        this.layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);

        // Must come before showResult, which calls categoryAdapter when the list already holds
        // items.
        this.initDataList(activity);
        this.showResult(false);

        txtTitle.setText(this.relatedNote);
        this.btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                QuotationsSubjectActivity.this.finish();
            }
        });

        this.doOnChangeHomeCover();
    }

    /**
     * The flag decides whether the no-data label is touched: with an empty list and true the
     * results are hidden and the label shown; with items and true the label is hidden. Load-more
     * passes false, so it never changes the label.
     */
    private void showResult(boolean dataIsEmpty) {
        if (CollectionUtils.isEmpty(categoryList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (dataIsEmpty) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            categoryAdapter.setDataList(categoryList);
            categoryAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (dataIsEmpty) {
                txtNoData.setVisibility(View.GONE);
            }

        }
    }


    private void initDataList(Activity activity) {
        progressSearchResult.setVisibility(View.VISIBLE);
        categoryRecyclerView = activity.findViewById(R.id.dataRecyclerView);
        // Four columns on tablets, two otherwise.
        int gridViewCol = getResources().getBoolean(R.bool.isTablet) ? 4 : 2;
        NoCrashGridLayoutManager categoryRecyclerViewLayoutManagerByAlphabet = new NoCrashGridLayoutManager(activity, gridViewCol);
        categoryRecyclerView.setLayoutManager(categoryRecyclerViewLayoutManagerByAlphabet);
        categoryRecyclerView.setHasFixedSize(true);

        categoryAdapter = new SubjectAdapter(activity, categoryList);
        categoryRecyclerView.setAdapter(categoryAdapter);

        categoryRecyclerViewLayoutManager = categoryRecyclerView.getLayoutManager();

        // Created on the UI thread, so handleMessage runs there and can hide the load-more spinner
        // once the worker thread signals it is done.
        final Handler hd = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        categoryRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A false result for direction 1 means the list cannot scroll further down. A
                // scroll state change at that point starts a background request unless one is
                // still running.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The local page hides the page field; the field is
                                // pre-incremented before the call, so it moves ahead even if the
                                // request throws.
                                Page<Category> page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchCategoryByParentAndType(null,
                                                parentId,
                                                categoryType,
                                                alphabet,
                                                ++QuotationsSubjectActivity.this.page,
                                                getPageSize(),
                                                lastDocument);

                                // Only a non-empty page moves the cursor, so reaching the end
                                // leaves it on the last row already loaded.
                                if (page.getRows().size() > 0) {
                                    lastDocument = page.getLast();
                                }

                                // Rows are merged into categoryList on the UI thread, right before
                                // the adapter is told about the change.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        addDataItem(page.getRows(), false);
                                        categoryAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Sent in finally, so the loading flag is reset after both success
                                // and failure.
                                hd.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        //Restore the previous state and data of the current recycler view
        try {
            // Restores only when an earlier onPause saved a state; any exception is printed and
            // ignored.
            if (categoryListState != null)
                categoryRecyclerViewLayoutManager.onRestoreInstanceState(categoryListState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no active network, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        return ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }


    @Override
    public void onPause() {
        super.onPause();

        //Backup the state of the current recycler view
        try {
            // Saves the layout manager state into the static field so the next initDataList can
            // restore it.
            if (categoryRecyclerViewLayoutManager != null)
                categoryListState = categoryRecyclerViewLayoutManager.onSaveInstanceState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, but fetchDataList returns at once after the list has items, so
        // loading repeats only while it is empty.
        this.fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(categoryList)) {
            return;
        }
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo networkInfo = getNetwork(activity);

                    if (networkInfo != null) {

                        // The key joins parentId and alphabet; categoryType is not part of it.
                        String cacheKey = "LAST_DATA_DANH_NGON_CATEGORY_DETAIL" + parentId + alphabet;
                        // Returns null when no usable entry exists within seven days; then page 1
                        // is fetched with no cursor and its rows are written to the cache.
                        Page<Category> page = BookCacheService.getInstance().loadCacheData(activity,
                                cacheKey,
                                Const.SEVEN_DAY, new TypeToken<List<Category>>() {
                                }
                        );
                        if (page == null) {
                            page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .searchCategoryByParentAndType(
                                            null,
                                            parentId,
                                            categoryType,
                                            alphabet,
                                            1,
                                            getPageSize(),
                                            null);
                            //Save new data into cache
                            BookCacheService.getInstance().saveCacheData(activity, cacheKey, page.getRows());
                        }

                        // Final copy of the rows for use inside the UI Runnable.
                        final List<Category> fetchedRows = page.getRows();
                        if (page.getRows().size() > 0) {
                            lastDocument = page.getLast();
                        }
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                addDataItem(fetchedRows, false);
                                categoryAdapter.notifyDataSetChanged();
                                // Passing true lets an empty first result show the no-data label.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });

                    } else {

                        // Offline branch: the dialog is dismissed and an error dialog shown on the
                        // UI thread; finally dismisses it again.
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    // On any failure the UI still refreshes with true, so an empty list shows the
                    // no-data label.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showResult(true);
                        }
                    });
                } finally {
                    // Runs on every path, so the first-load spinner is always hidden when the
                    // thread ends.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Rows already in the list, by Category.equals, are skipped, so a row returned twice appears
     * once; isFirst puts the row at the front instead of the end.
     */
    private void addDataItem(Category category, boolean isFirst) {
        if (categoryList == null) {
            return;
        }
        if (categoryList.contains(category)) {
            return;
        }
        if (isFirst) {
            categoryList.add(0, category);
        } else {
            categoryList.add(category);
        }
    }

    /**
     * The parameter hides the field; each row goes through the single-row overload into the field.
     * With isFirst true each row is put at index 0, so [a, b] ends up as b, a, followed by the old
     * items.
     */
    private void addDataItem(List<Category> categoryList, boolean isFirst) {
        for (Category category : categoryList) {
            addDataItem(category, isFirst);
        }
    }

    /**
     * Posts to the UI thread, so worker threads can call it; any exception from posting is
     * swallowed.
     */
    private void hideProgressBar(final ProgressBar progressBar) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Both branches and the fallback give PAGE_SIZE_50, so tablets and phones ask for pages of the
     * same size.
     */
    private int getPageSize() {
        try {
            return getResources().getBoolean(R.bool.isTablet) ? Const.PAGE_SIZE_50 : Const.PAGE_SIZE_50;
        } catch (Exception e) {
            return Const.PAGE_SIZE_50;
        }
    }


    /**
     * No ads at all when the config filter matches this app version; otherwise users without a
     * subscription get a bottom banner, and subscribers have the ad container hidden.
     */
    private void loadAds(Activity activity) {
        String appVersion = AppUtils.getVersion();
        if (ConfigCacheService.isFilterCopyright(appVersion)) {
            return;
        }
        if (SubscriptionPlanService.hasRegistered() == false) {
            FrameLayout adViewContainer = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAds = new BannerAdsInstance(this.activity, adViewContainer, R.string.tamarind_book_related_bottom);
            bannerAds.setup();
        } else {
            //Just hide the ads container if user has subscribed
            LinearLayout adViewContainer = activity.findViewById(R.id.layoutAdViewContainerBottom);
            adViewContainer.setVisibility(View.GONE);
        }

    }
}
