/*
 * Shows a one-column, paged chart of top books for the day, loaded through the TAMARIND_FIREBASE
 * search service with a Firestore DocumentSnapshot cursor. onResume calls fetchDataList, which
 * loads the first page on a background thread, either from a short-lived cache or from searchTop.
 * convertBookIdToBook then enriches those rows, and they are shown on the UI thread. Scrolling
 * near the end fetches another page on a background thread, continues from lastDocument and
 * appends only rows not already present. Because the row list is static, a fetch runs only while
 * it is empty. An event bus subscription, active between onStart and onStop, shows or hides the
 * move-to-top button.
 */
package com.nortazo.tamarind.ui.activity.chart.day;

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

public class DayFragment extends BaseBookFragment {
    /**
     * Computed once when the class is initialized, so it keeps the day of first use for as long as
     * the process lives.
     */
    public static final String COLLECTION_NAME = "top_day_" + DateTimeUtils.currentDay();
    /**
     * The scroll state, cursor and rows are static, so they outlive this fragment
     * instance. A new instance reuses them.
     */
    private static Parcelable recyclerViewState;
    /**
     * Kept so onPause can save the scroll state and initDataList can restore it.
     */
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private BookChartAdapter recyclerViewAdapter;
    // Paging
    private static DocumentSnapshot lastDocument = null;
    // Result
    private static List<Book> dataList = new ArrayList<>();
    private DayViewModel viewModel;
    private View root;
    /**
     * The page number is per instance, whereas the cursor and rows are static. fetchDataList
     * resets it to 1, and each load-more raises it before requesting.
     */
    private int page = 1;
    /**
     * Stops a second load-more from starting while one is running. The scroll listener sets it on
     * the UI thread, and loadMoreHandler clears it.
     */
    private boolean loadingMore = false;
    private Gson gson = new Gson();
    // UI
    private AlertDialog progressDialog;
    private Activity activity;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private ProgressBar progressLoadMore;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    private FloatingActionButton btnMoveToTop;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(DayViewModel.class);
        root = inflater.inflate(R.layout.fragment_book_chart, container, false);
        activity = getActivity();
        // activity must be set before init, because initDataList passes it to the layout manager
        // and the adapter.
        init(root);
        return root;
    }

    private void init(View view) {
        btnMoveToTop = view.findViewById(R.id.btnMoveToTop);
        layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
        progressSearchResult = view.findViewById(R.id.progressSearchResult);
        txtNoData = view.findViewById(R.id.txtNoData);
        progressLoadMore = view.findViewById(R.id.progressLoadMore);

        initDataList(view);
        // Shows any rows kept in the static list straight away, and passes false so the no-data
        // text is left as it is.
        showResult(false);
        checkMoveToTopBtn();
    }

    /**
     * showNoData decides whether txtNoData is touched. Load-more passes false, so it never changes
     * the no-data message.
     */
    private void showResult(boolean showNoData){
        // A null or empty list hides the whole result area.
        if(CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if(showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled pool makes rows build fresh holders instead of rebinding
            // cached ones.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if(showNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        // A span count of 1 gives a single-column list.
        final RecyclerView.LayoutManager mLayoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerViewAdapter = new BookChartAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Created on the main thread during onCreateView, so handleMessage runs there. The
        // background load-more uses it from its finally block to reset loadingMore and hide the
        // spinner.
        final Handler loadMoreHandler = new Handler() {
            public void handleMessage(Message msg) {
                loadingMore = false;
                progressLoadMore.setVisibility(View.GONE);
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more when no load is running and either the list cannot scroll further
                // down or UIUtils.hasScrollOverSixPerTenListView returns true for the current page
                // size.
                if(!loadingMore && (!recyclerView.canScrollVertically(1)
                        || UIUtils.hasScrollOverSixPerTenListView(recyclerView, newState, getPageSize()))) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // At 10000 or more rows no further page is requested. The finally
                                // block still runs, so the loading flag is cleared.
                                if (dataList.size() >= 10000) {
                                    return;
                                }
                                INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                // Incremented before the request, so the first load-more asks for
                                // page 2.
                                page = page + 1;
                                Page<Book> mergePage = new Page(page, getPageSize());
                                Page<Book> result = searchService.searchTop(COLLECTION_NAME, page, getPageSize(),
                                        lastDocument);
                                mergePage.setRows(convertBookIdToBook(result.getRows()));
                                // The cursor moves only when rows came back, so an empty page
                                // leaves it in place and the next scroll retries from the same
                                // point.
                                if(result.getRows().size() > 0) {
                                    lastDocument = (result.getLast());
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Appending happens on the UI thread, together with the
                                        // notify, and books already in the list are skipped.
                                        addDataItem(mergePage.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // Posted on every scroll state change, whether or not a load started.
                // onMessageEvent uses it to toggle the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });
        try {
            // Null on the first open. Afterwards it holds what an earlier instance saved in
            // onPause.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkMoveToTopBtn(){
        // Move to top
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    recyclerView.scrollToPosition(0);
                    // The button is hidden 2,000 ms after the jump to the top.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnMoveToTop.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }, 2_000);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which fetchDataList treats as offline.
        return connManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                // Stored in the static field so the next instance can restore the position.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once when rows are already loaded.
        this.fetchDataList();
    }

    private void fetchDataList() {
        // Nothing in this class removes rows from dataList, so after one successful load, later
        // resumes reuse those rows instead of fetching.
        if(!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Offline: the error dialog is shown on the UI thread and the method returns.
                    // The finally block still dismisses the dialog and hides the spinner.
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
                    INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    // The key contains COLLECTION_NAME, so each day's collection gets its own
                    // cache entry.
                    String cacheKey = "LAST_DATA_RELATED_" + COLLECTION_NAME;
                    long nowInMillis = System.currentTimeMillis();
                    /**
                     * Reset time is start of next day
                     */
                    long timeoutResetCacheInMillis = DateTimeUtils.getStartOfNextDay() - nowInMillis;
                    /**
                     * Reset time must be less than or equal 15 minutes
                     */
                    if (timeoutResetCacheInMillis >= Const._15_MINUTES) {
                        // The cache lifetime is the time until the next day starts, capped at 15
                        // minutes. With 10 minutes left before midnight the timeout is those 10
                        // minutes; at noon it is the 15-minute cap.
                        timeoutResetCacheInMillis = Const._15_MINUTES;
                    }
                    Page<Book> cacheData = BookCacheService.getInstance().loadCacheData(activity, cacheKey, timeoutResetCacheInMillis,
                            new TypeToken<List<Book>>() {
                            });
                    // On a cache miss the page is fetched, enriched and saved. Only the rows are
                    // cached, so a cache hit leaves lastDocument unchanged.
                    if (cacheData == null) {
                        cacheData = new Page(page, getPageSize());
                        Page<Book> result = searchService.searchTop(COLLECTION_NAME, page, getPageSize(), lastDocument);
                        if(result.getRows().size() > 0) {
                            lastDocument = (result.getLast());
                        }
                        cacheData.setRows(convertBookIdToBook(result.getRows()));
                        BookCacheService.getInstance().saveCacheData(activity, cacheKey, cacheData.getRows());
                    }
                    addDataItem(cacheData.getRows(), false);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recyclerViewAdapter.notifyDataSetChanged();
                            // true lets showResult show the no-data text when nothing came back.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After an error, the empty state is still shown so the screen does
                            // not stay blank.
                            showResult(true);
                        }
                    });
                } finally {
                    // Runs on success, offline and error alike, so the spinner never stays
                    // visible.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Skips a book already in the list according to List.contains and Book equality. toTop inserts
     * at index 0; every caller here passes false.
     */
    private void addDataItem(Book book, boolean toTop) {
        if (dataList == null) return;
        if (dataList.contains(book)) return;
        if (toTop) {
            dataList.add(0, book);
        } else {
            dataList.add(book);
        }
    }

    /**
     * Appends in input order, one book at a time, with the same duplicate check.
     */
    private void addDataItem(List<Book> bookArr, boolean toTop) {
        for (Book book : bookArr) {
            addDataItem(book, toTop);
        }
    }

    private void hideProgressBar(final ProgressBar pb) {
        try {
            // Switches to the UI thread because this is called from the fetch thread's finally
            // block.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    pb.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            // Ignore it
        }
    }

    /**
     * Every path, whether tablet, phone or resource error, returns Const.PAGE_SIZE_10.
     */
    private int getPageSize() {
        try {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                return Const.PAGE_SIZE_10;
            } else {
                return Const.PAGE_SIZE_10;
            }
        } catch (Exception e) {
            return Const.PAGE_SIZE_10;
        }
    }

    /**
     * Turns chart rows into full books. Ids are gathered in order, getBooks fetches the books, and
     * each result gets a running idx. Its own statistic moves to primaryStatistic, and the chart
     * row's statistic replaces it. Results follow the chart order, not the order getBooks returns.
     * The idx continues from the last row already listed: if that row has idx 10, three ids give
     * 11, 12 and 13. A book that getBooks did not return makes its iteration throw, so it is
     * logged and skipped. Its number is still used up, so ids a, b and c with b missing give 11
     * and 13.
     */
    private List<Book> convertBookIdToBook(List<Book> inputs) throws Exception {
        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        List<String> ids = new ArrayList<>();
        Map<String, Book> chartRowMap = new HashMap<>();
        for (Book s : inputs) {
            ids.add(s.getId());
            chartRowMap.put(s.getId(), s);
        }

        List<Book> books = searchService.getBooks(ids);
        Map<String, Book> map = new HashMap<>();
        for (Book s : books) {
            map.put(s.getId(), s);
        }
        List<Book> results = new ArrayList<>();
        int idx = 0;
        if(dataList.size() == 0) {
            idx = 0;
        } else {
            idx = dataList.get(dataList.size() -1).getIdx();
        }
        for (String s : ids) {
            try {
                Book book = map.get(s);
                Book chartRow = chartRowMap.get(s);
                idx++;
                book.setIdx(idx);
                book.setPrimaryStatistic(book.getStatistic());
                book.setStatistic(chartRow.getStatistic());
                results.add(book);
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
        }
        return results;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means scroll events are handled only while
        // the fragment is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event){
        try {
            // If the list cannot scroll further up, it is at the top, so the button is hidden.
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
