/*
 * Lists the current user's backups, fetched from the Firebase-backed search service in pages of
 * Const.PAGE_SIZE_10. On each resume, fetchDataList loads the first page on a worker thread, but
 * only while the list is still empty. Scrolling to the bottom starts another worker thread that
 * loads the next page. Both paths share the page counter, the lastDocument cursor and dataList:
 * the counter and cursor are changed on the worker thread, while dataList is appended to on the UI
 * thread through runOnUiThread. The loadingMore flag keeps load-more requests from overlapping and
 * is cleared through a main-thread Handler after each attempt.
 */
package com.nortazo.tamarind.ui.activity.backup;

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
import com.nortazo.tamarind.model.User;
import com.nortazo.tamarind.model.UserBackup;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.activity.backup.listview.UserBackupAdapter;
import com.nortazo.tamarind.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class BackupHistoryActivity extends NoInternetBarActivity implements UpdateBackupnameDismissListener {
    private Activity activity;
    private View root;
    private RecyclerView recyclerView;
    private UserBackupAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Layout manager state captured in onPause and applied in initDataList when it is not null.
     */
    private Parcelable recyclerViewState;
    private BookRelatedViewModel viewModel;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    /**
     * One-based page number; the first load resets it to 1 and each load-more increments it before
     * the request.
     */
    private int page = 1;
    /**
     * Paging cursor passed to searchUserBackup; it changes only when a page returns rows, so an
     * empty page leaves it at the last item already seen.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * True while a load-more thread is running. It is set on the UI thread in the scroll listener
     * and cleared by the Handler message sent from that thread's finally block.
     */
    private boolean loadingMore = false;
    /**
     * Backing list handed to the adapter; addDataItem keeps it free of equal duplicates.
     */
    private List<UserBackup> dataList = new ArrayList<>();
    public String lastCacheCoverUrl = null;

    private TextView txtNoData;

    private AlertDialog progressDialog;
    private FloatingActionButton btnClose;
    private TextView txtTitle;

    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_backup_history);

        // Assigned before init because the adapter, the worker threads and hideProgressBar all use
        // this field.
        activity = this;
        BackupHistoryActivity.this.init(activity);
    }

    /**
     * Ads, views and the close button are set up before the list. showResult(false) then hides the
     * empty result layout without touching the no-data text.
     */
    private void init(Activity activity) {
        loadAds(activity);

        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);

        // Back to previous activity
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        initDataList(activity);
        showResult(false);

        // change skin
        doOnChangeHomeCover();
    }

    /**
     * An empty list hides the results. A non-empty list is pushed into the adapter and redrawn.
     * showTextNoData controls whether the no-data text is toggled at all, so load-more calls
     * (false) leave it unchanged and the first load (true) sets it.
     */
    private void showResult(boolean showTextNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);

            if (showTextNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Discarding cached views makes every row bind through a new holder after the data
            // changes.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);

            if (showTextNoData) {
                txtNoData.setVisibility(View.GONE);
            }

        }
    }


    private void initDataList(Activity activity) {
        // init view
        recyclerView = activity.findViewById(R.id.recyclerView);
        // A span count of 1 gives a single-column list.
        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerViewAdapter = new UserBackupAdapter(this.activity, this.dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Define Handler To Update UI in Main Thread
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // After Load More data
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };


        // Add load more to bottom
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list cannot move further down, which
                // also holds when every row already fits on screen.
                if (!recyclerView.canScrollVertically(1)) {
                    // event set bottom
                    EventBusUtils.post(new OnScrollAtEndEvent());
                    if (loadingMore) {
                        return;
                    }
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    // Create New Thread to Load More Data from remote
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // load more data
                                User currentUser = UserService.getInstance().getCurrentUser();

                                // The local Page variable shadows the int field, hence the
                                // qualified BackupHistoryActivity.this.page. The pre-increment
                                // requests page 2 right after the first load of page 1.
                                Page<UserBackup> page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchUserBackup(currentUser.getId(), ++BackupHistoryActivity.this.page, Const.PAGE_SIZE_10, lastDocument);

                                // update last document
                                if (page.getRows().size() > 0) {
                                    lastDocument = page.getLast();
                                }

                                // Update UI in Main Thread
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rows already present in dataList are skipped, so a page
                                        // that repeats earlier items adds nothing.
                                        addDataItem(page.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception ex) {
                                // Errors are only logged; the finally block still resets
                                // loadingMore and hides the bottom spinner.
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // Send Message to UI Thread To Update UI in Main Thread
                                handler.sendEmptyMessage(0);
                            }
                        }
                    };
                    thread.start();
                }
            }
        });

        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, which fetchDataList
     * treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return network;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Save Recycle View Position
            if (recyclerViewLayoutManager != null) {
                // Saved here so that initDataList can restore the scroll position.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but the empty-list guard in fetchDataList limits fetching to the
        // first time, or to when earlier loads added nothing.
        this.fetchDataList();
    }

    private void fetchDataList() {
        // load only when nothing has been loaded yet
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        // The centre spinner stays visible until the finally block hides it, on success, failure
        // or the offline return.
        progressSearchResult.setVisibility(View.VISIBLE);

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // check internet connection
                    NetworkInfo network = getNetwork(activity);
                    // When offline, an error dialog is shown on the UI thread and the method
                    // returns; finally still runs and hides the spinner.
                    if (network == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });

                        return;
                    }

                    // Resets the shared page counter so that later load-more requests continue
                    // from page 2.
                    page = 1;
                    User currentUser = UserService.getInstance().getCurrentUser();
                    // Again the local Page shadows the int field, so the request uses the field
                    // value 1 set just above.
                    Page<UserBackup> page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchUserBackup(currentUser.getId(), BackupHistoryActivity.this.page, Const.PAGE_SIZE_10, lastDocument);

                    // update last document
                    if (page.getRows().size() > 0) {
                        lastDocument = page.getLast();
                    }

                    // Update the UI in the main thread
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            addDataItem(page.getRows(), false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // Passing true shows the no-data text when the first page is empty and
                            // hides it otherwise.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // Stop loading FIRST
                    progressDialog.dismiss();
                    // The worker thread cannot touch views directly, so hideProgressBar posts the
                    // change to the UI thread.
                    hideProgressBar(progressSearchResult);
                }
            }
        };

        // Start the thread
        thread.start();
    }

    /**
     * Skips the item when the list is null or already holds an equal item. isTop inserts at index
     * 0, but both callers through the list overload pass false and append.
     */
    private void addDataItem(UserBackup item, boolean isTop) {
        if (this.dataList == null) {
            return;
        }

        if (this.dataList.contains(item)) {
            return;
        }

        if (isTop) {
            this.dataList.add(0, item);
        } else {
            this.dataList.add(item);
        }
    }

    private void addDataItem(List<UserBackup> items, boolean isTop) {
        for (UserBackup item : items) {
            addDataItem(item, isTop);
        }
    }

    /**
     * Posts the visibility change to the UI thread and ignores any exception thrown while posting.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {

        }
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainer = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance ads = new BannerAdsInstance(this, adContainer, R.string.tamarind_book_related_bottom);
            ads.setup();
        } else {
            LinearLayout adContainer = activity.findViewById(R.id.layoutAdViewContainerBottom);
            adContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Event bus registration lasts only from onStart to onStop.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    public void onUpdateBackupnameApply() {
        try {
            recyclerViewAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
