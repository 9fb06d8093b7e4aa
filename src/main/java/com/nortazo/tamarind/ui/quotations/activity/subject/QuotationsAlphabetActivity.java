/*
 * Shows a four-column grid of alphabet entries for the parentId, categoryType and relatedNote in
 * the launching intent, with relatedNote as the title. onCreate reads the extras and calls init,
 * which loads ads, binds views, builds the grid with an AlphabetAdapter sharing this activity's
 * dataList, and restores a saved scroll position. Each onResume calls fetchDataList, which returns
 * at once when rows exist; otherwise a worker thread reads rows from a seven-day cache or the
 * Firebase search service, caches fresh rows and appends them on the UI thread.
 */
package com.nortazo.tamarind.ui.quotations.activity.subject;

import android.annotation.SuppressLint;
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
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.QuotationsAlphabet;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.quotations.activity.listview.AlphabetAdapter;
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

public class QuotationsAlphabetActivity extends NoInternetBarActivity {
    /**
     * The state is static, so a scroll position saved in onPause outlives this instance. That
     * position is restored by the next instance, whatever parentId it shows.
     */
    private static Parcelable dataListState;
    /**
     * Kept so onPause can save the scroll state and initDataList can restore it.
     */
    private RecyclerView.LayoutManager dataRecyclerViewLayoutManager;
    public String lastCacheCoverUrl = null;
    private AlphabetAdapter dataAdapter;
    private RecyclerView dataRecyclerView;
    private FloatingActionButton btnClose;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private TextView txtTitle;
    private ProgressBar progressLoadMore;
    private LinearLayout layoutSearchResult;
    private AlertDialog progressDialog;
    private int page = 1;
    /**
     * Set to the last document of a fetched page, and only when that page has rows.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * This list instance is handed to the adapter, so items added by addDataItem appear once the
     * adapter is notified.
     */
    private List<QuotationsAlphabet> dataList = new ArrayList<>();
    /**
     * Empty-string defaults mean a missing extra leaves an empty parentId or title rather than
     * null.
     */
    private String parentId = "";
    private String categoryType = "";
    private String relatedNote = "";
    private Activity activity;
    private View root;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_quotation_subject);
        activity = this;

        //bind data from category
        Bundle data = getIntent().getExtras();
        // Each key is read only when present, so absent keys keep the defaults.
        if (data.containsKey("parentId")) {
            this.parentId = (String) data.get("parentId");
        }
        if (data.containsKey("categoryType")) {
            this.categoryType = (String) data.get("categoryType");
        }
        if (data.containsKey("relatedNote")) {
            this.relatedNote = (String) data.get("relatedNote");
        }

        // The extras must be read first, because the adapter and the title take parentId,
        // categoryType and relatedNote.
        init(activity, savedInstanceState);
    }

    private void init(final Activity activity, Bundle savedInstanceState) {
        loadAds(activity);

        //bind views
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);

        //init data list
        this.initDataList(activity);

        //show list result
        showResult(false);

        //set title
        String title = this.relatedNote;
        txtTitle.setText(title);

        ////////////////////////////////////////////////////
        //bind action
        //////////////////////////////////////////////////////
        //btnClose
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);

                finish();
            }
        });

        //on change cover handler
        doOnChangeHomeCover();
    }


    /**
     * With items, the adapter is given the list again and notified before the result area is
     * shown; with false, the no-data text is never changed, only the result area.
     */
    private void showResult(boolean isShowNoDataMsg) {
        if (CollectionUtils.isEmpty(dataList)) {
            //hide result
            layoutSearchResult.setVisibility(View.GONE);

            //show message no data
            if (isShowNoDataMsg) {
                this.txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            //update data.
            dataAdapter.setDataList(dataList);
            dataAdapter.notifyDataSetChanged();

            //show result
            layoutSearchResult.setVisibility(View.VISIBLE);

            //hide message no data
            if (isShowNoDataMsg) {
                this.txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(final Activity activity) {
        progressSearchResult.setVisibility(View.VISIBLE);

        dataRecyclerView = activity.findViewById(R.id.dataRecyclerView);
        // Four columns per row; fixed size tells the RecyclerView that item changes do not alter
        // its own dimensions.
        NoCrashGridLayoutManager mLayoutManager = new NoCrashGridLayoutManager(activity, 4);
        dataRecyclerView.setLayoutManager(mLayoutManager);
        dataRecyclerView.setHasFixedSize(true);
        dataAdapter = new AlphabetAdapter(activity, dataList, this.parentId, this.categoryType);
        dataRecyclerView.setAdapter(dataAdapter);

        //keep the layout manager to save and restore the scroll state
        dataRecyclerViewLayoutManager = dataRecyclerView.getLayoutManager();

        @SuppressLint("HandlerLeak") Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
            }
        };

        try {
            // Restore errors are only printed, leaving the grid at its default position.
            if (dataListState != null) {
                dataRecyclerViewLayoutManager.onRestoreInstanceState(dataListState);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when there is no active network, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork;
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (dataRecyclerViewLayoutManager != null) {
                // Saved on every pause, so the newest position replaces any earlier one.
                dataListState = dataRecyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //load data from server
        fetchDataList();
    }

    private void fetchDataList() {
        //check if data is loaded, don't reload again.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    if (getNetwork(activity) != null) {
                        // The key includes parentId, so each parent has its own cache entry;
                        // parentId "abc" gives LAST_DATA_DANH_NGON_CATEGORY_DETAILabcALPHABET.
                        String cachedKey = "LAST_DATA_DANH_NGON_CATEGORY_DETAIL" + parentId + "ALPHABET";
                        Page<QuotationsAlphabet> page = BookCacheService.getInstance().loadCacheData(activity, cachedKey, Const.SEVEN_DAY, new TypeToken<List<QuotationsAlphabet>>() {
                        });

                        // A null result from the cache sends the code to the server request below.
                        if (page == null) {
                            //fetch data from server
                            page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .searchQuotationsAlphabet(1, getPageSize(), null);

                            //save to cache to use next time
                            BookCacheService.getInstance().saveCacheData(activity, cachedKey, page.getRows());
                        }

                        final List<QuotationsAlphabet> fetchedRows = page.getRows();

                        if (page.getRows().size() > 0) {
                            lastDocument = page.getLast();
                        }

                        // Views and the adapter are touched only on the UI thread; this worker
                        // thread only prepares the rows.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                //add data to list
                                addDataItem(fetchedRows, false);
                                dataAdapter.notifyDataSetChanged();

                                // true lets the no-data message appear when the fetch returned
                                // nothing, or hides it when rows arrived.
                                showResult(true);

                                //hide loading bar
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });

                    } else {
                        // Offline path: the error dialog is shown on the UI thread by its resource
                        // key, and the finally block still hides the loading bar.
                        progressDialog.dismiss();

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    }
                } catch (Exception ex) {
                    // On any failure the result area is refreshed with the no-data message
                    // allowed, so an empty list shows the message.
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showResult(true);
                        }
                    });
                } finally {
                    // Runs after success, the offline path and failure alike, so the loading bar
                    // is hidden in every case.
                    progressDialog.dismiss();

                    //hide loading bar
                    hideProgressBar(progressSearchResult);
                }
            }
        };

        t.start();
    }

    /**
     * Skips a null list or an item already present by equals; true inserts at the front. With [B,
     * C], adding A as older gives [A, B, C], while adding B again leaves the list as it was.
     */
    private void addDataItem(QuotationsAlphabet dataItem, boolean isOlderData) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(dataItem)) {
            return;
        }

        if (isOlderData) {
            dataList.add(0, dataItem);
        } else {
            dataList.add(dataItem);
        }
    }

    /**
     * Items are added one by one in order, so with isOlderData true they end up reversed at the
     * front: adding [X, Y] to [B] gives [X, B], then [Y, X, B].
     */
    private void addDataItem(List<QuotationsAlphabet> dataItemList, boolean isOlderData) {
        for (QuotationsAlphabet b : dataItemList) {
            addDataItem(b, isOlderData);
        }
    }

    private void hideProgressBar(final ProgressBar progress) {
        try {
            // Posted to the UI thread because this is called from the worker thread's finally
            // block.
            runOnUiThread(new Runnable() {
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Returns Const.PAGE_SIZE_50 in every case, including when the isTablet resource lookup
     * throws.
     */
    private int getPageSize() {
        try {
            boolean isTablet = activity.getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                return Const.PAGE_SIZE_50;
            } else {
                return Const.PAGE_SIZE_50;
            }
        } catch (Exception ex) {
            return Const.PAGE_SIZE_50;
        }
    }

    private void loadAds(Activity activity) {
        boolean isFilterCopyright = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());
        if (isFilterCopyright) {
            return;
        }

        //init google ads
        boolean hasRegister = SubscriptionPlanService.hasRegistered();
        // Unregistered users get a bottom banner; for registered users the bottom ad layout is
        // hidden instead.
        if (!hasRegister) {
            //load banner bottom
            FrameLayout viewAdsBottom = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsBottom = new BannerAdsInstance(this.activity, viewAdsBottom, R.string.tamarind_book_related_bottom);
            bannerAdsBottom.setup();
        } else {
            LinearLayout adViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            adViewContainerBottom.setVisibility(View.GONE);
        }
    }
}
