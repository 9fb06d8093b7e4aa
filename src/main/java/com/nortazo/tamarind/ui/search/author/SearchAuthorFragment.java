/*
 * Shows author search results for one search tab as a two-column grid. While no keyword is set, it
 * shows two wrapping keyword panels instead, one with the most-starred and one with the newest
 * author keywords. onResume binds the views and redraws them from the static lists, and a
 * SearchEvent for this fragment's tab starts the first page of a search on a worker thread.
 * Scrolling to the bottom fetches further pages, using the last received document as a cursor.
 * Results, keyword lists, paging state and the saved scroll position live in static fields, so
 * they outlive the view and are shared by every instance of the class.
 */
package com.nortazo.tamarind.ui.search.author;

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
import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.model.KeywordTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.SearchMode;
import com.nortazo.tamarind.model.UserKeyword;
import com.nortazo.tamarind.model.event.OnClearSearchKeywordEvent;
import com.nortazo.tamarind.model.event.OnSaveSearchKeywordEvent;
import com.nortazo.tamarind.model.event.SearchEvent;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.RealtimeKeywordServiceFactory;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.search.author.listview.AuthorAdapter;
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

public class SearchAuthorFragment extends Fragment {

    /**
     * Current search keyword. A null or blank value means no search is active, and inSearchMode
     * uses that to decide whether the keyword panels may show.
     */
    private static String keyword;
    /**
     * Mode of the current search. A change of mode, like a change of keyword, restarts paging in
     * fetchDataList.
     */
    private static SearchMode searchMode;
    /**
     * Tab this fragment serves, which SearchEvent and OnClearSearchKeywordEvent compare their
     * fromTab with. Being static, each construction with a tab overwrites it for every instance.
     */
    private static int assignTab;
    private RecyclerView.LayoutManager dataRecyclerViewLayoutManager;
    /**
     * Scroll position saved by onPause and applied in initDataList when the grid is rebuilt, even
     * in a new instance.
     */
    private static Parcelable dataListState;
    /**
     * Page number of the last request. It is set to 1 by the first-page request and moved on by
     * one for each load-more.
     */
    private static int page = 1;
    /**
     * Keeps load-more requests from overlapping. It is set before the worker starts and cleared by
     * the Handler after the worker ends.
     */
    private boolean loadingMore = false;
    /**
     * Results gathered across pages. It is only changed on the main thread, and while it holds
     * anything the private fetchDataList skips a new request.
     */
    private static List<Author> dataList = new ArrayList<>();

    private AuthorAdapter authorAdapter;

    private SearchAuthorViewModel viewModel;
    private Gson gson = new Gson();
    private LinearLayout layoutKeywordParent;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private TextView txtNoData;
    private Activity activity;
    private View root;

    private RecyclerView recyclerView;

    /**
     * Last document of the most recent non-empty result page, passed to searchAuthor so the next
     * request continues after it.
     */
    private DocumentSnapshot lastDocument = null;

    private TopKeywordAdapter topKeywordAdapter;
    private static int pageTopKeyword = 1;
    /**
     * Most-starred keywords. Once this list holds any entry, fetchDataListTopKeyword skips
     * loading, so later panel rebuilds reuse it.
     */
    private static List<UserKeyword> dataListTopKeyword = new ArrayList<>();
    private DocumentSnapshot lastDocumentTopKeyword = null;
    private LinearLayout layoutTopKeywordParent;
    private LinearLayout layoutTopKeyword;
    private RecyclerView recyclerViewTopKeyword;

    private TopKeywordAdapter recentKeywordAdapter;
    private static int pageRecentKeyword = 1;
    /**
     * Newest keywords. Once this list holds any entry, fetchDataListRecentKeyword skips loading.
     */
    private static List<UserKeyword> dataListRecentKeyword = new ArrayList<>();
    private DocumentSnapshot lastDocumentRecentKeyword = null;
    private LinearLayout layoutRecentKeywordParent;
    private LinearLayout layoutRecentKeyword;
    private RecyclerView recyclerViewRecentKeyword;

    /**
     * Leaves assignTab as it was.
     */
    public SearchAuthorFragment() {
    }

