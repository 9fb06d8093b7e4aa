/*
 * Shows a grid of categories chosen by an explicit list of ids rather than by a parent. onCreate
 * decodes the ids from the "relatedIds" JSON extra and an optional "relatedNote" for the title.
 * init then sets up ads, the title and an empty CategoryDynamicAdapter over categoryList. Each
 * onResume calls fetchDataList, which loads only while the list is empty: a worker thread reads
 * the cache keyed by the id list or asks the service for those ids, then posts the rows to the UI
 * thread to be merged and shown.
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.search.category.listview.CategoryDynamicAdapter;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class CategoryGroupActivity extends NoInternetBarActivity {

    private Activity activity;

    private FloatingActionButton btnClose;

    private TextView txtTitle;

    public String lastCacheCoverUrl = null;

    private AdView mAdView;

    private RecyclerView categoryRecyclerView;

    private RecyclerView.LayoutManager categoryRecyclerViewLayoutManager;

    private ProgressBar progressSearchResult;

    /**
     * Ids to load, decoded from the intent; the list is also serialized into the cache key.
     */
    private List<String> categoryIds = new ArrayList<>();

    /**
     * Shared with the adapter and filled only on the UI thread; once it is non-empty,
     * fetchDataList has nothing to do.
     */
    private List<Category> categoryList = new ArrayList<>();

    private TextView txtNoData;

    private LinearLayout layoutSearchResult;

    private CategoryDynamicAdapter categoryAdapter;

    /**
     * Scroll state taken in onPause. It is not written to or read from the instance-state bundle,
     * so it only carries across pause and resume of this instance.
     */
    private Parcelable categoryListState;

    private AlertDialog progressDialog;

    private View root;

    private Gson gson = new Gson();

    private String relatedNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        getSupportActionBar().hide();
        setContentView(R.layout.activity_category_detail);
        activity = this;
        Bundle extrasData = getIntent().getExtras();

        // The extra must hold a JSON array of id strings; the order of the ids is kept and becomes
        // part of the cache key.
        String parentRelatedIdsString = (String) extrasData.get("relatedIds");
        categoryIds = JsonUtils.jsonToObject(parentRelatedIdsString, new TypeToken<List<String>>() {
        });
        // "relatedNote" is optional. Without it, the title shows only the prefix.
        if (extrasData.containsKey("relatedNote")) {
            relatedNote = (String) extrasData.get("relatedNote");
        }

        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);

        // showResult runs before initDataList creates the adapter. Because categoryList is still
        // empty, it only hides the result layout and never reaches the adapter.
        showResult(false);
        initDataList(activity);

        String genres = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_genre");
        // With a note the title is the label, a colon and the note, e.g. "Genres: Classics";
        // without one it is the localized label alone.
        txtTitle.setText(relatedNote != null ? genres + ": " + relatedNote : genres);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        doOnChangeHomeCover();
    }

    /**
     * showResult(false) leaves the no-data text alone for the call made before any fetch. With
     * true, that text is shown on an empty list and hidden otherwise, and a filled list is pushed
     * into the adapter again.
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
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 2);
        // Always two columns, whatever the device, using the plain GridLayoutManager.
        categoryRecyclerView.setLayoutManager(gridLayoutManager);
        categoryRecyclerView.setHasFixedSize(true);
        categoryAdapter = new CategoryDynamicAdapter(activity, categoryList);
        categoryRecyclerView.setAdapter(categoryAdapter);
        // Kept in a field so onPause can read the scroll state.
        categoryRecyclerViewLayoutManager = categoryRecyclerView.getLayoutManager();
        new Handler() {
            public void handleMessage(Message msg) {
            }
        };
        // Hides the spinner shown at the top of this method; fetchDataList shows it again when it
        // loads.
        hideProgressBar(progressSearchResult);

        try {
            if (categoryListState != null) {
                categoryRecyclerViewLayoutManager.onRestoreInstanceState(categoryListState);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the active network or null; null makes fetchDataList show the offline dialog.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(activity.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the current scroll position in the field; any failure is only printed.
        try {
            // save RecyclerView state
            categoryListState = categoryRecyclerViewLayoutManager.onSaveInstanceState();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume calls the loader, which returns at once when rows are already loaded.
        fetchDataList();
    }

    private void fetchDataList() {
        // Rows already present mean no new cache read or query.
        if (!CollectionUtils.isEmpty(categoryList)) {
            return;
        }
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        final Thread thread = new Thread() {
            public void run() {
                try {
                    NetworkInfo activeNetwork = getNetwork(activity);
                    if (activeNetwork != null) {
                        // The key is the prefix plus the JSON form of the id list. The same ids in
                        // another order, or with one id more, therefore map to a separate cache
                        // entry.
                        final String dataCacheKey = "LAST_DATA_CATEGORY_DETAILGROUP" + JsonUtils.objectToJson(categoryIds);
                        Page<Category> searchBizResponse = BookCacheService.getInstance().loadCacheData(activity, dataCacheKey, new TypeToken<List<Category>>() {
                        });
                        // On a miss the service is asked for exactly these ids. The rows are
                        // wrapped in a Page so that both paths read getRows the same way, and they
                        // are then cached under the key.
                        if (searchBizResponse == null) {
                            List<Category> rows = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getCategories(categoryIds);
                            searchBizResponse = new Page<>(rows, 1, Const.PAGE_SIZE_10, 0L);
                            BookCacheService.getInstance().saveCacheData(activity, dataCacheKey, searchBizResponse.getRows());
                        }
                        // The rows are added to categoryList inside the UI runnable, right before
                        // the adapter is told of the change.
                        final List<Category> fetchedRows = searchBizResponse.getRows();
                        // On the UI thread the rows are merged without duplicates, the adapter is
                        // notified, and showResult(true) picks the grid or the no-data text.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(fetchedRows, false);
                                categoryAdapter.notifyDataSetChanged();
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
                    // Any error is logged with its message, and the list stays empty, so the next
                    // onResume tries again.
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                } finally {
                    // Runs on every path; the spinner hide is posted to the UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        thread.start();
    }

    /**
     * Skips a category that is already in the list by equals. atFirst puts it at index 0;
     * otherwise it goes at the end.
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
     * The parameter shadows the field: the loop reads the passed rows, and each single call writes
     * into the field. With false, rows A, B, C keep that order; with true they would end up as C,
     * B, A.
     */
    private void addDataItem(List<Category> categoryList, boolean atFirst) {
        for (Category category : categoryList) {
            addDataItem(category, atFirst);
        }
    }

    /**
     * Posts the hide to the UI thread so the worker's finally block can call it; exceptions from
     * posting are swallowed.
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
