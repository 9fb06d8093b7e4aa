/*
 * Shows the books of one book series in a grid, loaded in pages through the search service picked
 * for the TAMARIND_FIREBASE provider. On resume, an empty list is filled from a cache keyed by
 * series name, or from page 1 of the service when the cache returns null, but only when an active
 * network exists. Reaching the bottom of the list fetches the next page from the last document
 * snapshot, and pull-to-refresh refetches page 1 and inserts new books at the top. Each of these
 * runs its network call on a background thread and merges rows on the UI thread into one shared
 * list that drops duplicates, then refreshes the adapter.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.bookseries;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.ListItemSizeTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.UIUtils;
import com.nortazo.tamarind.utils.ViewStateUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class BookSeriesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private BookSeriesViewModel viewModel;
    private View root;
    private Activity activity;

    /**
     * Set by the one-argument constructor or restored from saved state; init reads its series at
     * once, so it must be non-null by then.
     */
    private Book book;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout layoutBookSeries;
    private TextView txtBookSeries;

    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private FavouriteAdapter recyclerViewAdapter;
    /**
     * Scroll position captured in onPause and applied when initDataList builds the grid again.
     */
    private Parcelable recyclerViewState;

    /**
     * Number of the last page requested: load-more pre-increments it and fetchDataList resets it
     * to 1.
     */
    private int page = 1;
    /**
     * Cursor for the next page, updated only when a fetch returns rows; refresh ignores it and
     * passes null.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * The one list the adapter shows; every add goes through addDataItem on the UI thread.
     */
    private List<Book> dataList = new ArrayList<>();

    private Gson gson = new Gson();

    private AlertDialog progressDialog;
    private static AtomicBoolean isLoadNewest = new AtomicBoolean(true);
    /**
     * Lets only one load-more fetch run at a time: the scroll listener takes it with compareAndSet
     * and loadMoreHandler releases it once the fetch ends, whether it succeeded or failed.
     */
    private final AtomicBoolean isLoadingMore = new AtomicBoolean(false);

    /**
     * Leaves book null, so onCreateView depends on the saved state to supply one.
     */
    public BookSeriesFragment() {
    }

    public BookSeriesFragment(Book book) {
        this.book = book;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(BookSeriesViewModel.class);
        root = inflater.inflate(R.layout.fragment_book_series, container, false);

        // Restores the saved book before init, because init reads the book's series straight away.
        onViewStateRestored(savedInstanceState);

        // activity must be set before init, since the grid, adapter and column count all use it.
        activity = getActivity();
        init(root);
        return root;
    }

    private void init(View view) {
        layoutBookSeries = view.findViewById(R.id.layoutBookSeries);
        txtBookSeries = view.findViewById(R.id.txtBookSeries);
        layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
        progressSearchResult = view.findViewById(R.id.progressSearchResult);
        txtNoData = view.findViewById(R.id.txtNoData);
        progressLoadMore = view.findViewById(R.id.progressLoadMore);
        swipeLayout = view.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        // The series header shows only for a series name that is not blank.
        if (StringUtils.isNotBlank(book.getBookSeries())) {
            layoutBookSeries.setVisibility(View.VISIBLE);
            this.txtBookSeries.setText(book.getBookSeries());
        } else {
            layoutBookSeries.setVisibility(View.GONE);
        }

        initDataList(view);
        // false leaves the no-data text as it is; with an empty list this only hides the result
        // area.
        showResult(false);
    }

    /**
     * Hides the result area for an empty list; otherwise it rebinds the adapter to the list,
     * clears the recycled view pool so cached item views are not reused, and shows the area. Only
     * the initial fetch passes true, so only it changes the no-data text.
     */
    private void showResult(boolean isRemoveNoDataMsg) {
        if (CollectionUtils.isEmpty(this.dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isRemoveNoDataMsg) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(this.dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isRemoveNoDataMsg) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);

        // Column count comes from the favourites sizing rule, matching the FavouriteAdapter item
        // size below.
        int numOfItems = UIUtils.calcNumOfItemsFavourite(activity);
        NoCrashGridLayoutManager mLayoutManager = new NoCrashGridLayoutManager(activity, numOfItems);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);

        // specify an adapter
        recyclerViewAdapter = new FavouriteAdapter(activity, this.dataList, ListItemSizeTypeEnum.SCREEN_2_7_10);
        recyclerView.setAdapter(recyclerViewAdapter);

        // layout manager used to save and restore the scroll position
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Built on the UI thread, so its messages run there; the fetch thread always signals it
        // from finally, which hides the spinner and releases the guard.
        final Handler loadMoreHandler = new Handler() {
            public void handleMessage(Message msg) {
                //Remove progress loadMore.
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore.set(false);
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs on every scroll-state change while the list cannot scroll further down.
                // Such a change fetches another page only when no fetch is running.
                if (!recyclerView.canScrollVertically(1) && isLoadingMore.compareAndSet(false, true)) //check for scroll down
                {
                    // The spinner shows before the thread starts and is hidden by loadMoreHandler.
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                // page is incremented before the call and stays incremented even
                                // if the call throws. After the first load, page is 1, so the
                                // first scroll requests page 2.
                                Page<Book> result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookSeries(book.getBookSeries(), ++page, getPageSize(), lastDocument);

                                // An empty page leaves the cursor unchanged, so the next scroll
                                // starts from the same document.
                                if (result.getRows().size() > 0) {
                                    lastDocument = result.getLast();
                                }

                                // List and adapter changes are posted to the UI thread, because
                                // this code runs on a background thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Appends in service order and skips books already in the
                                        // list.
                                        addDataItem(result.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();

                                        // Show result.
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                //Remove progress loadMore.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        // set back to recycler view
        try {
            // Only state saved by an earlier onPause is restored; a first build keeps the default
            // position.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the active network info, or null when there is none; fetchDataList treats null as
     * offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // save RecyclerView state
            if (recyclerViewLayoutManager != null) {
                // Captured here so a later onCreateView on this instance can put the list back
                // where it was.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, but fetchDataList returns at once when the list already holds
        // books.
        super.onResume();
        isLoadNewest.set(new Random().nextBoolean());
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);

        // Show progress bar.
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    // With no active network, the no-internet dialog is shown instead of loading
                    // anything.
                    if (getNetwork(getActivity()) != null) {
                        page = 1;

                        Page<Book> result = new Page<>(0, getPageSize());
                        // The key embeds the series name, so each series has its own cache entry;
                        // a series named Dune gives LAST_DATA_RELATED_BOOK_DETAIL_SERIES_Dune.
                        String cacheKey = "LAST_DATA_RELATED_BOOK_DETAIL_SERIES_" + book.getBookSeries();
                        result = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const.ONE_DAY, new TypeToken<List<Book>>() {
                        });
                        // A null cache result triggers a live fetch of page 1, whose rows are then
                        // cached under the same key.
                        if (null == result) {
                            result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookSeries(book.getBookSeries(), page, getPageSize(), lastDocument);

                            if (result.getRows().size() > 0) {
                                lastDocument = result.getLast();
                            }

                            // Only the rows are cached, not the cursor, so after a cache hit
                            // lastDocument keeps its previous value.
                            BookCacheService.getInstance().saveCacheData(activity, cacheKey, result.getRows());
                        }
                        // Copied to a final local so the UI-thread runnable can read it.
                        final List<Book> rows = result.getRows();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();

                                // Show result.
                                showResult(true);

                                // Hide progress bar.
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
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // The finally block runs on every path, so the spinner is hidden even after an
                    // error; hideProgressBar posts the change to the UI thread.
                    progressDialog.dismiss();
                    // Hide progress bar.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Refetches page 1 with no cursor and leaves page and lastDocument untouched. Rows are walked
     * from last to first and each is inserted at position 0, so new books land at the top in
     * service order: rows [A, B, C] on list [X] give [C, X], then [B, C, X], then [A, B, C, X].
     */
    @Override
    public void onRefresh() {
        // Created on the UI thread, so handleMessage can change the list and views directly.
        final Handler fetchNewsDone = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    // what 0 means rows arrived; 1 means an empty page or a failure, and both
                    // paths stop the refresh spinner in finally.
                    if (msg.what == 0) {
                        // Load data successful.
                        List<Book> items = (List<Book>) msg.obj;
                        for (int i = items.size() - 1; i >= 0; i--) {
                            addDataItem(items.get(i), true);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();

                        // Show result.
                        showResult(false);
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Hide progress bar.
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        Runnable runnable = new Runnable() {
            public void run() {

                try {
                    Page<Book> result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookSeries(book.getBookSeries(), 1, getPageSize(), null);
                    Message message = new Message();
                    // An empty page sends 1, so nothing is merged and only the spinner stops.
                    message.what = (result.getRows().size() > 0) ? 0 : 1;
                    message.obj = result.getRows();
                    fetchNewsDone.sendMessage(message);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        };
        Thread mythread = new Thread(runnable);
        mythread.start();
    }

    /**
     * Does nothing when the list is null or already contains an equal book, compared with
     * Book.equals through contains.
     */
    private void addDataItem(Book book, boolean isAddFirstPos) {
        if (dataList == null) {
            return;
        }

        if (dataList.contains(book)) {
            return;
        }

        if (isAddFirstPos) {
            dataList.add(0, book);
        } else {
            dataList.add(book);
        }
    }

    /**
     * Applies each book in input order; to keep order at the top, a caller inserts in reverse, as
     * onRefresh does.
     */
    private void addDataItem(List<Book> data, boolean isAddFirstPos) {
        for (Book m : data) {
            addDataItem(m, isAddFirstPos);
        }
    }

    /**
     * Posts to the UI thread because callers run on background threads; any exception is dropped.
     */
    private void hideProgressBar(final ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    private int getPageSize() {
        try {
            // Pages hold 20 books on tablets and 15 otherwise; the catch also gives 15 when
            // getResources throws because the fragment is not attached.
            return getResources().getBoolean(R.bool.isTablet) ? Const.PAGE_SIZE_20 : Const.PAGE_SIZE_15;
        } catch (Exception e) {
            return Const.PAGE_SIZE_15;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the book lets a fragment rebuilt through the no-argument constructor recover its
        // series.
        ViewStateUtils.saveBook(outState, this.book);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Called by the framework and also directly from onCreateView; when restoreBook finds no
        // book, the current one is kept.
        super.onViewStateRestored(savedInstanceState);

        Optional<Book> bookOpt = ViewStateUtils.restoreBook(savedInstanceState);
        if (bookOpt.isPresent()) {
            book = bookOpt.get();
        }
    }
}
