/*
 * Shows a paged chart of the month's books in a RecyclerView. The book list, the Firestore cursor,
 * the load-more flag and the saved scroll position are static, so they are shared by every
 * instance of the fragment in the process. onResume calls fetchDataList, which loads the first
 * page on a background thread, from BookCacheService or else from the search service. Scrolling
 * near the end starts another thread that fetches the page after lastDocument. Both paths turn ID
 * rows into full books through convertBookIdToBook and refresh the adapter on the UI thread, while
 * scroll events toggle the move-to-top button.
 */
package com.nortazo.tamarind.ui.activity.chart.month;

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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.activity.chart.listview.BookChartAdapter;
import com.nortazo.tamarind.ui.common.BaseBookFragment;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.DateTimeUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows this month's top-books chart. The list, paging cursor and scroll state are
 * static, so they outlive a single fragment instance and its view. The first page is loaded once
 * (from cache when possible), and later pages are loaded as the user scrolls.
 */
public class MonthFragment extends BaseBookFragment {

    private static final String TAG = "TAMARIND";

    private MonthViewModel viewModel;
    /**
     * Computed once when the class initializes, so the month in this name stays fixed for the life
     * of the process; it also forms the suffix of the cache key in fetchDataList.
     */
    public static final String COLLECTION_NAME = "top_month_" + DateTimeUtils.currentMonth();
    private Gson gson = new Gson();

    private FloatingActionButton btnMoveToTop;
    private LinearLayout layoutSearchResult;
    private RecyclerView recyclerView;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private ProgressBar progressLoadMore;
    private View root;

