/*
 * Runs a book search screen that shows paged results in a grid, or, when there are no results, two
 * keyword sections: top keywords and recent keywords. A search starts from a main-thread
 * SearchEvent whose tab matches assignTab. The public fetchDataList stores the criteria in static
 * fields, and the private overload loads the first page on a worker thread. Scrolling to the
 * bottom of the list loads further pages, using lastDocument as the cursor. The keyword lists come
 * from BookCacheService when it has them, and otherwise from the realtime keyword service. Every
 * worker thread hands its rows back through activity.runOnUiThread, so the shared lists are only
 * changed on the main thread.
 */
package com.nortazo.tamarind.ui.search.book;

import android.app.Activity;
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

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.KeywordTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.SearchBookLang;
import com.nortazo.tamarind.model.SearchBookTypeMode;
import com.nortazo.tamarind.model.SearchMode;
import com.nortazo.tamarind.model.SearchSortType;
import com.nortazo.tamarind.model.UserKeyword;
import com.nortazo.tamarind.model.event.OnClearSearchKeywordEvent;
import com.nortazo.tamarind.model.event.OnSaveSearchKeywordEvent;
import com.nortazo.tamarind.model.event.OnSaveSearchKeywordFailedEvent;
import com.nortazo.tamarind.model.event.SearchEvent;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.RealtimeKeywordServiceFactory;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.home.recent.listview.RecentAdapter;
import com.nortazo.tamarind.ui.search.book.listview.TopKeywordAdapter;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Search results, keyword lists, paging and the current criteria are static. They
 * outlive the view and are shared by every instance of this fragment, so one instance sees and
 * clears the lists of another.
 */
public class SearchBookFragment extends Fragment {
    /**
     * Most-starred book keywords. They are filled once and reused while non-empty, because
     * fetchDataListTopKeyword returns early whenever this list has items.
     */
    private static List<UserKeyword> dataListTopKeyword = new ArrayList<>();

    private TopKeywordAdapter topKeywordAdapter;

    /**
     * Set to 1 before each top-keyword load. It is not passed to the keyword service.
     */
    private static int pageTopKeyword = 1;

    private static int pageRecentKeyword = 1;

    /**
     * Newest book keywords, with the same fill-once rule as the top keywords but a fifteen-minute
     * cache.
     */
    private static List<UserKeyword> dataListRecentKeyword = new ArrayList<>();

    private TopKeywordAdapter recentKeywordAdapter;

    /**
     * Book rows shown in the result grid. They are cleared only when the criteria change or a
     * clear event arrives, so a repeated identical search keeps them and fetches nothing.
     */
    private static List<Book> dataList = new ArrayList<>();

    /**
     * Grid layout-manager state captured in onPause and reapplied in initDataList after the
     * adapter is rebuilt, so the scroll position survives a pause and resume.
     */
    private static Parcelable dataListState;

    private RecentAdapter recentAdapter;

    /**
     * Current search text. Null or blank means no search is active, which inSearchMode uses to
     * decide whether the keyword sections may show.
     */
    private static String keyword;

    /**
     * Chooses the service call (most-starred or newest) and which extra field the result adapter
     * displays.
     */
    private static SearchSortType searchSortType = SearchSortType.BY_FAVOURITE;

    private static SearchMode searchMode;

    private static SearchBookTypeMode searchBookTypeMode;

    private static SearchBookLang searchBookLang;

    /**
     * Page number sent with each request. It is reset to 1 for a new search and pre-incremented
     * for each load-more, so the first scroll-triggered request asks for page 2.
     */
    private static int page = 1;

    /**
     * Guards against overlapping load-more requests. It is set on the main thread when a request
     * starts and cleared by the handler in initDataList once the worker finishes.
     */
    private boolean loadingMore = false;

    private SearchBookViewModel viewModel;

    private LinearLayout layoutSearchResult;

    private TextView txtNoData;

    private ProgressBar progressSearchResult;

    private ProgressBar progressLoadMore;

    private LinearLayout layoutKeywordParent;

    private LinearLayout layoutTopKeywordParent;

    private LinearLayout layoutRecentKeywordParent;

