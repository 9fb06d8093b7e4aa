/*
 * Lists the books of one collection passed in as JSON, paging through that collection's book
 * entries in memory and loading the full book records from the service picked for the
 * TAMARIND_FIREBASE provider. onCreate parses the intent extras and builds the views and scroll
 * listener; onResume then triggers the first page load, and reaching the bottom of the list loads
 * each following page. Every load resolves book ids on a worker thread, then appends the books to
 * dataList on the UI thread and refreshes the adapter through showResult. onPause saves the layout
 * manager state, which initDataList restores when one is present.
 */
package com.nortazo.tamarind;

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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.Collection;
import com.nortazo.tamarind.model.CollectionBook;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.home.top.listview.TopAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookCollectionActivity extends NoInternetBarActivity {

    private Activity activity;
    private View root;
    private BookRelatedViewModel viewModel;

    private Gson gson = new Gson();

    private Parcelable recyclerViewState;
    private AlertDialog progressDialog;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private FloatingActionButton btnClose;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private TopAdapter recyclerViewAdapter;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Zero-based index of the last page appended; its starting value is replaced by 0 when the
     * first load runs.
     */
    private int page = 1;
    private DocumentSnapshot lastDocument = null;
    /**
     * Books in load order, handed to the adapter; fetchDataList skips loading while this list is
     * non-empty.
     */
    private List<Book> dataList = new ArrayList<>();
    private TextView txtNoData;
    private ProgressBar progressLoadMore;
    private TextView txtTitle;

    private Collection collection;
    /**
     * Defaults to empty so the title is blank when the intent carries no relatedNote.
     */
    private String relatedNote = "";

    private Comparator favouriteComparator = new Comparator<Book>() {
        @Override
        public int compare(Book first, Book second) {
            return first.getStatistic().getFavoriteCount().compareTo(second.getStatistic().getFavoriteCount());
        }
    };

    private Comparator timeComparator = new Comparator<Book>() {
        @Override
        public int compare(Book first, Book second) {
            return first.getTime().compareTo(second.getTime());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_book_collection);
        activity = this;

        Bundle b = getIntent().getExtras();

        // The collection arrives as a JSON string under the collection key and is parsed into a
        // Collection here; getAll later pages through its book entries.
        String jsonObj = b.containsKey("collection") ? (String) b.get("collection") : null;
        this.collection = JsonUtils.jsonToObject(jsonObj, new TypeToken<Collection>() {
        });

        if (b.containsKey("relatedNote")) {
            this.relatedNote = (String) b.get("relatedNote");
        }

        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);

        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);

        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);

        txtTitle.setText(relatedNote);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        initDataList(activity);
        showResult(false);
    }

    /**
     * useLazy decides whether the no-data text is touched: only the first fetch passes true, so
     * load-more results never show or hide it. A non-empty list is pushed to the adapter and the
     * recycled view pool is cleared before the full refresh, so holders cached for earlier items
     * are not reused.
     */
    private void showResult(boolean useLazy) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);

            if (useLazy) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);

            if (useLazy) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);

        // init layout manager
        final NoCrashGridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setHasFixedSize(true);

        // init adapter
        recyclerViewAdapter = new TopAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        this.recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the UI thread during onCreate, so its message is handled there; the worker
        // posts to it in finally so the load-more spinner is hidden whether the load succeeded or
        // threw.
        @SuppressLint("HandlerLeak") final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
            }
        };

        // Load more if last item is visible.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A scroll state change while the list cannot scroll further down is taken as
                // reaching the bottom, and each such change starts its own worker thread.
                if (!recyclerView.canScrollVertically(1)) {
                    progressLoadMore.setVisibility(View.VISIBLE);
                    // Pages are zero-based and the first load uses page 0, so the first
                    // load-more fetches page 1. The counter advances only once that page arrives.
                    final int nextPage = page + 1;

                    new Thread() {
                        public void run() {
                            try {
                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                                Page<CollectionBook> _page = getAll(nextPage, Const.PAGE_SIZE_10);
                                final List<Book> temp = convertBookIdsToBook(_page.getRows());
                                // Network work runs on the worker thread; list changes and the
                                // adapter notification run on the UI thread.

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Advancing page only here, after the page arrived, means
                                        // a load that throws leaves page unchanged, so the next
                                        // scroll to the bottom asks for the same page again.
                                        page = nextPage;
                                        addDataItem(temp, false);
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
            }
        });

        try {
            // Only a state saved by onPause earlier in this activity instance is restored; on a
            // fresh start the field is still null.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the active network info, or null when none is active, which fetchDataList treats as
     * offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork;
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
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
        fetchDataList();
    }

    /**
     * Loads the first page once: a non-empty list returns at once, so onResume after a successful
     * load keeps the current items instead of refetching.
     */
    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                try {
                    NetworkInfo activeNetwork = getNetwork(activity);
                    // With no active network the error dialog is shown on the UI thread and the
                    // method returns; the finally block still runs, dismissing the dialog again
                    // and hiding the progress bar.
                    if (activeNetwork == null) {
                        progressDialog.dismiss();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // The first load always starts from page 0 whatever page held before; the
                    // load-more listener counts later pages on from here.
                    page = 0;
                    Page<CollectionBook> _page = getAll(page, Const.PAGE_SIZE_10);
                    final List<Book> temp = convertBookIdsToBook(_page.getRows());

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(temp, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            showResult(true);

                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }

                    // Runs on every exit path, whether the load succeeded, threw or stopped early
                    // for lack of a network, so the search spinner is hidden when this thread
                    // ends.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Skips a book already in the list, compared through contains and Book's equals, so
     * overlapping loads do not show the same book twice; atTop puts a new book first instead of
     * last, and both callers here pass false.
     */
    private void addDataItem(Book book, boolean atTop) {
        if (dataList == null) {
            return;
        }

        if (dataList.contains(book)) {
            return;
        }

        if (atTop) {
            dataList.add(0, book);
        } else {
            dataList.add(book);
        }
    }

    private void addDataItem(List<Book> temp, boolean atTop) {
        for (Book t : temp) {
            addDataItem(t, atTop);
        }
    }

    /**
     * Posts the hide to the UI thread so worker threads can call it; any exception from posting is
     * ignored.
     */
    private void hideProgressBar(final ProgressBar progress) {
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
     * Returns books in the same order as the entries: all ids are fetched in one getBooks call,
     * indexed by book id, then read back in entry order, so the service's result order does not
     * matter. An empty or null input returns an empty list without calling the service.
     */
    private List<Book> convertBookIdsToBook(List<CollectionBook> collectionBooks) throws Exception {
        if (CollectionUtils.isEmpty(collectionBooks)) {
            return new ArrayList<>();
        }

        List<String> bookIds = new ArrayList<>();
        for (CollectionBook cb : collectionBooks) {
            bookIds.add(cb.getBookId());
        }

        List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(bookIds);
        Map<String, Book> bookMap = new HashMap<>();
        for (Book book : books) {
            bookMap.put(book.getId(), book);
        }

        List<Book> orderBooks = new ArrayList<>();
        for (CollectionBook cb : collectionBooks) {
            orderBooks.add(bookMap.get(cb.getBookId()));
        }

        return orderBooks;
    }

    /**
     * Slices the collection's entries in memory rather than querying: page p covers indices
     * p*pageSize up to, but not including, the smaller of the list size and (p+1)*pageSize. For
     * example, 25 entries with a page size of 10 give page 0 as indices 0 to 10 and page 2 as 20
     * to 25, five entries. The returned Page carries the slice, the requested page and size, and
     * the total count.
     */
    public Page<CollectionBook> getAll(int page, int pageSize) {
        List<CollectionBook> items = collection.getCollectionBooks();
        long totalRecord = collection.getCollectionBooks().size();

        items = items.subList(page * pageSize, (int) Math.min(totalRecord, (page * pageSize + pageSize)));

        return new Page<>(items, page, pageSize, totalRecord);
    }

    private void loadAds(Activity activity) {
        boolean isFilterCopyright = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());
        if (isFilterCopyright) {
            return;
        }

        FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);

        BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, adViewContainerBottom, R.string.tamarind_book_related_bottom);
        bannerAdsInstance.setup();
    }
}
