/*
 * Lists books that share the current book's categories in a grid, loading them on background
 * threads from the search service picked for the Firebase provider. The first page comes from a
 * cache keyed by sort and categories or, when absent, from the service, and is then cached.
 * Scrolling to the bottom fetches later pages using a page counter and the last document cursor,
 * and pull-to-refresh fetches page one again and puts new books at the top. Every result is merged
 * into dataList on the UI thread through addDataItem, which skips duplicates, and showResult then
 * redraws.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.bookrelated;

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

import androidx.annotation.NonNull;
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
import com.nortazo.tamarind.service.INewsSearchService;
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

public class BookRelatedFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private BookRelatedViewModel viewModel;

    private View root;

    private LinearLayout layoutSearchResult;

    private ProgressBar progressLoadMore;
    private ProgressBar progressSearchResult;

    private AlertDialog progressDialog;


    private TextView txtNoData;

    private Book book;


    /**
     * Number of the last page requested. The initial fetch resets it to 1 and each load-more
     * pre-increments it, so the first scroll to the bottom asks for page 2.
     */
    private int page = 1;
    /**
     * Cursor passed to the search service for the next page; it changes only when a result has
     * rows.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Ensures only one load-more fetch runs at a time; it is cleared in that fetch's finally
     * block.
     */
    private final AtomicBoolean isLoadingMore = new AtomicBoolean(false);

    /**
     * Backing list handed to the adapter; addDataItem changes it only from code running on the UI
     * thread.
     */
    private List<Book> dataList = new ArrayList<>();

    private SwipeRefreshLayout swipeLayout;

    private RecyclerView.LayoutManager recyclerViewLayoutManager;

    private Gson gson = new Gson();

    /**
     * Layout manager state captured in onPause and reapplied when initDataList rebuilds the list.
     */
    private Parcelable recyclerViewState;
    private Activity activity;

    private FavouriteAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;

    /**
     * Static, so one sort choice is shared by every instance of this fragment; true selects
     * newest-first queries and false most-starred.
     */
    private static AtomicBoolean isLoadNewest = new AtomicBoolean(Boolean.TRUE);

    public BookRelatedFragment() {
    }

    /**
     * Supplies the book whose category ids drive every query; a book restored from saved state
     * replaces it.
     */
    public BookRelatedFragment(Book book) {
        this.book = book;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(BookRelatedViewModel.class);
        root = inflater.inflate(R.layout.fragment_book_related, container, false);
        // Called directly so that a book saved in the bundle is restored before the view is set up
        // and the queries in onResume use it.
        onViewStateRestored(savedInstanceState);

        // activity must be set before init, because initDataList uses it to size the grid and
        // build the adapter.
        activity = getActivity();

        init(root);

        return root;
    }

    private void init(View view) {
        this.layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
        this.progressSearchResult = view.findViewById(R.id.progressSearchResult);
        this.txtNoData = view.findViewById(R.id.txtNoData);

        this.progressLoadMore = view.findViewById(R.id.progressLoadMore);


        this.swipeLayout = view.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        initDataList(view);
        showResult(false);
    }

    /**
     * An empty list hides the result area; otherwise the adapter gets dataList and redraws. The
     * no-data text changes only when isShowNoDataIfExist is true, which only the initial fetch
     * passes, so scroll and refresh leave it alone.
     */
    private void showResult(boolean isShowNoDataIfExist) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isShowNoDataIfExist) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Drops recycled view holders so that every row is rebound during the full redraw.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);

            if (isShowNoDataIfExist) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View view) {
        this.recyclerView = view.findViewById(R.id.recyclerView);
        int numOfItem = UIUtils.calcNumOfItemsFavourite(activity);
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, numOfItem);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerViewAdapter = new FavouriteAdapter(activity, dataList, ListItemSizeTypeEnum.SCREEN_2_7_10);

        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();


        // Created on the UI thread without an explicit looper, so handleMessage runs there; it
        // hides the load-more spinner after each attempt, whether it succeeded or failed.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
            }
        };
        // Load the next page once the list is scrolled to the bottom
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list cannot move further down, and
                // compareAndSet claims the single load slot, so scroll events during a running
                // fetch are ignored.
                if (!recyclerView.canScrollVertically(1) && isLoadingMore.compareAndSet(false, true)) {
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                Page<Book> page = new Page<>(0, getPageSize());
                                if (isLoadNewest.get()) {
                                    // The field is incremented before the call, so with page at 1
                                    // this requests page 2 together with the lastDocument cursor.
                                    page = newsSearchService.searchBookNewest(null, null, book.getAllCategoryIds(), ++BookRelatedFragment.this.page, getPageSize(), lastDocument);
                                } else {
                                    page = newsSearchService.searchBookMostStar(null, null, book.getAllCategoryIds(), ++BookRelatedFragment.this.page, getPageSize(), lastDocument);
                                }
                                final List<Book> rows = page.getRows();
                                if (page.getRows().size() > 0) {
                                    lastDocument = page.getLast();
                                }
                                // The merge and redraw run on the UI thread because dataList backs
                                // the adapter; showResult(false) leaves the no-data text as it is.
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
                                // Runs whether the query succeeded or threw, so the next scroll to
                                // the bottom can start another load.
                                isLoadingMore.set(false);
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();

                }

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
     * Returns null when there is no active network, which fetchDataList treats as offline.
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
                this.recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new random sort is chosen on every resume, but fetchDataList returns early once rows
        // exist, so the change then only affects later load-more and refresh queries.
        isLoadNewest.set(new Random().nextBoolean());

        fetchDataList();
    }


    private void fetchDataList() {
        // Any rows already present, from an earlier resume or load, skip the initial fetch
        // entirely.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }


        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                try {
                    if (getNetwork(getActivity()) != null) {
                        // Resets the page counter so that later load-more requests continue from
                        // page 2.
                        page = 1;
                        Page<Book> page = new Page<>(0, getPageSize());
                        // The key combines the sort with the category ids joined by colons; for
                        // example, ids x and y in newest mode give
                        // LAST_DATA_RELATED_BOOK_DETAIL_NEWEST_x:y.
                        String lastDataKey = "LAST_DATA_RELATED_BOOK_DETAIL_MOST_STAR_" + StringUtils.join(book.getAllCategoryIds(), ":");
                        if (isLoadNewest.get()) {
                            lastDataKey = "LAST_DATA_RELATED_BOOK_DETAIL_NEWEST_" + StringUtils.join(book.getAllCategoryIds(), ":");
                        }
                        // Use cached rows if present, otherwise query and cache them
                        page = BookCacheService.getInstance().loadCacheData(activity, lastDataKey, Const.ONE_DAY, new TypeToken<List<Book>>() {
                        });
                        // A null result means there are no usable cached rows, so the service is
                        // queried for page 1 and its rows are saved under the same key.
                        if (page == null) {
                            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            if (isLoadNewest.get()) {
                                page = newsSearchService.searchBookNewest(null, null, book.getAllCategoryIds(), BookRelatedFragment.this.page, getPageSize(), lastDocument);
                                if (page.getRows().size() > 0) {
                                    lastDocument = page.getLast();
                                }
                                BookCacheService.getInstance().saveCacheData(activity, lastDataKey, page.getRows());
                            } else {
                                page = newsSearchService.searchBookMostStar(null, null, book.getAllCategoryIds(), BookRelatedFragment.this.page, getPageSize(), lastDocument);
                                if (page.getRows().size() > 0) {
                                    lastDocument = page.getLast();
                                }
                                BookCacheService.getInstance().saveCacheData(activity, lastDataKey, page.getRows());
                            }
                        }
                        // Passing true to showResult lets the no-data text appear when even the
                        // first page is empty.
                        final List<Book> rows = page.getRows();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });

                        // Returning skips the offline dialog, but the finally block still
                        // dismisses the dialog and hides the spinner.
                        return;
                    }
                    // Reached only when there is no active network; a no-internet dialog is then
                    // shown on the UI thread.
                    progressDialog.dismiss();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppDialog.showDialog(activity, "title_error_no_internet");
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs on every path, including errors, so the first-load spinner is hidden
                    // whatever the outcome.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();

    }

    @Override
    public void onRefresh() {

        // Created on the UI thread, so the merge into dataList runs there. what 0 carries a
        // non-empty row list; any other value merges nothing, and the finally block stops the
        // refresh indicator in every case.
        final Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Book> results = (List<Book>) msg.obj;
                        // Insert in reverse so the first result ends up on top
                        for (int i = results.size() - 1; i >= 0; i--) {
                            addDataItem(results.get(i), true);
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

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    Page<Book> page = new Page<>(0, getPageSize());
                    if (isLoadNewest.get()) {
                        // Refresh always asks for page 1 with no cursor and leaves page and
                        // lastDocument untouched, so the load-more position does not change.
                        page = newsSearchService.searchBookNewest(null, null, book.getAllCategoryIds(), 1, getPageSize(), null);
                    } else {
                        page = newsSearchService.searchBookMostStar(null, null, book.getAllCategoryIds(), 1, getPageSize(), null);
                    }

                    Message message = new Message();
                    // Empty results and errors both end as what 1, which the handler treats as
                    // nothing new.
                    message.what = page.getRows().size() > 0 ? 0 : 1;
                    message.obj = page.getRows();

                    fetchNewsDone.sendMessage(message);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);

                }

            }
        });

        thread.start();
    }

    /**
     * Skips books already present according to List.contains, so equality follows Book's equals.
     * With isAddTop the book goes to index 0; otherwise it goes to the end.
     */
    private void addDataItem(Book book, boolean isAddTop) {
        if (this.dataList == null) {
            return;
        }
        if (this.dataList.contains(book)) {
            return;
        }
        if (isAddTop) {
            this.dataList.add(0, book);
        } else {
            this.dataList.add(book);
        }
    }

    /**
     * Applies the single-book rule to each book in order, so with isAddTop the last book ends up
     * first.
     */
    private void addDataItem(List<Book> books, boolean isAddTop) {
        for (Book book : books) {
            addDataItem(book, isAddTop);
        }

    }

    /**
     * Hides a progress bar from any thread by posting to the UI thread; an exception while
     * posting, such as from a null activity, is ignored.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Uses the larger page size on tablets according to R.bool.isTablet; getResources throws when
     * the fragment is detached, and background callers then fall back to the smaller size.
     */
    private int getPageSize() {
        try {
            return getResources().getBoolean(R.bool.isTablet) ? Const.PAGE_SIZE_20 : Const.PAGE_SIZE_15;
        } catch (Exception e) {
            return Const.PAGE_SIZE_15;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the book so that onViewStateRestored can recover it after the fragment is
        // recreated through the empty constructor.
        ViewStateUtils.saveBook(outState, book);


    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Optional<Book> b = ViewStateUtils.restoreBook(savedInstanceState);
        if (b.isPresent()) {
            book = b.get();
        }
    }

}
