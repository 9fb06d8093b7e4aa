/*
 * Shows a grid of the newest books for a book type, a category list, English-language books, or
 * any other related type using the first id. Each query runs on a background thread and posts its
 * results back to the UI thread. onResume starts the first load only while dataList is empty,
 * trying a cache before the service. Scrolling to the bottom fetches the next page with the page
 * counter and lastDocument cursor, and pull-to-refresh prepends page 1. All three paths pass rows
 * through addDataItem and then showResult.
 */
package com.nortazo.tamarind.ui.activity.bookrelated.recent;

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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookItemSpanSize;
import com.nortazo.tamarind.model.BookItemType;
import com.nortazo.tamarind.model.Lang;
import com.nortazo.tamarind.model.ListItemSizeTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.model.SearchMode;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.common.BaseBookFragment;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecentFragment extends BaseBookFragment implements SwipeRefreshLayout.OnRefreshListener {

    private View root;

    private Activity activity;

    private RecentViewModel viewModel;

    /**
     * Saved in onPause and reapplied in initDataList when the view is rebuilt for the same
     * fragment instance; it stays null until the first pause.
     */
    private Parcelable recyclerViewState;

    private AlertDialog progressDialog;

    /**
     * Page numbers start at 1. fetchDataList resets this field to 1, and each scroll load
     * pre-increments it before querying, so the first scroll asks for page 2 and the next for page
     * 3.
     */
    private int page = 1;
    /**
     * Keeps scroll loads from overlapping. It is set on the UI thread before the worker starts and
     * cleared by loadMoreHandler once the worker ends, whether the query succeeded or failed.
     */
    private boolean isLoadingMore = false;
    /**
     * Cursor of the last fetched document, passed to the next newest-books query. It is set only
     * when a live query returns rows; refresh neither reads nor changes it.
     */
    private DocumentSnapshot lastDocument = null;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;

    private FavouriteAdapter recyclerViewAdapter;
    private LinearLayout layoutSearchResult;
    private FloatingActionButton btnMoveToTop;
    /**
     * Shared with FavouriteAdapter and the span lookup, and it holds books plus placeholder
     * entries. It is changed only inside runOnUiThread blocks or main-thread Handler callbacks.
     */
    private List<Book> dataList = new ArrayList<>();
    /**
     * Counts grid slots, not list entries. Each book adds 1 and each placeholder adds
     * BookItemSpanSize.ITEM_WITH_ADS, and FavouriteAdapter.calcItemType reads the total to decide
     * when a placeholder goes in.
     */
    private int listSize = 0;

    private ProgressBar progressLoadMore;

    private TextView txtNoData;
    private ProgressBar progressSearchResult;

    private Gson gson = new Gson();
    private RelatedTypeEnum relatedType;
    private List<String> relatedIds;

    private SwipeRefreshLayout swipeLayout;

    /**
     * Stores the filter that every query uses. BOOK_TYPE and the fallback type read
     * relatedIds.get(0), so for those types the list needs at least one id.
     */
    public RecentFragment(RelatedTypeEnum relatedType, List<String> relatedIds) {
        this.relatedType = relatedType;
        this.relatedIds = relatedIds;
    }

    /**
     * Leaves relatedType and relatedIds null.
     */
    public RecentFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(RecentViewModel.class);
        root = inflater.inflate(R.layout.fragment_book_related_recent, container, false);

        // Kept in a field for the worker threads, which post back through runOnUiThread, and for
        // the dialogs.
        activity = getActivity();

        // Must run after activity is set, because initDataList sizes the grid from it.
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

        // Passing false leaves txtNoData untouched, so the empty-state text can appear only once
        // fetchDataList finishes with showResult(true).
        showResult(false);

        checkMoveToTopBtn();
    }

    /**
     * With an empty list, hides the result layout. Otherwise it hands the list to the adapter,
     * empties the recycled-view pool so later rows are bound to newly created views, and refreshes
     * the adapter. Only a true checkFinished changes txtNoData.
     */
    private void showResult(boolean checkFinished) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);

            if (checkFinished) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);

            if (checkFinished) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);

        // The column count from UIUtils becomes the grid's span count per row.
        int numOfItems = UIUtils.calcNumOfItemsFavourite(activity);

        GridLayoutManager manager = new NoCrashGridLayoutManager(activity, numOfItems);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        // Entries can take different widths according to FavouriteAdapter.getItemSpanSize for
        // their view type. Any failure, such as a position past the end of dataList, falls back to
        // a width of one span.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                try {
                    return FavouriteAdapter.getItemSpanSize(dataList.get(position).getViewType());
                } catch (Exception exception) {
                    return 1;
                }
            }
        });

        recyclerViewAdapter = new FavouriteAdapter(activity, dataList, ListItemSizeTypeEnum.SCREEN_1_3);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the main thread, so handleMessage runs there. The worker's finally block
        // always signals it, which hides the spinner and allows the next load even after an
        // exception.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Runs on each scroll-state change while the list cannot scroll further down,
                // unless a load is still running.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                INewsSearchService targetSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                                Page<Book> page;
                                // Each branch matches the query in fetchDataList, except that it
                                // pre-increments page and uses the stored cursor.
                                if (relatedType == RelatedTypeEnum.BOOK_TYPE) {
                                    page = targetSearchService.searchBookNewest(null, null, null, relatedIds.get(0), ++RecentFragment.this.page, getPageSize(), lastDocument);
                                } else if (relatedType == RelatedTypeEnum.CATEGORY) {
                                    page = targetSearchService.searchBookNewest(null, null, relatedIds, ++RecentFragment.this.page, getPageSize(), lastDocument);
                                } else if (relatedType == RelatedTypeEnum.FOREIGN_LANGUAGE) {
                                    page = targetSearchService.searchBookNewest(null, null, null, null, Lang.en.name(), ++RecentFragment.this.page, getPageSize(), lastDocument, SearchMode.ALMOST);
                                } else {
                                    page = targetSearchService.searchBookNewest(null, relatedIds.get(0), null, ++RecentFragment.this.page, getPageSize(), lastDocument);
                                }

                                final List<Book> rows = page.getRows();

                                // An empty page keeps the previous cursor, so a later scroll
                                // repeats the query from the same document.
                                if (page.getRows().size() > 0) {
                                    lastDocument = page.getLast();
                                }

                                // Rows are applied on the UI thread because addDataItem changes
                                // the list that the adapter reads.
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
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

                // Posted on every scroll-state change, not only at the end of the list, so
                // onMessageEvent rechecks the move-to-top button after each scroll.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            // Restores the scroll position captured in onPause when the view is recreated while
            // this fragment object is kept.
            if (null != recyclerViewState) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception exception) {
            Log.w("TAMARIND", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    /**
     * Only sets up the click action; the button's visibility otherwise follows onMessageEvent.
     */
    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    recyclerView.scrollToPosition(0);

                    Handler handler = new Handler(Looper.getMainLooper());
                    // The button is hidden 2000 ms after the jump, on the main looper.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnMoveToTop.setVisibility(View.GONE);
                            } catch (Exception exception) {
                                Log.w("TAMARIND", "Unexpected error: " + exception.getMessage(), exception);
                            }
                        }
                    }, 2000);
                } catch (Exception exception) {
                    Log.w("TAMARIND", "Unexpected error: " + exception.getMessage(), exception);
                }
            }
        });
    }

    /**
     * Returns null when no network is active, and fetchDataList treats that as being offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cmManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cmManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            //save RecyclerView state
            if (null != this.recyclerViewLayoutManager) {
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception exception) {
            Log.w("TAMARIND", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, but fetchDataList returns at once while dataList has items, so
        // coming back to the tab does not reload.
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
                    // When offline, the worker shows the no-internet dialog on the UI thread and
                    // returns. The finally block still dismisses the dialog and hides the progress
                    // bar.
                    if (getNetwork(getActivity()) == null) {
                        progressDialog.dismiss();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // show dialog
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });

                        return;
                    }

                    // Resets the page counter for a fresh load. The local Page variable below
                    // shadows this field, which is why the queries use RecentFragment.this.page.
                    page = 1;
                    INewsSearchService targetSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                    // Builds a separate cache entry for each filter. For example, CATEGORY with
                    // ids a and b gives LAST_DATA_RELATED_RECENT_CATEGORY_a:b.
                    String cacheKey = "LAST_DATA_RELATED_RECENT_" + relatedType.name() + "_" + StringUtils.join(relatedIds, ":");
                    // Asks the cache service for a Page under this key, passing Const._1_HOUR and
                    // the list type used to read the rows back. A null result sends the code to a
                    // live query.
                    Page<Book> page = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._1_HOUR, new TypeToken<List<Book>>() {
                    });
                    if (null == page) {
                        if (relatedType == RelatedTypeEnum.BOOK_TYPE) {
                            page = targetSearchService.searchBookNewest(null, null, null, relatedIds.get(0), RecentFragment.this.page, getPageSize(), lastDocument);
                        } else if (relatedType == RelatedTypeEnum.CATEGORY) {
                            page = targetSearchService.searchBookNewest(null, null, relatedIds, RecentFragment.this.page, getPageSize(), lastDocument);
                        } else if (relatedType == RelatedTypeEnum.FOREIGN_LANGUAGE) {
                            page = targetSearchService.searchBookNewest(null, null, null, null, Lang.en.name(), RecentFragment.this.page, getPageSize(), lastDocument, SearchMode.ALMOST);
                        } else {
                            page = targetSearchService.searchBookNewest(null, relatedIds.get(0), null, RecentFragment.this.page, getPageSize(), lastDocument);
                        }

                        // Only a live query updates lastDocument; a cache hit leaves the cursor
                        // unchanged.
                        if (page.getRows().size() > 0) {
                            lastDocument = page.getLast();
                        }

                        // Only the rows are cached, not the cursor.
                        BookCacheService.getInstance().saveCacheData(activity, cacheKey, page.getRows());
                    }

                    final List<Book> rows = page.getRows();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(rows, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // True allows the empty-state text to show when nothing was found.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception exception) {
                    Log.w("TAMARIND", "Unexpected error: " + exception.getMessage(), exception);
                } finally {
                    // Runs after success, failure and the offline return alike. hideProgressBar
                    // posts its change to the UI thread.
                    progressDialog.dismiss();

                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        // Created on the main thread. Message 0 carries rows to prepend, while message 1 (no rows,
        // or a failed query) only reaches the finally block, which stops the refresh animation.
        final Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Book> rows = (List<Book>) msg.obj;
                        // Walks the rows backwards while inserting each one at index 0, so they
                        // keep their query order at the top. For example, A, B, C are inserted as
                        // C, then B, then A, leaving A, B, C ahead of the old items. Books already
                        // in the list are skipped.
                        for (int i = rows.size() - 1; i >= 0; i--) {
                            Book book = rows.get(i);
                            addDataItem(book, true);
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

        // start fetching data thread
        Thread fetchNewsThread = new Thread(new Runnable() {
            public void run() {
                try {
                    INewsSearchService targetSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                    Page<Book> page;
                    if (relatedType == RelatedTypeEnum.BOOK_TYPE) {
                        // Always requests page 1 with a null cursor, so a refresh reads the newest
                        // books without touching page or lastDocument.
                        page = targetSearchService.searchBookNewest(null, null, null, relatedIds.get(0), 1, getPageSize(), null);
                    } else if (relatedType == RelatedTypeEnum.CATEGORY) {
                        page = targetSearchService.searchBookNewest(null, null,  relatedIds, 1, getPageSize(), null);
                    } else if (relatedType == RelatedTypeEnum.FOREIGN_LANGUAGE) {
                        page = targetSearchService.searchBookNewest(null, null, null, null, Lang.en.name(), 1, getPageSize(), null, SearchMode.ALMOST);
                    } else {
                        page = targetSearchService.searchBookNewest(null, relatedIds.get(0), null, 1, getPageSize(), null);
                    }

                    Message msg = new Message();

                    // 0: rows found, 1: no rows
                    msg.what = page.getRows().size() > 0 ? 0 : 1;
                    msg.obj = page.getRows();

                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        });
        fetchNewsThread.start();
    }

    /**
     * Duplicates are found with List.contains, so they depend on Book.equals. Prepending adds 1 to
     * listSize and never inserts a placeholder.
     */
    private void addDataItem(Book book, boolean toFirst) {
        if (null == this.dataList) {
            return;
        }

        if (dataList.contains(book)) {
            return;
        }

        if (toFirst) {
            dataList.add(0, book);
            // Prepended books skip calcItemType, so they count toward listSize while placeholders
            // are decided only when appending.
            listSize++;
        } else {
            // When calcItemType does not give 1 for the current slot count, a placeholder Book(0)
            // is appended first, moving listSize from 4 to 7, for example, and then the book.
            if(BookItemType.ITEM_NORMAL == FavouriteAdapter.calcItemType(listSize)) {
                dataList.add(book);
                listSize++;
            } else {
                Book ads = new Book(BookItemType.ITEM_WITH_ADS);
                dataList.add(ads);
                listSize += BookItemSpanSize.ITEM_WITH_ADS;
                dataList.add(book);
                listSize++;
            }
        }
    }

    /**
     * Applies the single-book rules to each element in list order.
     */
    private void addDataItem(List<Book> list, boolean toFirst) {
        for (Book b : list) {
            addDataItem(b, toFirst);
        }
    }

    /**
     * Called from worker threads, so the change is posted to the UI thread. Any exception, such as
     * one from a null activity, is ignored.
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

    private int getPageSize() {
        try {
            // Uses Const.PAGE_SIZE_25 when R.bool.isTablet is true and Const.PAGE_SIZE_15
            // otherwise. getResources throws when the fragment is not attached, and that case
            // falls back to Const.PAGE_SIZE_15.
            return getResources().getBoolean(R.bool.isTablet) ? Const.PAGE_SIZE_25 : Const.PAGE_SIZE_15;
        } catch (Exception exception) {
            return Const.PAGE_SIZE_15;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so onMessageEvent is delivered only while the
        // fragment is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * ThreadMode.MAIN delivers events on the main thread, which the view changes below require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // show the move-to-top button only when the list is scrolled down
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception exception) {
            Log.w("TAMARIND", "Unexpected error: " + exception.getMessage(), exception);
        }
    }
}