    private RecyclerView recyclerView;

    private RecyclerView.LayoutManager dataRecyclerViewLayoutManager;

    private RecyclerView recyclerViewTopKeyword;

    private RecyclerView recyclerViewRecentKeyword;

    private LinearLayout layoutTopKeyword;

    private LinearLayout layoutRecentKeyword;

    private View root;

    /**
     * Cursor for the next result page: the last document of the most recent non-empty page, or
     * null to start from the beginning.
     */
    private DocumentSnapshot lastDocument = null;

    private DocumentSnapshot lastDocumentTopKeyword = null;

    private DocumentSnapshot lastDocumentRecentKeyword = null;

    private Activity activity;

    /**
     * Static, so the tab given to the most recently constructed instance is the one every instance
     * compares incoming events against.
     */
    private static int assignTab;

    private Gson gson = new Gson();

    /**
     * Records which tab this fragment serves, so that only search events from that tab start a
     * fetch.
     */
    public SearchBookFragment(int assignTab) {
        SearchBookFragment.assignTab = assignTab;
    }

    /**
     * Leaves assignTab as it was: the last value set by the other constructor, or 0 if none was
     * ever set.
     */
    public SearchBookFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Only the view model, the inflated root and the activity are set up here. Views and
        // adapters are wired later, in onResume through initAsync.
        viewModel =
                ViewModelProviders.of(this).get(SearchBookViewModel.class);
        root = inflater.inflate(R.layout.fragment_search_book, container, false);

        activity = getActivity();

