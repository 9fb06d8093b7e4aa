/*
 * Loads the current user's error reports on background threads and hands the rows back to the main
 * thread, where addDataItem merges them into the shared list and showResult pushes that list to
 * the adapter. onResume triggers the first load through fetchDataList, which uses a one-hour
 * per-user cache before querying the service. Reaching the bottom of the list loads the next page
 * using a page counter and a Firestore cursor, while pull-to-refresh queries the first page again
 * and adds new rows to the top. EventBus delivery is active only between onStart and onStop: a
 * logout clears the list and cursor, and scroll events show or hide the move-to-top button.
 */
package com.nortazo.tamarind.ui.activity.requestbook.history;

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
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.ErrorReport;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.event.OnLogoutSuccessEvent;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.activity.requestbook.history.listview.ErrorReportAdapter;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.utils.AppDialog;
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

/**
 * Lists the current user's error reports in pages, with swipe-to-refresh at the top and load-more
 * at the bottom. The list, cursor and scroll state are static, so they outlive this
 * fragment and are shared by every instance of it.
 */
public class RequestBookHistoryFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Changed only on the main thread: background loads hand their rows over through runOnUiThread
     * or a main-thread Handler before calling addDataItem, and logout clears it in a MAIN-mode
     * subscriber.
     */
    private static List<ErrorReport> dataList = new ArrayList<>();
    private ErrorReportAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Written in onPause and applied to the new layout manager in initDataList, so a recreated
     * view returns to the same scroll position.
     */
    private static Parcelable recyclerViewState;
    /**
     * Last document of the most recent page that came back non-empty, passed to the service so the
     * next page continues after it; logout resets it to null.
     */
    private static DocumentSnapshot lastDocument;
    private RecyclerView recyclerView;
    private FloatingActionButton btnMoveToTop;

    private RequestBookHistoryViewModel viewModel;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private ProgressBar progressLoadMore;
    private SwipeRefreshLayout swipeLayout;

    private Activity activity;
    private AlertDialog progressDialog;
    /**
     * fetchDataList resets this to 0 and load-more pre-increments it before each request, so the
     * first load-more asks for page 1; refresh always sends 0 and leaves this value as it is.
     */
    private int page = 0;
    /**
     * Set when a load-more starts and cleared by loadMoreHandler after the load ends, so at most
     * one load-more runs at a time.
     */
    private boolean loadingMore = false;
    private Gson gson = new Gson();
    private View root;

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(RequestBookHistoryViewModel.class);

        root = inflater.inflate(R.layout.fragment_request_new_book_history, container, false);
        activity = getActivity();
        init(root);
        return root;
    }

    private void init(View root) {
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);

        swipeLayout = root.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        initDataList(root);
        // false leaves the no-data text untouched, so a new view shows rows already held in the
        // static list without waiting for onResume.
        showResult(false);

        checkMoveToTopBtn();
    }

    private void showResult(boolean showNoDataMessage) {
        // An empty list hides the result area, and the no-data text is shown only when the caller
        // asks for it.
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoDataMessage) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the pool stops old view holders from being reused for the new rows before
            // the full rebind.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNoDataMessage) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // A grid with span count 1 lays the reports out as a single column.
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The adapter receives the static list itself, and showResult hands it the same list again
        // after each merge.
        recyclerViewAdapter = new ErrorReportAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // The no-argument Handler uses the looper of the thread that creates it, which is the main
        // thread because this runs from onCreateView, so the flag reset and progress hide happen
        // on the UI thread.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                loadingMore = false;
                progressLoadMore.setVisibility(View.GONE);
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Direction 1 is downward, so false means the list is at its bottom. This runs on
                // every scroll state change while there, but a load starts only when none is running.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            try {
                                Page<ErrorReport> resultSet = null;
                                // A logged-out user gets an empty page of Const.PAGE_SIZE_10
                                // instead of a query, so nothing is added.
                                if (UserService.getInstance().getCurrentUser() == null) {
                                    resultSet = new Page<ErrorReport>(0, Const.PAGE_SIZE_10);
                                    resultSet.setRows(new ArrayList<ErrorReport>());
                                } else {
                                    // Pre-increment: after an initial load (page 0), successive
                                    // scrolls to the bottom request pages 1, 2, 3 and so on, each
                                    // with the current cursor.
                                    resultSet = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchErrorReport(
                                            UserService.getInstance().getCurrentUser().getId(),
                                            ++page,
                                            getPageSize(),
                                            lastDocument);
                                    // The cursor moves only when rows arrived; an empty page
                                    // leaves it where it was, although page has already been
                                    // incremented.
                                    if (resultSet.getRows().size() > 0) {
                                        lastDocument = resultSet.getLast();
                                    }
                                }
                                final List<ErrorReport> rows = resultSet.getRows();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // false appends at the bottom, and addDataItem skips any
                                        // report already in the list.
                                        addDataItem(rows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // The finally block sends this message even after an exception, so
                                // loadingMore is always cleared; without it, no further load-more
                                // could start.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    };
                    t.start();
                }
                // Posted on every scroll state change, not only at the bottom, so
                // onMessageEvent(OnScrollAtEndEvent) re-checks the move-to-top button after each
                // scroll.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            // The scroll position saved in onPause is restored here, and a failure is only logged.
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
            public void onClick(View view) {
                try {
                    recyclerView.scrollToPosition(0);

                    // The main-looper Handler hides the button 2000 ms after the jump to the first
                    // row.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnMoveToTop.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }, 2000L);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, and fetchDataList treats
     * null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork;
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // save RecyclerView state
            if (recyclerViewLayoutManager != null) {
                // Saved here so the next view built by initDataList can restore the same position.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public void onResume() {
        super.onResume();
        // Called on every resume, but fetchDataList returns at once when the list already holds
        // rows.
        fetchDataList();
    }

    private void fetchDataList() {
        // The initial load runs only while the static list is empty; after that, new rows arrive
        // only through refresh or load-more.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        Thread t = new Thread() {
            public void run() {
                try {
                    // When offline, the error dialog is shown on the UI thread and the method
                    // returns, and the finally block still hides the progress bar.
                    NetworkInfo activeNetwork = getNetwork(getActivity());
                    if (null == activeNetwork) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // Reset so that the next load-more asks for page 1.
                    page = 0;

                    Page resultSet = null;
                    if (UserService.getInstance().getCurrentUser() == null) {
                        resultSet = new Page<ErrorReport>(0, Const.PAGE_SIZE_10);
                        resultSet.setRows(new ArrayList<ErrorReport>());
                    } else {
                        // load cache
                        resultSet = BookCacheService.getInstance().loadCacheData(activity, "LAST_ERROR_REPORT_HISTORY_" + UserService.getInstance().getCurrentUser().getId(), Const._1_HOUR, new TypeToken<List<ErrorReport>>() {
                        });
                        // A null from the cache, with this per-user key and one-hour limit,
                        // triggers the service query. A cache hit leaves lastDocument unchanged.
                        if (resultSet == null) {
                            resultSet = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchErrorReport(
                                    UserService.getInstance().getCurrentUser().getId(),
                                    page,
                                    getPageSize(),
                                    lastDocument);
                            if (resultSet.getRows().size() > 0) {
                                lastDocument = resultSet.getLast();
                            }
                            // cache data for next load
                            BookCacheService.getInstance().saveCacheData(activity, "LAST_ERROR_REPORT_HISTORY_" + UserService.getInstance().getCurrentUser().getId(), resultSet.getRows());
                        }
                    }

                    // Rows from the cache, the service or the empty logged-out page all take the
                    // same path to the UI.
                    final List<ErrorReport> rows = resultSet.getRows();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(rows, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // true lets an empty result show the no-data text.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After a failure, an empty list shows the no-data text, and any rows
                            // already held stay on screen.
                            showResult(true);
                        }
                    });
                } finally {
                    // This runs on the background thread, so hideProgressBar posts the actual hide
                    // to the UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        t.start();
    }

    @Override
    public void onRefresh() {

        // Message code 0 carries a non-empty row list in obj, and code 1 means no rows or a
        // failure. Only code 0 changes the list, and the finally block stops the spinner for both
        // codes.
        final Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 0:
                            List<ErrorReport> newsList = (List<ErrorReport>) msg.obj;
                            // Walking backwards while inserting at index 0 keeps the page's order
                            // at the top. For example, rows [A, B, C] are inserted as C, then B,
                            // then A, so the list starts A, B, C. Rows already present are
                            // skipped.
                            for (int i = newsList.size() - 1; i >= 0; i--) {
                                // if data is not existed in the list --> add new item
                                addDataItem(newsList.get(i), true);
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

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Page<ErrorReport> resultSet = null;

                    if (UserService.getInstance().getCurrentUser() == null) {
                        resultSet = new Page<ErrorReport>(0, Const.PAGE_SIZE_10);
                        resultSet.setRows(new ArrayList<ErrorReport>());
                    } else {
                        // Always the first page with a null cursor; page and lastDocument are left
                        // as they are, so load-more carries on from its previous position.
                        resultSet = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchErrorReport(
                                UserService.getInstance().getCurrentUser().getId(),
                                0,
                                getPageSize(),
                                null);
                    }

                    Message message = new Message();
                    // An empty page becomes code 1, so the handler only stops the spinner.
                    message.what = resultSet.getRows().size() <= 0 ? 1 : 0;
                    message.obj = resultSet.getRows();
                    fetchNewsDone.sendMessage(message);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        });
        t.start();
    }

    /**
     * Shared by every load path: a report already in the list, judged by ErrorReport.equals, is
     * dropped, so repeated pages do not create duplicate rows.
     */
    private void addDataItem(ErrorReport dataItem, boolean appendToTopList) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(dataItem)) {
            return;
        }
        if (appendToTopList) {
            dataList.add(0, dataItem);
        } else {
            dataList.add(dataItem);
        }
    }

    private void addDataItem(List<ErrorReport> list, boolean appendToTopList) {
        for (ErrorReport error : list) {
            addDataItem(error, appendToTopList);
        }
    }

    /**
     * Called from background threads, so the visibility change is posted to the UI thread.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Returns Const.PAGE_SIZE_10 whether or not the isTablet resource lookup succeeds.
     */
    private int getPageSize() {
        try {
            getResources().getBoolean(R.bool.isTablet);
            return Const.PAGE_SIZE_10;
        } catch (Exception e) {
        }
        return Const.PAGE_SIZE_10;
    }

    /**
     * The adapter is not notified here. Because the list is now empty, the next onResume runs a
     * fresh fetchDataList.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // The list and the cursor are both reset.
        dataList.clear();
        lastDocument = null;
    }

    public void onStart() {
        super.onStart();
        // Register EventBus.
        EventBusUtils.register(this);
    }

    public void onStop() {
        super.onStop();
        // Unregister EventBus.
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        final int DIRECTION_UP = -1;
        try {
            // canScrollVertically(-1) is false only when the list is already at its top, so the
            // button is hidden there and shown anywhere below it.
            if (!recyclerView.canScrollVertically(DIRECTION_UP)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
