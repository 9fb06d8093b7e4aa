/*
 * Shows a one-column list of extend-book configurations that is loaded in pages from the search
 * service picked for the TAMARIND_FIREBASE provider. onResume calls fetchDataList, which loads the
 * first page only while the list is empty, reading a one-hour cache first and otherwise asking the
 * service on a worker thread. Scrolling to the bottom loads later pages the same way, sharing the
 * page counter and lastDocument cursor under a lock on the activity. Rows are always appended to
 * dataList on the UI thread, and duplicates are skipped. A scroll event sent over EventBus shows
 * or hides the move-to-top button while the activity is started.
 */
package com.nortazo.tamarind;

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

import com.nortazo.tamarind.model.ExtendBookConfig;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.tamarind.ui.activity.extend.listview.ExtendBookAdapter;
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
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExtendBookActivity extends NoInternetBarActivity {

    private Activity activity;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private ProgressBar progressLoadMore;
    private RecyclerView recyclerView;
    private ExtendBookAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private TextView txtTitle;
    /**
     * Written in onPause and read only in initDataList, which restores it when it is non-null.
     */
    private Parcelable recyclerViewState;
    private BookRelatedViewModel viewModel;

    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnClose;
    private View root;
    /**
     * One-based page number. fetchDataList resets it to 1, and each load-more request
     * pre-increments it, so the first scroll load asks for page 2.
     */
    private int page = 1;
    /**
     * Cursor taken from the last non-empty page and passed to the next search. An empty page
     * leaves it as it was.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Same instance the adapter holds. Every change is made inside runOnUiThread runnables, so the
     * adapter never sees it change off the main thread.
     */
    private List<ExtendBookConfig> dataList = new ArrayList<>();
    private AlertDialog progressDialog;
    /**
     * Drawn once per activity instance and passed to every search, so all pages of this screen use
     * the same value. Random.nextInt needs a positive bound, so MAX_EXTEND_CONFIG_SIZE must be at
     * least 2.
     */
    private int minWeight = new Random().nextInt(Const.MAX_EXTEND_CONFIG_SIZE/2);

    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide(); //hide the title bar
        //setup layout
        setContentView(R.layout.activity_book_extend);

        setCheckBookQuickView(true);

        //init values
        activity = this;
        Bundle extras = getIntent().getExtras();

        init(activity, savedInstanceState);
    }

    /**
     * Order matters here. initDataList creates the adapter that showResult uses for a non-empty
     * list, and the click handlers need their views bound first.
     */
    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);

        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);

        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        //init data list
        initDataList(activity);
        // dataList is still empty on first creation, so this only hides the result layout and
        // leaves the no-data text as the layout sets it.
        showResult(false);
        checkMoveToTopBtn();

        doOnChangeHomeCover();
    }

    /**
     * Only the first load passes true, so an empty later page never brings up the no-data text.
     * Clearing the recycled view pool makes every row bind to a fresh holder after the list
     * changes.
     */
    private void showResult(boolean toggleNoData) {
        boolean isEmpty = CollectionUtils.isEmpty(dataList);
        if (isEmpty) {
            layoutSearchResult.setVisibility(View.GONE);
            if (toggleNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (toggleNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity parentActivity) {
        // A grid layout manager with one column acts as a plain vertical list.
        final int columnCount = 1;
        recyclerView = parentActivity.findViewById(R.id.recyclerView);

        RecyclerView.LayoutManager layoutManager =
                new NoCrashGridLayoutManager(parentActivity, columnCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // The adapter is given the same list instance that the UI runnables posted by the worker
        // threads append to before they refresh it.
        recyclerViewAdapter = new ExtendBookAdapter(activity, parentActivity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        //hides the load-more progress once loading finishes
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
            }
        };

        //load more data
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false at the bottom, and also when the rows don't fill
                // the view. Every scroll-state change there starts a new loader thread.
                if (!recyclerView.canScrollVertically(1)) {
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                final Page<ExtendBookConfig> extendPage;
                                // The lock makes the page increment, the search and the cursor
                                // update one step. Two overlapping loads therefore ask for pages 2
                                // and 3, not 2 twice.
                                synchronized (ExtendBookActivity.this) {
                                    extendPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchExtendBookConfig(++page, Const.PAGE_SIZE_5, minWeight, lastDocument);
                                    if (extendPage.getRows().size() > 0) {
                                        lastDocument = extendPage.getLast();
                                    }
                                }
                                // An empty page makes no UI update, but the finally block still
                                // hides the spinner.
                                if (!CollectionUtils.isEmpty(extendPage.getRows())) {
                                    parentActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            addDataItem(dataList, extendPage.getRows(), false);
                                            recyclerViewAdapter.notifyDataSetChanged();
                                            showResult(false);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Runs on success, on an empty page and on an exception, so the
                                // load-more spinner never stays visible.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

                // Sent on every scroll-state change, not only at the bottom. onMessageEvent uses
                // it to decide whether the move-to-top button shows.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }

    }

    /**
     * A click jumps to the first row and hides the button 2000 ms later on the main looper.
     * onMessageEvent shows it again once the list is scrolled away from the top.
     */
    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    recyclerView.scrollToPosition(0);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                btnMoveToTop.setVisibility(View.GONE);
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
     * Returns null when there is no active network. fetchDataList treats that as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Save RecyclerView state
            if (recyclerViewLayoutManager != null) {
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once when rows are already loaded. In
        // practice it loads only until a first non-empty result arrives.
        fetchDataList();
    }

    private void fetchDataList() {
        final boolean isEmpty = CollectionUtils.isEmpty(dataList);

        if (!isEmpty) {
            return;
        }

        progressDialog = new SpotsDialog(activity,R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                try {
                    NetworkInfo activeNetwork = getNetwork(activity);

                    if (activeNetwork != null) {
                        //have network connectivity
                        Page<ExtendBookConfig> extendPage;
                        // The first page is always page 1, even after earlier scroll loads changed
                        // the counter.
                        page = 1;
                        // A null result means there is no cache entry under this key younger than
                        // one hour. A cached page leaves lastDocument unchanged.
                        extendPage = BookCacheService.getInstance().loadCacheData(MainActivity.mainActivityInstance, "LAST_DATA_EXTEND_BOOK_CONFIG", Const._1_HOUR, new TypeToken<List<ExtendBookConfig>>(){});
                        if (extendPage == null) {
                            extendPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchExtendBookConfig(page, Const.PAGE_SIZE_5, minWeight, lastDocument);
                            if (extendPage.getRows().size() > 0) {
                                lastDocument = extendPage.getLast();
                            }
                            // Stores the fresh rows so that screens opened within the hour can
                            // skip the service call.
                            BookCacheService.getInstance().saveCacheData(MainActivity.mainActivityInstance, "LAST_DATA_EXTEND_BOOK_CONFIG", extendPage.getRows());
                        }
                        final List<ExtendBookConfig> rows = extendPage.getRows();

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                addDataItem(dataList, rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // Passing true lets an empty first result show the no-data text.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });

                        // The return still runs the finally block, which dismisses the dialog and
                        // hides the spinner.
                        return;
                    } else {
                        //no network found
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs for the online path, the offline path and any exception.
                    // hideProgressBar posts to the UI thread because this code runs on the worker
                    // thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Duplicates are found with contains, so they depend on ExtendBookConfig.equals. Example: with
     * [A, B], adding B leaves the list unchanged, and adding C with isFirst gives [C, A, B].
     */
    private void addDataItem(List<ExtendBookConfig> list, ExtendBookConfig item, boolean isFirst) {
        if (list == null) {
            return;
        }

        if (list.contains(item)) {
            return;
        }

        if (isFirst) {
            list.add(0, item);
        } else {
            list.add(item);
        }
    }

    /**
     * With isFirst true, each item goes to the front in turn, so adding [X, Y] to [A] gives [Y, X,
     * A]. The callers in this class pass false and keep the service order.
     */
    private void addDataItem(List<ExtendBookConfig> list, List<ExtendBookConfig> items, boolean isFirst) {
        for (ExtendBookConfig item : items) {
            addDataItem(list, item, isFirst);
        }
    }

    /**
     * Posts to the UI thread so worker threads can call it. Any exception from posting is dropped.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            // Do nothing
        }
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        boolean hasRegistered = SubscriptionPlanService.hasRegistered();

        if (!hasRegistered) {
            //adViewContainerBottom
            FrameLayout frameLayout = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance adsInstance = new BannerAdsInstance(this, frameLayout, R.string.tamarind_book_related_bottom);
            adsInstance.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means scroll events are handled only
        // while the activity is visible.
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
            boolean canScroll = recyclerView.canScrollVertically(-1);

            if (!canScroll) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