        return root;
    }

    /**
     * The executor thread does nothing except post one runnable to the UI thread, so all view
     * lookups and adapter changes happen on the main thread. The order matters: the keyword
     * sections must be built first because showResult changes their parent layouts, and init must
     * run before showResult because it creates recentAdapter and finds the result views.
     */
    private void initAsync(View root) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute (() -> {
            activity.runOnUiThread(() -> {
                try {
                    initRecentKeyword(SearchBookFragment.this.root);
                    initTopKeyword(SearchBookFragment.this.root);
                    showResultRecentKeyword();
                    showResultTopKeyword();
                    init(SearchBookFragment.this.root);
                    showResult(false);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            });
        });
        // Lets the single executor thread end once its one task has been posted.
        executor.shutdown();
    }

    /**
     * Looks up the result views, rebuilds the grid with a fresh adapter, then sets the keyword
     * section weights. It is called on every resume and every search, so all view references are
     * refreshed each time.
     */
    private void init(View root) {
        this.layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        this.txtNoData = root.findViewById(R.id.txtNoData);
        this.progressSearchResult = root.findViewById(R.id.progressSearchResult);
        this.progressLoadMore = root.findViewById(R.id.progressLoadMore);
        initDataList(root);

        resizeLayout(root);
    }

    /**
     * Reads the static list, so it reports rows loaded by any instance.
     */
    public boolean hasData() {
        return !dataList.isEmpty();
    }

    /**
     * searchDone separates a finished search from a simple redraw. With no rows and a finished
     * search, the no-data text shows and every keyword section is hidden. With no rows otherwise,
     * the keyword sections show only while no keyword is set. With rows, the adapter gets the
     * list, its recycled views are dropped so stale bindings are not reused, and the results
     * replace the keyword sections.
     */
    private void showResult(boolean searchDone) {
        if (CollectionUtils.isEmpty(dataList)) {
            this.layoutSearchResult.setVisibility(View.GONE);
            this.layoutKeywordParent.setVisibility(View.GONE);
            if (searchDone) {
                this.txtNoData.setVisibility(View.VISIBLE);
                this.layoutTopKeywordParent.setVisibility(View.GONE);
                this.layoutRecentKeywordParent.setVisibility(View.GONE);
                this.layoutKeywordParent.setVisibility(View.GONE);
            } else {
                this.layoutTopKeywordParent.setVisibility(inSearchMode() ? View.GONE : View.VISIBLE);
                this.layoutRecentKeywordParent.setVisibility(inSearchMode() ? View.GONE : View.VISIBLE);
                this.layoutKeywordParent.setVisibility(inSearchMode() ? View.GONE : View.VISIBLE);
            }
        } else {
            recentAdapter.setDataList(dataList);
            this.recyclerView.getRecycledViewPool().clear();
            recentAdapter.notifyDataSetChanged();
            this.layoutSearchResult.setVisibility(View.VISIBLE);
            if (searchDone) {
                this.txtNoData.setVisibility(View.GONE);
            }
            this.layoutTopKeywordParent.setVisibility(View.GONE);
            this.layoutRecentKeywordParent.setVisibility(View.GONE);
            this.layoutKeywordParent.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a one-column grid over the shared dataList. The adapter is told which extra field to
     * show from searchSortType: the time for BY_TIME, the favourite count for BY_FAVOURITE.
     */
    private void initDataList(View root) {
        this.recyclerView = root.findViewById(R.id.recyclerView);
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setHasFixedSize(true);
        recentAdapter = new RecentAdapter(activity, dataList,
                SearchSortType.BY_TIME == searchSortType, SearchSortType.BY_FAVOURITE == searchSortType);
        this.recyclerView.setAdapter(recentAdapter);
        // save index and top position
        dataRecyclerViewLayoutManager = this.recyclerView.getLayoutManager();
        // Created on the main thread, because init always runs there, so handleMessage resets the
        // load-more state on the main thread even though the worker sends the message.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };
        // Removes the listener added by an earlier call. Without this, each resume or search would
        // stack another listener and fire several page requests for one scroll.
        this.recyclerView.clearOnScrollListeners();
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Direction 1 means downward. A page is requested whenever the scroll state
                // changes while the list cannot move further down, unless one is still loading.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    SearchBookFragment.this.progressLoadMore.setVisibility(View.VISIBLE);
                    // The network call runs off the main thread. Only the append and redraw are
                    // posted back.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                INewsSearchService bookSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                Page<Book> bookPage;
                                // Both branches pass the same arguments, including ++page. The
                                // page advances even when a request fails or returns nothing, so
                                // the next attempt asks for the page after it.
                                if (SearchSortType.BY_FAVOURITE == searchSortType) {
                                    bookPage = bookSearchService.searchBookMostStar(keyword,
                                            null, null,
                                            searchBookTypeMode.getType(), searchBookLang.getLangAsString(),
                                            ++page,
                                            Const.PAGE_SIZE_15,
                                            lastDocument,
                                            searchMode);
                                } else {
                                    bookPage = bookSearchService.searchBookNewest(keyword,
                                            null, null,
                                            searchBookTypeMode.getType(), searchBookLang.getLangAsString(),
                                            ++page,
                                            Const.PAGE_SIZE_15,
                                            lastDocument,
                                            searchMode);
                                }
                                // Rows are appended and the adapter is told about them in the
                                // runnable below, on the UI thread.
                                final List<Book> rows = bookPage.getRows();
                                if (bookPage.getRows().size() > 0) {
                                    // An empty page keeps the previous cursor, so scrolling again
                                    // repeats the same request from the same position.
                                    lastDocument = bookPage.getLast();
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // addDataItem skips rows already in the list, so a
                                        // repeated page does not add duplicates.
                                        addDataItem(rows, false);
                                        recentAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(),
                                        e);
                            } finally {
                                // Sent in finally, so the spinner hides and loadingMore clears
                                // whether the request succeeded, came back empty or threw.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

            }
        });
        // Restoring runs after the adapter is attached so the saved position applies to the
        // current rows. A failure here only logs and leaves the grid at the top.
        try {
            // restore the saved scroll state
            if (null != dataListState) {
                dataRecyclerViewLayoutManager.onRestoreInstanceState(dataListState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * searchKeyword and the four enums are dereferenced, so none may be null. Views are
     * re-looked-up first because this can run before onResume has built them. Example: a stored
     * keyword "Rust" with the same four enum values, then a new "rust", is treated as the same
     * search; the rows are kept and the private overload returns without fetching. On the very
     * first call the stored searchMode is null, so equals fails and paging is reset.
     */
    public void fetchDataList(String searchKeyword, SearchMode searchMode,
                              SearchBookTypeMode searchBookTypeMode, SearchBookLang searchBookLang,
                              SearchSortType searchSortType) {
        initTopKeyword(root);
        initRecentKeyword(root);
        init(root);

        if (!searchKeyword.equalsIgnoreCase(keyword) || !searchMode.equals(SearchBookFragment.searchMode)
                || !searchBookTypeMode.equals(SearchBookFragment.searchBookTypeMode)
                || !searchBookLang.equals(SearchBookFragment.searchBookLang)
                || !searchSortType.equals(SearchBookFragment.searchSortType)) {
            page = 1;
            lastDocument = null;
            dataList.clear();
        }
        keyword = searchKeyword;
        SearchBookFragment.searchMode = searchMode;
        SearchBookFragment.searchBookTypeMode = searchBookTypeMode;
        SearchBookFragment.searchBookLang = searchBookLang;
        SearchBookFragment.searchSortType = searchSortType;

        // Updates the adapter built in init to the new sort type, since it was created with the
        // old one.
        if (null != recentAdapter) {
            recentAdapter.setShowFavourite(SearchSortType.BY_FAVOURITE == searchSortType);
            recentAdapter.setShowTime(SearchSortType.BY_TIME == searchSortType);
        }

        fetchDataList(searchMode, searchBookTypeMode, searchBookLang, searchSortType);
    }

    /**
     * Returns at once when rows already exist. A fetch therefore happens only after the public
     * overload cleared the list for new criteria, or after a clear event.
     */
    private void fetchDataList(SearchMode searchMode,
                               SearchBookTypeMode searchBookTypeMode,
                               SearchBookLang searchBookLang,
                               SearchSortType searchSortType) {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // Hides everything except the central spinner while the first page loads.
        this.layoutTopKeywordParent.setVisibility(View.GONE);
        this.layoutRecentKeywordParent.setVisibility(View.GONE);
        this.layoutKeywordParent.setVisibility(View.GONE);
        this.layoutSearchResult.setVisibility(View.GONE);
        this.progressSearchResult.setVisibility(View.VISIBLE);
        this.txtNoData.setVisibility(View.GONE);
        new Thread() {
            @Override
            public void run() {
                boolean found = false;
                try {
                    // With no active network, a dialog is shown and the thread returns. The
                    // finally block still runs, so the spinner is hidden and the results layout
                    // made visible.
                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity,
                                        "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // The first page is always requested as page 1, using lastDocument, which is
                    // null here whenever the list was cleared for a new search.
                    page = 1;
                    INewsSearchService bookSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    Page<Book> bookPage;

                    if (SearchSortType.BY_FAVOURITE == searchSortType) {
                        bookPage = bookSearchService.searchBookMostStar(keyword,
                                null, null,
                                searchBookTypeMode.getType(), searchBookLang.getLangAsString(),
                                page,
                                Const.PAGE_SIZE_15,
                                lastDocument,
                                searchMode);
                    } else {
                        bookPage = bookSearchService.searchBookNewest(keyword,
                                null, null,
                                searchBookTypeMode.getType(), searchBookLang.getLangAsString(),
                                page,
                                Const.PAGE_SIZE_15,
                                lastDocument,
                                searchMode);

                    }

                    final List<Book> rows = bookPage.getRows();
                    found = bookPage.getRows().size() > 0;
                    // A keyword that found books is posted as a save event, and one that found
                    // nothing as a failed-save event. Either way the event goes out before the
                    // rows reach the list.
                    if (found) {
                        lastDocument = bookPage.getLast();
                        EventBusUtils.post(new OnSaveSearchKeywordEvent(keyword, KeywordTypeEnum.book));
                    } else {
                        EventBusUtils.post(new OnSaveSearchKeywordFailedEvent(keyword, KeywordTypeEnum.book));
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(rows, false);
                            recentAdapter.notifyDataSetChanged();
                            // Passing true lets showResult show the no-data text when no rows came
                            // back.
                            showResult(true);
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    // On failure the screen is still redrawn as a finished search, so an empty
                    // list shows the no-data text instead of a spinner with nothing behind it.
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showResult(true);
                            }
                        });
                    } catch (Exception ex) {
                        // ignored
                    }
                } finally {
                    try {
                        // Posted after the result runnable, so it runs last: the spinner always
                        // ends hidden, and the results layout ends visible even when showResult
                        // hid it for an empty list.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layoutSearchResult.setVisibility(View.VISIBLE);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception ex) {
                        // ignored
                    }
                }
            }
        }.start();
    }

    /**
     * Returns the active network info from the system connectivity service. The caller treats null
     * as no connection.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Finds the shared keyword parent and the top-keyword layouts, then builds that list. This
     * must run before showResult uses layoutKeywordParent.
     */
    private void initTopKeyword(View root) {
        this.layoutKeywordParent = root.findViewById(R.id.layoutKeywordParent);
        this.layoutTopKeyword = root.findViewById(R.id.layoutTopKeyword);
        this.layoutTopKeywordParent = root.findViewById(R.id.layoutTopKeywordParent);
        initDataListTopKeyword(root);
    }

    /**
     * Same pattern as showResult for books: an empty list hides the section, and a non-empty one
     * rebinds the adapter, drops recycled views and shows the section.
     */
    private void showResultTopKeyword() {
        if (CollectionUtils.isEmpty(dataListTopKeyword)) {
            this.layoutTopKeyword.setVisibility(View.GONE);
        } else {
            topKeywordAdapter.setDataList(dataListTopKeyword);
            this.recyclerViewTopKeyword.getRecycledViewPool().clear();
            topKeywordAdapter.notifyDataSetChanged();
            this.layoutTopKeyword.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses a wrapping flexbox layout so the keywords flow across rows. The adapter wraps the
     * shared static list, then a fetch starts if that list is empty.
     */
    private void initDataListTopKeyword(View root) {
        this.recyclerViewTopKeyword = root.findViewById(R.id.recyclerViewTopKeyword);

        FlexboxLayoutManager flexLayoutManager = new FlexboxLayoutManager(getActivity());
        flexLayoutManager.setFlexWrap(FlexWrap.WRAP);
        this.recyclerViewTopKeyword.setLayoutManager(flexLayoutManager);
        topKeywordAdapter = new TopKeywordAdapter(activity, dataListTopKeyword);
        this.recyclerViewTopKeyword.setAdapter(topKeywordAdapter);
        fetchDataListTopKeyword();
    }

    /**
     * Skips the fetch when keywords are already held, so the cache and service are consulted at
     * most once per empty list.
     */
    private void fetchDataListTopKeyword() {
        if (!CollectionUtils.isEmpty(dataListTopKeyword)) {
            return;
        }

        this.layoutTopKeyword.setVisibility(View.GONE);
        new Thread() {
            @Override
            public void run() {
                try {
                    pageTopKeyword = 1;
                    // The cache key combines a fixed prefix with the book keyword type name. The
                    // cached list is accepted for up to Const.ONE_DAY.
                    String key = "LAST_DATA_TOP_KEYWORDS_" + KeywordTypeEnum.book.name();
                    Page<UserKeyword> result = BookCacheService.getInstance().loadCacheData(activity,
                            key,
                            Const.ONE_DAY,
                                    new TypeToken<List<UserKeyword>>(){});
                    // A null from the cache means nothing usable is stored. The service is then
                    // asked for up to Const.PAGE_SIZE_40 keywords, and those rows are written back
                    // under the same key.
                    if (null == result) {
                        result = RealtimeKeywordServiceFactory.pickService()
                                .searchMostStar(KeywordTypeEnum.book, Const.PAGE_SIZE_40);
                        if (result.getRows().size() > 0) {
                            lastDocumentTopKeyword = result.getLast();
                        }
                        BookCacheService.getInstance().saveCacheData(activity, key, result.getRows());
                    }

                    final List<UserKeyword> rows = result.getRows();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Duplicates already in the list are skipped, so a repeated delivery
                            // does not add the same keyword twice.
                            addDataItemKeyword(rows, false);
                            topKeywordAdapter.notifyDataSetChanged();
                            showResultTopKeyword();
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    try {
                        // This is posted after the result runnable, so the section ends visible
                        // unless the list is empty.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layoutTopKeyword.setVisibility(CollectionUtils.isEmpty(dataListTopKeyword) ? View.GONE : View.VISIBLE);
                            }
                        });
                    } catch (Exception ex) {
                        // ignored
                    }
                }
            }
        }.start();
    }

    /**
     * Finds the recent-keyword layouts and builds that list. As with the top keywords, this must
     * precede showResult.
     */
    private void initRecentKeyword(View root) {
        this.layoutRecentKeyword = root.findViewById(R.id.layoutRecentKeyword);
        this.layoutRecentKeywordParent = root.findViewById(R.id.layoutRecentKeywordParent);
        initDataListRecentKeyword(root);
    }

    /**
     * Same show-or-hide logic as showResultTopKeyword, applied to the recent keywords.
     */
    private void showResultRecentKeyword() {
        if (CollectionUtils.isEmpty(dataListRecentKeyword)) {
            this.layoutRecentKeyword.setVisibility(View.GONE);
        } else {
            recentKeywordAdapter.setDataList(dataListRecentKeyword);
            this.recyclerViewRecentKeyword.getRecycledViewPool().clear();
            recentKeywordAdapter.notifyDataSetChanged();
            this.layoutRecentKeyword.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same setup as the top-keyword list, bound to the recent-keyword list and adapter.
     */
    private void initDataListRecentKeyword(View root) {
        this.recyclerViewRecentKeyword = root.findViewById(R.id.recyclerViewRecentKeyword);

        FlexboxLayoutManager flexLayoutManager = new FlexboxLayoutManager(getActivity());
        flexLayoutManager.setFlexWrap(FlexWrap.WRAP);
        this.recyclerViewRecentKeyword.setLayoutManager(flexLayoutManager);
        recentKeywordAdapter = new TopKeywordAdapter(activity, dataListRecentKeyword);
        this.recyclerViewRecentKeyword.setAdapter(recentKeywordAdapter);
        fetchDataListRecentKeyword();
    }


    /**
     * Skips the fetch when recent keywords are already held.
     */
    private void fetchDataListRecentKeyword() {
        if (!CollectionUtils.isEmpty(dataListRecentKeyword)) {
            return;
        }

        this.layoutRecentKeyword.setVisibility(View.GONE);
        new Thread() {
            @Override
            public void run() {
                try {
                    pageRecentKeyword = 1;
                    // Uses its own key and a shorter Const._15_MINUTES lifetime, so recent
                    // keywords are refetched more often than top keywords.
                    String key = "LAST_DATA_RECENT_KEYWORDS_" + KeywordTypeEnum.book.name();
                    Page<UserKeyword> result = BookCacheService.getInstance().loadCacheData(activity,
                            key,
                            Const._15_MINUTES,
                            new TypeToken<List<UserKeyword>>(){});
                    // On a cache miss, the newest keywords, up to Const.PAGE_SIZE_40, are fetched
                    // and written back to the cache.
                    if (null == result) {
                        result = RealtimeKeywordServiceFactory.pickService()
                                .searchNewest(KeywordTypeEnum.book, Const.PAGE_SIZE_40);
                        if (result.getRows().size() > 0) {
                            lastDocumentRecentKeyword = result.getLast();
                        }
                        BookCacheService.getInstance().saveCacheData(activity, key, result.getRows());
                    }

                    final List<UserKeyword> rows = result.getRows();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItemRecentKeyword(rows, false);
                            recentKeywordAdapter.notifyDataSetChanged();
                            showResultRecentKeyword();
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // As with the top keywords, the section ends visible unless the
                                // list is empty.
                                layoutRecentKeyword.setVisibility(CollectionUtils.isEmpty(dataListRecentKeyword) ? View.GONE : View.VISIBLE);
                            }
                        });
                    } catch (Exception ex) {
                        // ignored
                    }
                }
            }
        }.start();
    }

    /**
     * Sets the vertical weight of each keyword section. Tablets use 50/50 in landscape and 60 for
     * top against 40 for recent in portrait. Other devices read both weights from integer
     * resources.
     */
    private void resizeLayout(View root) {
        LinearLayout layoutTopKeywordParent = root.findViewById(R.id.layoutTopKeywordParent);
        LinearLayout layoutRecentKeywordParent = root.findViewById(R.id.layoutRecentKeywordParent);
        if (UIUtils.isTablet(activity)) {
            if (UIUtils.isLandscape(activity)) {
                layoutTopKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(50));
                layoutRecentKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(50));
            } else {
                layoutTopKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(60));
                layoutRecentKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(40));
            }
        } else {
            layoutTopKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(
                    activity.getResources().getInteger(R.integer.search_top_keyword_weight)));
            layoutRecentKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(
                    activity.getResources().getInteger(R.integer.search_recent_keyword_weight)));
        }
    }

    /**
     * Captures the grid position into the static dataListState, so the grid built on the next
     * resume can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        // save RecyclerView state
        try {
            if (null != dataRecyclerViewLayoutManager) {
                dataListState = dataRecyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Every resume rebuilds all views and adapters, and reloads any keyword list that is empty.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            initAsync(root);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Rows already in the list (by equals) are ignored. fromFav puts a row at the front instead of
     * the end; every caller in this class passes false.
     */
    private void addDataItem(Book data, boolean fromFav) {
        if (null == dataList || dataList.contains(data)) {
            return;
        }
        if (fromFav) {
            dataList.add(0, data);
        } else {
            dataList.add(data);
        }
    }

    /**
     * Goes through addDataItem row by row, so order is kept and duplicates are dropped.
     */
    private void addDataItem(List<Book> datalist, boolean fromFav) {
        for (Book data : datalist) {
            addDataItem(data, fromFav);
        }
    }

    /**
     * Same duplicate and placement rules as addDataItem, applied to the top-keyword list.
     */
    private void addDataItemKeyword(UserKeyword data, boolean fromFav) {
        if (null == dataListTopKeyword || dataListTopKeyword.contains(data)) {
            return;
        }
        if (fromFav) {
            dataListTopKeyword.add(0, data);
        } else {
            dataListTopKeyword.add(data);
        }
    }

    private void addDataItemKeyword(List<UserKeyword> datalist, boolean fromFav) {
        for (UserKeyword data : datalist) {
            addDataItemKeyword(data, fromFav);
        }
    }

    /**
     * Same duplicate and placement rules, applied to the recent-keyword list.
     */
    private void addDataItemRecentKeyword(UserKeyword data, boolean fromFav) {
        if (null == dataListRecentKeyword || dataListRecentKeyword.contains(data)) {
            return;
        }
        if (fromFav) {
            dataListRecentKeyword.add(0, data);
        } else {
            dataListRecentKeyword.add(data);
        }
    }

    private void addDataItemRecentKeyword(List<UserKeyword> datalist, boolean fromFav) {
        for (UserKeyword data : datalist) {
            addDataItemRecentKeyword(data, fromFav);
        }
    }

    /**
     * Events are received only between onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Delivered on the main thread, as the view work in fetchDataList requires. Events from other
     * tabs are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SearchEvent event) {
        try {
            if (event.getFromTab() != assignTab) {
                return;
            }
            fetchDataList(
                    event.getKeyword(), event.getSearchMode(),
                    event.getSearchBookTypeMode(), event.getSearchBookLang(), event.getSearchSortType());
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Clears the search state and rows for every instance, whatever tab the event came from. Only
     * the matching tab redraws, which brings back its keyword sections now that the keyword is
     * null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnClearSearchKeywordEvent event) {
        try {
            page = 1;
            this.lastDocument = null;
            keyword = null;
            dataList.clear();
            // reset
            this.notifyDataSetChanged();
            if (event.getFromTab() == assignTab) {
                this.showResult(false);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * A null, empty or whitespace-only keyword counts as not searching.
     */
    private boolean inSearchMode() {
        return StringUtils.isNotBlank(keyword);
    }

    /**
     * If no view has been built yet, recentAdapter is null. The exception that follows is logged
     * without its stack trace and not rethrown.
     */
    private void notifyDataSetChanged() {
        try {
            recentAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.w("TAMARIND",
                    "Unexpected error: " + e.getMessage());
        }
    }

}
