/*
 * Shows a grid of books from searchBookMostStar, with ad placeholder entries mixed in, and
 * supports endless scrolling, pull-to-refresh and a back-to-top button. On resume, fetchDataList
 * loads page 1 on a worker thread, from a one-day cache or from the service, and posts the rows to
 * the UI thread through addDataItem and showResult. Reaching the bottom of the list fetches the
 * next page, using lastDocument as the cursor. A swipe refetches page 1 and puts unseen books at
 * the front. Because the list and cursor are static, a recreated view shows the earlier data at
 * once and fetchDataList skips reloading.
 */
package com.nortazo.tamarind.ui.home.top;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookItemSpanSize;
import com.nortazo.tamarind.model.BookItemType;
import com.nortazo.tamarind.model.ListItemSizeTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.BaseBookFragment;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.UIUtils;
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

public class TopFragment extends BaseBookFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The list, cursor and scroll position fields are static, so they are shared by every
     * TopFragment instance and outlive view recreation.
     */
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private FavouriteAdapter recyclerViewAdapter;
    private static Parcelable recyclerViewState;
    private static DocumentSnapshot lastDocument;
    private static List<Book> dataList = new ArrayList<>();
    /**
     * Counts layout units rather than list entries; addDataItem compares it with
     * FavouriteAdapter.calcItemType to decide when to insert an ad slot.
     */
    private static int listSize = 0;

    private Activity activity;
    private TopViewModel viewModel;
    private View root;

    private SwipeRefreshLayout swipeLayout;
    private FloatingActionButton btnMoveToTop;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private RecyclerView recyclerView;
    private ProgressBar progressLoadMore;
    /**
     * Incremented just before each load-more request, so the first scroll to the bottom after the
     * initial load asks for page 2; fetchDataList resets it to 1.
     */
    private int page = 1;
    /**
     * Set when a load-more thread starts and cleared by progressHandler, so scroll events that
     * arrive in the meantime do not start a second request.
     */
    private boolean loadingMore = false;
    private Gson gson = new Gson();

    private AlertDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(TopViewModel.class);
        root = inflater.inflate(R.layout.fragment_top, container, false);
        activity = getActivity();
        // Runs after activity is assigned, because loadAds and initDataList both pass it on.
        init(root);
        return root;
    }


    private void init(View view) {
        loadAds(view);
        btnMoveToTop = view.findViewById(R.id.btnMoveToTop);
        layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
        progressSearchResult = view.findViewById(R.id.progressSearchResult);
        txtNoData = view.findViewById(R.id.txtNoData);
        progressLoadMore = view.findViewById(R.id.progressLoadMore);
        swipeLayout = view.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        // Must run before showResult, which uses recyclerView and recyclerViewAdapter, which are
        // created here.
        initDataList(view);
        // If the static list already holds books from an earlier view, they appear immediately; an
        // empty list only hides the result layout and leaves txtNoData as it is.
        showResult(false);
        checkMoveToTopBtn();
    }

    /**
     * The no-data text changes only when forceNoData is true, which only the initial fetch passes;
     * a non-empty list is handed to the adapter, the recycled view pool is cleared, and the whole
     * grid is redrawn.
     */
    private void showResult(boolean forceNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);

            if (forceNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if (forceNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }


    private void initDataList(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        // The column count comes from UIUtils for this activity, and each entry then spans the
        // number of columns FavouriteAdapter maps its view type to.
        int getGridCount = UIUtils.calcNumOfItemsFavourite(activity);
        final GridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, getGridCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int result;
                // Falls back to span 1 when the position has no backing book.
                try {
                    Book dto = dataList.get(position);
                    result = FavouriteAdapter.getItemSpanSize(dto.getViewType());
                } catch (Exception e) {
                    result = 1;
                }
                return result;
            }
        });
        recyclerViewAdapter = new FavouriteAdapter(activity, dataList, ListItemSizeTypeEnum.SCREEN_1_3);
        recyclerView.setAdapter(recyclerViewAdapter);

        // Kept in a field so onPause can save the scroll position even though the grid is local to
        // this method.
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // A Handler built without a Looper binds to the creating thread, which is the main thread
        // here, so handleMessage may touch progressLoadMore safely from a worker's message.
        final Handler progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Reached the bottom: load the next page
                if (!recyclerView.canScrollVertically(+1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Page<Book> data = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchBookMostStar(null, null, null, ++page, getPageSize(), lastDocument);
                                final List<Book> rows = data.getRows();

                                // The cursor only moves on a non-empty page, so an empty result
                                // keeps the old cursor for the next attempt.
                                if (data.getRows().size() > 0) {
                                    lastDocument = data.getLast();
                                }

                                // Adapter and view changes are posted back to the UI thread
                                // because this code runs on the worker.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(rows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Sent from finally so the spinner hides and loadingMore clears
                                // whether the request succeeded or threw, allowing a later scroll
                                // to retry.
                                progressHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // Posted on every scroll state change, not only at the bottom; onMessageEvent uses
                // it to decide whether the back-to-top button shows.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        // Restores the position saved into the static field by an earlier onPause, so a recreated
        // view returns to where the user left off.
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    recyclerView.scrollToPosition(0);
                    // The button is hidden two seconds after the jump, on the main looper, after
                    // the list has had time to move.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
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
     * getActiveNetworkInfo returns null when no network is active, and fetchDataList treats null
     * as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                // Stored statically so the next view created for this fragment can restore it in
                // initDataList.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, but fetchDataList returns early once the static list holds any
        // items.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    // When offline, the error dialog is posted to the UI thread and the method
                    // returns; the finally block still runs and hides the progress bar.
                    if (getNetwork(activity) == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }
                    page = 1;

                    // Reads the cached list stored under "LAST_DATA_TOP", limited by
                    // Const.ONE_DAY; the TypeToken tells Gson to rebuild it as a List of Book. A
                    // null result falls through to a live query.
                    Page<Book> data = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_TOP", Const.ONE_DAY, new TypeToken<List<Book>>() {
                    });
                    if (data == null) {
                        data = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .searchBookMostStar(null, null, null, page, getPageSize(), lastDocument);
                        // Only freshly fetched rows are written back, so a cache hit does not
                        // refresh the stored copy.
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_TOP", data.getRows());
                    }

                    final List<Book> rows = data.getRows();
                    if (data.getRows().size() > 0) {
                        lastDocument = data.getLast();
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(rows, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // true here, so an empty first result shows the no-data text instead
                            // of a blank screen.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    progressDialog.dismiss();
                    // Called from the worker thread; hideProgressBar posts the visibility change
                    // to the UI thread.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        // Runs on the main thread. what 0 carries a non-empty row list; what 1 means there were no
        // rows or the request failed, and then it only stops the refresh spinner.
        final Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Book> data = (List<Book>) msg.obj;
                        // Walking the rows backwards while inserting each at index 0 keeps their
                        // order at the front: for rows A, B, C, C goes in first, then B before it,
                        // then A, giving A, B, C. Books already in the list are skipped.
                        for (int i = data.size() - 1; i >= 0; i--) {
                            addDataItem(data.get(i), true);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult(false);
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        Thread r = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Page<Book> data = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchBookMostStar(null, null, null, 1, getPageSize(), null);
                    Message msg = new Message();
                    msg.what = data.getRows().size() > 0 ? 0 : 1;
                    msg.obj = data.getRows();
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    // The failure path still sends a message so the refresh spinner is cleared.
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        });
        r.start();
    }

    /**
     * Skips a book that the list already contains by equals. Front insertion adds one unit to
     * listSize and never adds an ad slot.
     */
    private void addDataItem(Book item, boolean forceAddFirst) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(item)) {
            return;
        }

        if (forceAddFirst) {
            dataList.add(0, item);
            listSize++;
        } else {
            // listSize counts layout units, not entries: a book adds 1 and a Book(0) slot adds 3.
            // After two books and one slot, dataList holds 3 entries and listSize is 5. When
            // calcItemType(listSize) is not 1, the slot is added first and then the incoming
            // item.
            if (BookItemType.ITEM_NORMAL == FavouriteAdapter.calcItemType(listSize)) {
                dataList.add(item);
                listSize++;
            } else {
                // Placeholder item for an ad slot
                dataList.add(new Book(BookItemType.ITEM_WITH_ADS));
                listSize += BookItemSpanSize.ITEM_WITH_ADS;
                dataList.add(item);
                listSize++;
            }
        }
    }

    /**
     * Appends or prepends each item in list order by delegating to the single-item overload, so
     * every item gets the same duplicate and ad-slot handling.
     */
    private void addDataItem(List<Book> items, boolean forceAddFirst) {
        for (Book item : items) {
            addDataItem(item, forceAddFirst);
        }
    }

    private void hideProgressBar(ProgressBar bar) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Returns 25 when the isTablet resource is true and 15 otherwise; 15 is also used if reading
     * the resource throws.
     */
    private int getPageSize() {
        try {
            if (getResources().getBoolean(R.bool.isTablet)) {
                return Const.PAGE_SIZE_25;
            } else {
                return Const.PAGE_SIZE_15;
            }
        } catch (Exception e) {
            return Const.PAGE_SIZE_15;
        }
    }

    /**
     * Shows nothing when ConfigCacheService filters this app version. Otherwise, users without a
     * registered plan get a bottom banner, and for registered users the banner wrapper is hidden.
     */
    private void loadAds(View view) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainerViewBottom = view.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(activity, adContainerViewBottom, R.string.tamarind_home_top_bottom).setup();
        } else {
            LinearLayout wrapperView = view.findViewById(R.id.layoutAdViewContainerBottom);
            wrapperView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so scroll events reach onMessageEvent only while the
        // fragment is started.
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
            // canScrollVertically(-1) is false only at the very top, where the back-to-top button
            // is hidden; any other position shows it.
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