    /**
     * Reset to 1 by fetchDataList and incremented before each load-more request, so the first
     * scroll-triggered request asks for page 2.
     */
    private int page = 1;
    private Activity activity;
    /**
     * Cursor passed to searchTop; it is only advanced when a result has rows, so an empty page
     * leaves it where it was.
     */
    private static DocumentSnapshot lastDocument = null;
    private BookChartAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Stops a second load-more thread from starting while one runs; mUiHandler clears it after the
     * thread ends, whether the load succeeded or not.
     */
    private static boolean loadingMore = false;
    private static Parcelable recyclerViewState;
    /**
     * Shared by the adapter and both loaders. Because fetchDataList returns early when this list
     * is non-empty, the first page is fetched only while the list is empty.
     */
    private static List<Book> dataList = new ArrayList<Book>();

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.viewModel = ViewModelProviders.of(this).get(MonthViewModel.class);
        this.root = inflater.inflate(R.layout.fragment_book_chart, container, false);
        // Must be set before init, because initDataList passes the activity to the layout manager
        // and the adapter.
        this.activity = getActivity();
        this.init(this.root);
        return this.root;
    }

    private void init(View root) {
        this.btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
        this.layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        this.progressSearchResult = root.findViewById(R.id.progressSearchResult);
        this.txtNoData = root.findViewById(R.id.txtNoData);
        this.progressLoadMore = root.findViewById(R.id.progressLoadMore);
        this.initDataList(root);
        // Passing false shows any rows already in the static list right away on a recreated view,
        // without touching the no-data label.
        this.showResult(false);
        this.checkMoveToTopBtn();
    }

    /**
     * showNoData decides whether txtNoData is changed at all; only the first-page paths pass true.
     * A non-empty list is handed to the adapter, and the recycled view pool is cleared so old row
     * views are not reused before notifyDataSetChanged.
     */
    private void showResult(boolean showNoData) {
        if(CollectionUtils.isEmpty(dataList)) {
            this.layoutSearchResult.setVisibility(View.GONE);
            if(showNoData) {
                this.txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            this.recyclerViewAdapter.setDataList(dataList);
            this.recyclerView.getRecycledViewPool().clear();
            this.recyclerViewAdapter.notifyDataSetChanged();
            this.layoutSearchResult.setVisibility(View.VISIBLE);
            if(showNoData) {
                this.txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        this.recyclerView = root.findViewById(R.id.recyclerView);
        // A grid with a span count of 1, so rows are laid out as a single column; the adapter
        // wraps the static dataList itself.
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        this.recyclerViewAdapter  = new BookChartAdapter(activity, dataList);
        recyclerView.setAdapter(this.recyclerViewAdapter);
        this.recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the thread running onCreateView, so handleMessage runs there; it receives the
        // empty message sent from the load-more thread's finally block.
        Handler mUiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                loadingMore = false;
                MonthFragment.this.progressLoadMore.setVisibility(View.GONE);
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // A load starts only when none is running, and either the list can no longer
                // scroll down or the UIUtils check passes for the current page size.
                if(!loadingMore && (!recyclerView.canScrollVertically(1) ||
                        UIUtils.hasScrollOverSixPerTenListView(recyclerView, newState, getPageSize()))) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override public void run() {
                            try {
                                // At 10000 or more books, no request is made, but the finally
                                // block still clears loadingMore.
                                if(dataList.size() < 10000) {
                                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                    // Example: after the first page (page 1), the first qualifying
                                    // scroll requests page 2 starting after lastDocument.
                                    ++page;
                                    Page<Book> pageResult = new Page<>(page, getPageSize());
                                    Page<Book> returnResult = newsSearchService.searchTop(COLLECTION_NAME, page, getPageSize(), lastDocument);
                                    // Conversion runs on this background thread before the rows
                                    // are added, so the idx numbering continues from whatever item
                                    // is last in dataList at this moment.
                                    pageResult.setRows(convertBookIdToBook(returnResult.getRows()));
                                    if(returnResult.getRows().size() > 0) {
                                        lastDocument = returnResult.getLast();
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The list is changed and the adapter notified
                                            // together on the UI thread.
                                            addDataItem(pageResult.getRows(), false);
                                            recyclerViewAdapter.notifyDataSetChanged();
                                            showResult(false);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Sent on every path, including an exception or the size cap, so
                                // loading can be triggered again.
                                mUiHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // Posted on every scroll-state change, whether or not a load started;
                // onMessageEvent uses it to update the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        //Restore RecyclerView state
        try {
            // The state saved in onPause is static, so a new fragment instance returns to the
            // scroll position of the previous one.
            if (this.recyclerViewState != null) {
                this.recyclerViewLayoutManager.onRestoreInstanceState(this.recyclerViewState);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    MonthFragment.this.recyclerView.scrollToPosition(0);
                    final Handler handler = new Handler(Looper.getMainLooper());
                    // The button is hidden 2000 ms after the jump rather than immediately.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MonthFragment.this.btnMoveToTop.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }, 2000);
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    private AlertDialog progressDialog;
    @Override
    public void onResume() {
        super.onResume();
        fetchDataList();
    }

    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork;
    }

    private void fetchDataList() {
        // Once the static list holds data, resuming does not fetch again.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        this.progressDialog = new SpotsDialog(activity, R.style.Custom);
        this.progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    // With no active network, the error dialog is shown and the method returns;
                    // the finally block still dismisses the dialog and hides the progress bar.
                    if (getNetwork(getActivity()) == null) {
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
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    String key = "LAST_DATA_RELATED_" + COLLECTION_NAME;
                    long now = System.currentTimeMillis();
                    // The cache lifetime is the time left until the next month starts, capped at
                    // Const.ONE_DAY. Example: with ten days left it is ONE_DAY; with three hours
                    // left it is three hours.
                    long nextMonth = DateTimeUtils.getStartOfNextMonth();
                    long cacheValidTime = nextMonth - now;
                    if(cacheValidTime >= Const.ONE_DAY) {
                        cacheValidTime = Const.ONE_DAY;
                    }
                    Page<Book> cacheResult = BookCacheService.getInstance().loadCacheData(activity, key,
                            cacheValidTime, new TypeToken<List<Book>>(){});
                    // On a cache miss, page 1 is fetched and converted, and the converted rows are
                    // saved under the key before being used. A cache hit leaves lastDocument
                    // unchanged.
                    if (cacheResult == null) {
                        Page<Book> pageResult = new Page<>(page, getPageSize());
                        Page<Book> returnResult = newsSearchService.searchTop(COLLECTION_NAME, page, getPageSize(), lastDocument);
                        if(returnResult.getRows().size() > 0) {
                            lastDocument = returnResult.getLast();
                        }
                        pageResult.setRows(convertBookIdToBook(returnResult.getRows()));
                        BookCacheService.getInstance().saveCacheData(activity, key, pageResult.getRows());
                        cacheResult = pageResult;
                    }
                    // Rows already in the list are skipped by addDataItem.
                    addDataItem(cacheResult.getRows(), false);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recyclerViewAdapter.notifyDataSetChanged();
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(true);
                        }
                    });
                } finally {
                    // Runs after success, failure and the no-network return alike.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Save RecyclerView state
            if(this.recyclerViewLayoutManager != null) {
                // Stored in a static field, so initDataList can restore it even on a new instance.
                this.recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Books already present (by Book.equals through contains) are skipped. atStart true prepends;
     * both callers pass false, so rows are appended.
     */
    private void addDataItem(Book book, boolean atStart) {
        if(dataList == null) return;
        if(dataList.contains(book)) return;
        if(atStart) {
            dataList.add(0, book);
        } else {
            dataList.add(book);
        }
    }

    /**
     * Applies the single-book rule to each book in list order.
     */
    private void addDataItem(List<Book> bookList, boolean atStart) {
        for(Book book : bookList) {
            addDataItem(book, atStart);
        }
    }

    private void hideProgressBar(final ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Returns Const.PAGE_SIZE_10 on both paths.
     */
    private int getPageSize() {
        try {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            return Const.PAGE_SIZE_10;
        } catch (Exception e) {}
        return Const.PAGE_SIZE_10;
    }

    /**
     * Search rows carry IDs and the chart statistic, while getBooks supplies full records. The
     * result follows the order of the search rows. Each book's own statistic moves into
     * primaryStatistic, and the chart statistic replaces it. idx continues from the last listed
     * book: if the list ends at idx 10, a page of ten gets 11 to 20.
     */
    private List<Book> convertBookIdToBook(List<Book> bookIdResults) throws Exception {
        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

        List<String> topIds = new ArrayList<>();
        Map<String, Book> topDataMap = new HashMap<>();
        for (Book b : bookIdResults) {
            topIds.add(b.getId());
            topDataMap.put(b.getId(), b);
        }

        List<Book> topList = newsSearchService.getBooks(topIds);

        Map<String, Book> fetchTopDataMap = new HashMap<>();
        for (Book b : topList) {
            fetchTopDataMap.put(b.getId(), b);
        }

        List<Book> finalList = new ArrayList<>();
        int idx = 0;
        if (dataList.size() == 0) {
            idx = 0;
        } else {
            idx = dataList.get(dataList.size() - 1).getIdx();
        }
        // An ID with no fetched book fails inside this per-item try, is logged and skipped, but it
        // has already used up one idx number.
        for (String id : topIds) {
            try {
                Book fetchTopData = fetchTopDataMap.get(id);
                Book topData = topDataMap.get(id);
                ++idx;
                fetchTopData.setIdx(idx);
                fetchTopData.setPrimaryStatistic(fetchTopData.getStatistic());
                fetchTopData.setStatistic(topData.getStatistic());
                finalList.add(fetchTopData);
            } catch (Exception e) {
                Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            }
        }

        return finalList;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so scroll events reach onMessageEvent only
        // while the fragment is started.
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
            // canScrollVertically(-1) is false only at the top of the list, where the button is
            // hidden.
            if (!recyclerView.canScrollVertically(-1)) {
                this.btnMoveToTop.setVisibility(View.GONE);
            } else {
                this.btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }
}
