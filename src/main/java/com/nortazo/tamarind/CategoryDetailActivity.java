/*
 * Shows the child categories of one parent category in a grid. The parent arrives as JSON in the
 * launching intent's "parentCategory" extra. onCreate decodes it, then init wires the views, ads
 * and title, and initDataList attaches an empty adapter to categoryList. Each onResume calls
 * fetchDataList, which does nothing once the list is filled; otherwise a worker thread reads the
 * per-parent cache or queries the service and posts the rows back to the UI thread, where they are
 * merged into categoryList and showResult switches between the grid and the empty-state text.
 * Scroll position is kept in categoryListState across pause, resume and recreation.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.app.AlertDialog;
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

import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.home.category.listview.CategoryAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CategoryDetailActivity extends NoInternetBarActivity {

    private Activity activity;

    private FloatingActionButton btnClose;

    private TextView txtTitle;

    public String lastCacheCoverUrl = null;

    private AdView mAdView;

    private RecyclerView categoryRecyclerView;

    private RecyclerView.LayoutManager categoryRecyclerViewLayoutManager;

    private ProgressBar progressSearchResult;

    /**
     * Backing list shared with categoryAdapter. It starts empty and is filled only on the UI
     * thread through addDataItem, and a non-empty list is what stops fetchDataList from loading
     * again.
     */
    private List<Category> categoryList = new ArrayList<>();

    private TextView txtNoData;

    private LinearLayout layoutSearchResult;

    private CategoryAdapter categoryAdapter;

    /**
     * Saved scroll state of the layout manager. It is read from the saved bundle in onCreate,
     * refreshed in onPause, and applied both in initDataList and again once the fetched rows
     * arrive.
     */
    private Parcelable categoryListState;

    private AlertDialog progressDialog;

    private View root;

    private Gson gson = new Gson();

    private Category parentCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the scroll state is taken back from the bundle before any view exists; it
        // is applied later, once the layout manager is set up.
        if (savedInstanceState != null) {
            categoryListState = savedInstanceState.getParcelable("categoryListState");
        }

        getSupportActionBar().hide();
        setContentView(R.layout.activity_category_detail);
        activity = this;
        Bundle extrasData = getIntent().getExtras();

        // parentCategory is read by init for the title and by fetchDataList for the id, so it has
        // to be decoded from the extra before init runs.
        String parentCategoryString = (String) extrasData.get("parentCategory");
        Type parentCategoryType = new TypeToken<Category>() {
        }.getType();
        parentCategory = new Gson().fromJson(parentCategoryString, parentCategoryType);
        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);

        // With the list still empty here, showResult(false) only hides the result layout and
        // leaves the no-data text alone until a fetch has finished.
        initDataList(activity);
        showResult(false);

        // The title is the localized genre label, a colon and the parent's name, e.g. a label
        // "Genres" and a parent named "Poetry" give "Genres: Poetry".
        String genres = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_genre");
        String parentCategoryName = parentCategory.getName();
        txtTitle.setText(genres + ": " + parentCategoryName);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        doOnChangeHomeCover();
    }

    /**
     * Chooses between grid and empty state from the content of categoryList. showText is false
     * only for the first call from init, so the no-data text is not shown before any fetch has
     * run; with true, an empty list shows that text and a filled list hides it. A filled list is
     * also pushed into the adapter again.
     */
    private void showResult(boolean showText) {
        if (CollectionUtils.isEmpty(categoryList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showText) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            categoryAdapter.setDataList(categoryList);
            categoryAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showText) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        progressSearchResult.setVisibility(View.VISIBLE);

        // get list recyclerView
        categoryRecyclerView = activity.findViewById(R.id.districtRecyclerView);

        // adapter
        int spanSize = getResources().getBoolean(R.bool.isTablet) ? 4 : 2;
        // The number of columns comes from the isTablet boolean resource: 4 on tablets, 2
        // otherwise.
        NoCrashGridLayoutManager gridLayoutManager = new NoCrashGridLayoutManager(activity, spanSize);
        categoryRecyclerView.setLayoutManager(gridLayoutManager);
        // Tells RecyclerView that item changes don't change its own size, so it can skip
        // re-measuring itself on each update.
        categoryRecyclerView.setHasFixedSize(true);
        categoryAdapter = new CategoryAdapter(activity, categoryList);
        categoryRecyclerView.setAdapter(categoryAdapter);
        // Kept in a field so onPause and onSaveInstanceState can read its scroll state.
        categoryRecyclerViewLayoutManager = categoryRecyclerView.getLayoutManager();
        new Handler() {
            public void handleMessage(Message msg) {
            }
        };
        // Hides the spinner shown at the top of this method; fetchDataList shows it again when it
        // actually loads.
        hideProgressBar(progressSearchResult);

        try {
            // The list is still empty at this point; a failing restore is only printed, and
            // fetchDataList applies the state again once items exist.
            if (categoryListState != null) {
                categoryRecyclerViewLayoutManager.onRestoreInstanceState(categoryListState);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the active network, or null when there is none; fetchDataList treats null as offline
     * and shows an error dialog instead of loading.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(activity.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // save RecyclerView state

            if (categoryRecyclerViewLayoutManager != null) {
                // Captures the current scroll position into the field so a later restore has an
                // up-to-date value; any failure is only printed.
                categoryListState = categoryRecyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (categoryRecyclerViewLayoutManager != null) {
            // Writes the scroll state under the same key onCreate reads back, and only once the
            // layout manager exists.
            outState.putParcelable("categoryListState", categoryRecyclerViewLayoutManager.onSaveInstanceState());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate; fetchDataList itself skips
        // the load when rows are already present.
        fetchDataList();
    }

    private void fetchDataList() {
        // A filled list means the data was loaded earlier in this instance, so coming back to the
        // screen reuses it without another cache read or query.
        if (!CollectionUtils.isEmpty(categoryList)) {
            return;
        }
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        // The cache read and the service query run on this worker thread; every view change is
        // posted back with runOnUiThread.
        final Thread thread = new Thread() {
            public void run() {
                try {
                    NetworkInfo activeNetwork = getNetwork(activity);
                    // A null active network is taken as offline.
                    if (activeNetwork != null) {

                        String genreId = parentCategory.getId();
                        // Cache entries are kept per parent: the key is the fixed prefix followed
                        // by the parent id, e.g. id 42 gives LAST_DATA_CATEGORY_DETAIL42.
                        final String dataCacheKey = "LAST_DATA_CATEGORY_DETAIL" + genreId;
                        Page<Category> searchBizResponse = BookCacheService.getInstance().loadCacheData(activity, dataCacheKey, new TypeToken<List<Category>>() {
                        });

                        // On a cache miss the first page is requested with a page size of 1000, so
                        // one call is meant to bring all children; its rows are then saved under
                        // the same key for the next visit.
                        if (searchBizResponse == null) {
                            int pageIndex = 1;
                            searchBizResponse = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchCategoryByParent(null, genreId, pageIndex, Const.PAGE_SIZE_1000, null);
                            BookCacheService.getInstance().saveCacheData(activity, dataCacheKey, searchBizResponse.getRows());
                        }

                        // The rows are added to categoryList inside the UI runnable, right before
                        // the adapter is told of the change.
                        final List<Category> fetchedRows = searchBizResponse.getRows();
                        // On the UI thread the rows are merged without duplicates and the adapter
                        // is notified. The saved scroll position is then applied now that items
                        // exist, and showResult(true) picks the grid or the no-data text.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(fetchedRows, false);
                                categoryAdapter.notifyDataSetChanged();
                                if (categoryListState != null) {
                                    categoryRecyclerViewLayoutManager.onRestoreInstanceState(categoryListState);
                                }
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);

                            }
                        });

                    } else {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    }
                } catch (Exception ex) {
                    // A failure in the lookup, the query or the cache write is logged and leaves
                    // the list empty, so the next onResume tries again.
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // Runs on every path: success, offline or error. On success the UI runnable
                    // also hides the spinner.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        thread.start();
    }

    /**
     * Adds one category unless the list already holds an equal one (List.contains uses equals).
     * atFirst inserts at index 0; otherwise the category is appended.
     */
    private void addDataItem(Category category, boolean atFirst) {
        if (categoryList == null) {
            return;
        }
        if (categoryList.contains(category)) {
            return;
        }
        if (atFirst) {
            categoryList.add(0, category);
        } else {
            categoryList.add(category);
        }
    }

    /**
     * The parameter shadows the field: the loop reads the passed rows, while each single-item call
     * writes into the field. With atFirst true the order is reversed, e.g. rows A, B, C end up as
     * C, B, A; fetchDataList passes false to keep the fetched order.
     */
    private void addDataItem(List<Category> categoryList, boolean atFirst) {
        for (Category category : categoryList) {
            addDataItem(category, atFirst);
        }
    }

    /**
     * Posts the hide to the UI thread so the worker thread's finally block can call it; any
     * exception from posting is swallowed.
     */
    private void hideProgressBar(final ProgressBar progress) {
        try {
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  progress.setVisibility(View.GONE);
                              }
                          }
            );
        } catch (Exception ex) {
        }
    }

    private void loadAds(Activity activity) {
        final boolean filterAds = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());
        if (filterAds) {
            return;
        }

        // add footer ads
        boolean hasRegistered = SubscriptionPlanService.hasRegistered();
        if (!hasRegistered) {
            FrameLayout containerView = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this.activity, containerView, R.string.tamarind_book_related_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }
}