    public SearchAuthorFragment(int fromTab) {
        assignTab = fromTab;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(SearchAuthorViewModel.class);
        // root is kept because initAsync and fetchDataList look up every view from it.
        root = inflater.inflate(R.layout.fragment_search_author, container, false);
        // Cached so worker threads can post back through runOnUiThread.
        activity = getActivity();
        return root;
    }

    /**
     * The executor's only task posts the work back to the UI thread, so all binding below runs
     * later on the main thread. shutdown lets the worker thread end once that task is done.
     */
    private void initAsync(View root) {
        ExecutorService executor =
                Executors.newSingleThreadExecutor();
        executor.execute(
                () -> {
                    activity.runOnUiThread(
                            () -> {
                                try {
                                    // Order matters here. initTopKeyword sets layoutKeywordParent
                                    // and init sets the result views, and showResult reads both,
                                    // so the init calls must come first.
                                    initRecentKeyword(root);
                                    initTopKeyword(root);
                                    showResultRecentKeyword();
                                    showResultTopKeyword();

                                    init(root);
                                    // false: with no results, the panels show only if no keyword
                                    // is set, and txtNoData keeps its visibility.
                                    showResult(false);
                                } catch (Exception e) {
                                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);

                                }
                            }

                    );
                }
        );
        executor.shutdown();
    }

    /**
     * Binds the result views, rebuilds the grid with its scroll listener and sets the panel
     * weights. It runs on each resume and on each search.
     */
    private void init(View root) {
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);

        initDataList(root);

        resizeLayout(root);
    }

    /**
     * Reports whether any result is held in the static list, with or without a view.
     */
    public boolean hasData() {
        return !dataList.isEmpty();
    }

    /**
     * searchDone is true only after a finished search. In that case an empty list shows txtNoData
     * and hides the keyword panels. With false, the keyword panels show only while no keyword is
     * set. Any results always hide the panels.
     */
    private void showResult(boolean searchDone) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            layoutKeywordParent.setVisibility(View.GONE);
            if (searchDone) {
                txtNoData.setVisibility(View.VISIBLE);
                layoutTopKeywordParent.setVisibility(View.GONE);
                layoutRecentKeywordParent.setVisibility(View.GONE);
                layoutKeywordParent.setVisibility(View.GONE);
            } else {
                layoutTopKeywordParent.setVisibility(inSearchMode() ? View.GONE : View.VISIBLE);
                layoutRecentKeywordParent.setVisibility(inSearchMode() ? View.GONE : View.VISIBLE);
                layoutKeywordParent.setVisibility(inSearchMode() ? View.GONE : View.VISIBLE);
            }

        } else {
            // The adapter is pointed at the list again and the recycled view pool is cleared
            // before the refresh.
            authorAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            authorAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            // With searchDone false, txtNoData keeps whatever visibility it had.
            if (searchDone) {
                txtNoData.setVisibility(View.GONE);
            }
            layoutTopKeywordParent.setVisibility(View.GONE);
            layoutRecentKeywordParent.setVisibility(View.GONE);
            layoutKeywordParent.setVisibility(View.GONE);
        }

    }

    /**
     * Builds a two-column grid over dataList and installs the load-more listener.
     */
    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);

        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        authorAdapter = new AuthorAdapter(activity, dataList);
        recyclerView.setAdapter(authorAdapter);

        // save index and top position
        dataRecyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the main thread, so handleMessage runs there. It ends a load-more round
        // whether the request succeeded or failed, because the worker sends the message from
        // finally.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };
        // Drops the listener left by an earlier call, since initDataList runs on every resume and
        // search and would otherwise stack listeners.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // A value of false means the list is at its bottom edge. A scroll-state change
                // while at the bottom starts another request and moves page on by one, unless one
                // is still running.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Example: after a first page of 40 rows, page goes from 1 to 2
                                // and lastDocument points at row 40. An empty page leaves the
                                // cursor unchanged, so the next bottom-edge scroll asks from the
                                // same place with a higher page number.
                                Page<Author> searchResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchAuthor(keyword, ++page, Const.PAGE_SIZE_40, lastDocument, searchMode);
                                final List<Author> rows = searchResult.getRows();
                                if (searchResult.getRows().size() > 0) {
                                    lastDocument = searchResult.getLast();
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rows already held are skipped by addDataItem.
                                        addDataItem(rows, false);
                                        authorAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        try {
            if (dataListState != null) {
                // Applies the position saved in onPause; a failure is only logged.
                dataRecyclerViewLayoutManager.onRestoreInstanceState(dataListState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Entry point for a search. It rebuilds both keyword panels and the grid, then restarts paging
     * only when the keyword (compared ignoring case) or the mode changed. Example: repeating a
     * search with the same keyword in different letter case keeps the list, and the private
     * overload then returns without a request. A null keyword throws at the comparison, and
     * onMessageEvent catches and logs it.
     */
    public void fetchDataList(String keyword, SearchMode searchMode) {
        initTopKeyword(root);
        initRecentKeyword(root);
        init(root);

        if (!keyword.equalsIgnoreCase(SearchAuthorFragment.keyword) || !searchMode.equals(SearchAuthorFragment.searchMode)) {
            page = 1;
            lastDocument = null;
            dataList.clear();
        }

        // The statics are written before the request so the worker and load-more threads read the
        // new keyword and mode.
        SearchAuthorFragment.keyword = keyword;
        SearchAuthorFragment.searchMode = searchMode;
        fetchDataList(searchMode);
    }

    /**
     * Runs the first-page request only when no results are held; otherwise the current list stays
     * on screen as it is.
     */
    private void fetchDataList(SearchMode searchMode) {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        layoutTopKeywordParent.setVisibility(View.GONE);
        layoutRecentKeywordParent.setVisibility(View.GONE);
        layoutKeywordParent.setVisibility(View.GONE);

        layoutSearchResult.setVisibility(View.GONE);
        progressSearchResult.setVisibility(View.VISIBLE);
        txtNoData.setVisibility(View.GONE);

        new Thread() {
            @Override
            public void run() {
                try {
                    // With no active network a dialog is shown and the thread returns. The finally
                    // block still runs and hides the spinner.
                    NetworkInfo network = getNetwork(getActivity());
                    if (network == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // The first request always asks for page 1, and load-more moves on from here.
                    page = 1;

                    Page<Author> searchResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchAuthor(keyword, page, Const.PAGE_SIZE_40, lastDocument, searchMode);
                    final List<Author> rows = searchResult.getRows();
                    if (searchResult.getRows().size() > 0) {
                        lastDocument = searchResult.getLast();

                        // Only a search that found rows posts its keyword for saving.
                        EventBusUtils.post(new OnSaveSearchKeywordEvent(keyword, KeywordTypeEnum.author));
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(rows, false);
                            authorAdapter.notifyDataSetChanged();
                            // true: an empty result shows txtNoData and hides the keyword panels.
                            showResult(true);
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    // On failure the same showResult(true) runs, so the no-data text replaces the
                    // spinner.
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showResult(true);
                            }
                        });
                    } catch (Exception ex) {
                        // ignore
                    }
                } finally {
                    // Runs on every exit, including the no-network return. The nested try swallows
                    // any exception from posting back.
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layoutSearchResult.setVisibility(View.VISIBLE);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }.start();
    }

    /**
     * Returns null when the system reports no active network, which the caller treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Also binds layoutKeywordParent, the container of both panels, which showResult and
     * fetchDataList read.
     */
    private void initTopKeyword(View root) {
        layoutKeywordParent = root.findViewById(R.id.layoutKeywordParent);
        layoutTopKeyword = root.findViewById(R.id.layoutTopKeyword);
        layoutTopKeywordParent = root.findViewById(R.id.layoutTopKeywordParent);
        initDataListTopKeyword(root);
    }

    /**
     * Hides only the inner panel when empty and leaves the outer parent's visibility to
     * showResult.
     */
    private void showResultTopKeyword() {
        if (CollectionUtils.isEmpty(dataListTopKeyword)) {
            layoutTopKeyword.setVisibility(View.GONE);
        } else {
            topKeywordAdapter.setDataList(dataListTopKeyword);
            recyclerViewTopKeyword.getRecycledViewPool().clear();
            topKeywordAdapter.notifyDataSetChanged();

            layoutTopKeyword.setVisibility(View.VISIBLE);
        }

    }

    private void initDataListTopKeyword(View root) {
        recyclerViewTopKeyword = root.findViewById(R.id.recyclerViewTopKeyword);

        // FlexboxLayoutManager with WRAP lets keywords flow onto new lines instead of scrolling in
        // one row.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerViewTopKeyword.setLayoutManager(layoutManager);

        topKeywordAdapter = new TopKeywordAdapter(activity, dataListTopKeyword);
        recyclerViewTopKeyword.setAdapter(topKeywordAdapter);

        fetchDataListTopKeyword();
    }

    /**
     * Loads the most-starred author keywords from the cache under a Const._1_HOUR limit. When the
     * cache has nothing, it queries the service and saves the rows under the same key.
     */
    private void fetchDataListTopKeyword() {
        if (!CollectionUtils.isEmpty(dataListTopKeyword)) {
            return;
        }

        layoutTopKeyword.setVisibility(View.GONE);

        new Thread() {
            @Override
            public void run() {
                try {

                    pageTopKeyword = 1;

                    String cacheKey = "LAST_DATA_TOP_KEYWORDS_" + KeywordTypeEnum.author.name();
                    Page<UserKeyword> searchResult = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._1_HOUR,
                            new TypeToken<List<UserKeyword>>() {
                            });
                    // A null result from the cache means nothing usable is stored; only then is
                    // the service queried.
                    if (searchResult == null) {
                        searchResult = RealtimeKeywordServiceFactory.pickService()
                                .searchMostStar(KeywordTypeEnum.author, Const.PAGE_SIZE_40);
                        if (searchResult.getRows().size() > 0) {
                            lastDocumentTopKeyword = searchResult.getLast();
                        }
                        BookCacheService.getInstance().saveCacheData(activity, cacheKey, searchResult.getRows());
                    }

                    final List<UserKeyword> rows = searchResult.getRows();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            addDataItemKeyword(rows, false);
                            topKeywordAdapter.notifyDataSetChanged();
                            showResultTopKeyword();
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Final visibility follows the list itself, so it also holds when
                                // the fetch failed but earlier entries are present.
                                layoutTopKeyword.setVisibility(CollectionUtils.isEmpty(dataListTopKeyword) ? View.GONE : View.VISIBLE);
                            }
                        });
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }.start();
    }

    private void initRecentKeyword(View root) {
        layoutRecentKeyword = root.findViewById(R.id.layoutRecentKeyword);
        layoutRecentKeywordParent = root.findViewById(R.id.layoutRecentKeywordParent);
        initDataListRecentKeyword(root);
    }

    private void showResultRecentKeyword() {
        if (CollectionUtils.isEmpty(dataListRecentKeyword)) {
            layoutRecentKeyword.setVisibility(View.GONE);
        } else {
            recentKeywordAdapter.setDataList(dataListRecentKeyword);
            recyclerViewRecentKeyword.getRecycledViewPool().clear();
            recentKeywordAdapter.notifyDataSetChanged();

            layoutRecentKeyword.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Same setup as the top panel, but bound to the newest-keyword list and its own adapter.
     */
    private void initDataListRecentKeyword(View root) {
        recyclerViewRecentKeyword = root.findViewById(R.id.recyclerViewRecentKeyword);

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerViewRecentKeyword.setLayoutManager(layoutManager);

        recentKeywordAdapter = new TopKeywordAdapter(activity, dataListRecentKeyword);
        recyclerViewRecentKeyword.setAdapter(recentKeywordAdapter);

        fetchDataListRecentKeyword();
    }

    /**
     * Same flow as the top keywords, but with searchNewest, its own cache key and a
     * Const._15_MINUTES limit.
     */
    private void fetchDataListRecentKeyword() {
        if (!CollectionUtils.isEmpty(dataListRecentKeyword)) {
            return;
        }

        layoutRecentKeyword.setVisibility(View.GONE);

        new Thread() {
            @Override
            public void run() {
                try {

                    pageRecentKeyword = 1;

                    String cacheKey = "LAST_DATA_RECENT_KEYWORDS_" + KeywordTypeEnum.author.name();
                    Page<UserKeyword> searchResult = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._15_MINUTES,
                            new TypeToken<List<UserKeyword>>() {
                            });
                    if (searchResult == null) {
                        searchResult = RealtimeKeywordServiceFactory.pickService()
                                .searchNewest(KeywordTypeEnum.author, Const.PAGE_SIZE_40);
                        if (searchResult.getRows().size() > 0) {
                            lastDocumentRecentKeyword = searchResult.getLast();
                        }
                        BookCacheService.getInstance().saveCacheData(activity, cacheKey, searchResult.getRows());
                    }

                    final List<UserKeyword> rows = searchResult.getRows();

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
                                layoutRecentKeyword.setVisibility(CollectionUtils.isEmpty(dataListRecentKeyword) ? View.GONE : View.VISIBLE);
                            }
                        });
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }.start();
    }

    /**
     * Splits vertical space between the two panels. It passes weights 50 and 50 on a landscape
     * tablet, 60 and 40 in favour of top keywords on a portrait tablet, and values from integer
     * resources on phones.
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
            layoutTopKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(activity.getResources().getInteger(R.integer.search_top_keyword_weight)));
            layoutRecentKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(activity.getResources().getInteger(R.integer.search_recent_keyword_weight)));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (dataRecyclerViewLayoutManager != null) {
                // Saves the grid's scroll state into the static field so initDataList can restore
                // it on the next resume.
                dataListState = dataRecyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {

            // View binding and redrawing are deferred through initAsync.
            initAsync(root);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Skips items already in the list as judged by Author.equals. With addFirst false it appends,
     * which is what every caller here passes.
     */
    private void addDataItem(Author item, boolean addFirst) {
        if (dataList == null) return;
        if (dataList.contains(item)) return;
        if (addFirst) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    private void addDataItem(List<Author> items, boolean addFirst) {
        for (Author item : items) {
            addDataItem(item, addFirst);
        }
    }

    /**
     * Same duplicate rule for the most-starred list, using UserKeyword.equals.
     */
    private void addDataItemKeyword(UserKeyword item, boolean addFirst) {
        if (dataListTopKeyword == null) return;
        if (dataListTopKeyword.contains(item)) return;
        if (addFirst) {
            dataListTopKeyword.add(0, item);
        } else {
            dataListTopKeyword.add(item);
        }
    }

    private void addDataItemKeyword(List<UserKeyword> items, boolean addFirst) {
        for (UserKeyword item : items) {
            addDataItemKeyword(item, addFirst);
        }
    }

    /**
     * Same duplicate rule for the newest-keyword list.
     */
    private void addDataItemRecentKeyword(UserKeyword item, boolean addFirst) {
        if (dataListRecentKeyword == null) return;
        if (dataListRecentKeyword.contains(item)) return;
        if (addFirst) {
            dataListRecentKeyword.add(0, item);
        } else {
            dataListRecentKeyword.add(item);
        }
    }

    private void addDataItemRecentKeyword(List<UserKeyword> items, boolean addFirst) {
        for (UserKeyword item : items) {
            addDataItemRecentKeyword(item, addFirst);
        }
    }

    /**
     * Searches from other tabs are ignored; the check uses the static assignTab.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SearchEvent event) {
        try {
            if (event.getFromTab() != assignTab) return;
            fetchDataList(event.getKeyword(), event.getSearchMode());
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Results are cleared on every tab's event because the lists are static and shared, but only
     * the matching tab redraws. A null keyword makes inSearchMode false, so the panels can show
     * again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnClearSearchKeywordEvent event) {
        try {
            page = 1;
            lastDocument = null;
            keyword = null;
            dataList.clear();
            notifyDataSetChanged();

            if (event.getFromTab() == assignTab) {
                showResult(false);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * A null or blank keyword counts as not searching.
     */
    private boolean inSearchMode() {
        if (StringUtils.isNotBlank(keyword)) {
            return true;
        }
        return false;
    }

    /**
     * Catches the exception raised when a clear event arrives before initDataList has created the
     * adapter.
     */
    private void notifyDataSetChanged() {
        try {
            authorAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
        }
    }

    /**
     * Registered between onStart and onStop, so events only reach a started fragment.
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
}
