/*
 * Runs the quotations search tab: a keyword search loads quotations through
 * searchQuotationsMostStar a page at a time on worker threads, and scrolling to the bottom fetches
 * the next page. With no keyword, a panel of popular quotation keywords is shown instead, read
 * from a cache or fetched when the cache has none. Searches arrive as EventBus events on the main
 * thread while the fragment is started, and only the tab matching the event acts. Result lists,
 * page counters, keyword, mode and scroll state are static, so they outlive view recreation and
 * are shared by every instance. Worker threads post all view changes back to the UI thread.
 */
package com.nortazo.tamarind.ui.search.quotations;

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
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.KeywordTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.Quotations;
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
import com.nortazo.tamarind.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.tamarind.ui.search.book.listview.TopKeywordAdapter;
import com.nortazo.tamarind.utils.AppDialog;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchQuotationsFragment extends Fragment {

    private static final String TAG = "TAMARIND";

    /**
     * Number of the last page requested. The first fetch uses 1 and each load-more pre-increments
     * it, so the first scroll load asks for page 2.
     */
    private static int page = 1;
    /**
     * Set on the main thread when a load-more thread starts and cleared by loadMoreHandler, so the
     * scroll listener starts at most one load-more request at a time.
     */
    private boolean loadingMore = false;
    /**
     * Cursor for the next page: the last document of the most recent non-empty page, passed to the
     * query and reset to null when the keyword or mode changes or the search is cleared.
     */
    private DocumentSnapshot lastDocument = null;

    /**
     * Static result list shared with dataAdapter; it is kept across view recreation, so repeating
     * the same search reuses it instead of fetching again.
     */
    private static List<Quotations> dataList = new ArrayList<>();
    private QuotationsAdapter dataAdapter;
    private RecyclerView.LayoutManager dataRecyclerViewLayoutManager;
    /**
     * Scroll position saved in onPause and restored when the list is rebuilt.
     */
    private static Parcelable dataListState;

    private LinearLayout layoutSearchResult;
    private RecyclerView recyclerView;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;

    private SearchQuotationsViewModel viewModel;

    /**
     * Current search keyword and mode; a blank keyword means no search is active (see
     * inSearchMode).
     */
    private static String keyword;
    private static SearchMode searchMode;

    private View root;
    private Activity activity;

    /**
     * Tab index given by PagerAdapter, compared with the tab carried by each event. It is static,
     * so every instance sees the value from the most recent constructor call.
     */
    private static int assignTab;

    // for top keywords
    private static int pageTopKeyword = 1;
    private DocumentSnapshot lastDocumentTopKeyword = null;

    private static List<UserKeyword> dataListTopKeyword = new ArrayList<>();
    private TopKeywordAdapter topKeywordAdapter;

    private RecyclerView recyclerViewTopKeyword;
    private LinearLayout layoutTopKeywordParent;
    private LinearLayout layoutTopKeyword;

    private Gson gson = new Gson();

    public SearchQuotationsFragment() {
    }

    public SearchQuotationsFragment(int assignTab) {
        this.assignTab = assignTab;
    }

    /**
     * Only inflates the layout and keeps the activity; views are looked up and wired later by init
     * and initTopKeyword, called from onResume or a search event, so root must be set before those
     * run.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(SearchQuotationsViewModel.class);
        root = inflater.inflate(R.layout.fragment_search_quotations, container, false);

        activity = getActivity();

        return root;
    }

    private void init(View root) {
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);

        initDataList(root);
    }

    public boolean hasData() {
        return !dataList.isEmpty();
    }

    /**
     * directNotify is true after a fresh search: an empty result then shows the no-data text and
     * hides the keyword panel. When false (load-more, resume, clear), txtNoData is left as it was
     * and the keyword panel appears only when no keyword is set. A non-empty list rebinds the
     * adapter and clears the recycled view pool before redrawing.
     */
    private void showResult(boolean directNotify) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (directNotify) {
                txtNoData.setVisibility(View.VISIBLE);
                layoutTopKeywordParent.setVisibility(View.GONE);
            } else {
                layoutTopKeywordParent.setVisibility(!inSearchMode() ? View.VISIBLE : View.GONE);
            }
        } else {
            dataAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            dataAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (directNotify) {
                txtNoData.setVisibility(View.GONE);
            }
            layoutTopKeywordParent.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every init call, so each call builds a new adapter, layout manager and handler;
     * clearOnScrollListeners keeps the scroll listener from being registered twice.
     */
    private void initDataList(View root) {
        // create new items of recycler view list
        recyclerView = root.findViewById(R.id.recyclerView);
        NoCrashGridLayoutManager mLayoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        // set adapter for recycler view
        dataAdapter = new QuotationsAdapter(activity, dataList);

        recyclerView.setAdapter(dataAdapter);

        dataRecyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the thread running initDataList, which is the main thread here (onResume or a
        // MAIN-mode event), so loadingMore is reset on the main thread. Its message is queued
        // after the runOnUiThread post, so the spinner hides only after the new rows are added.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // False means the list is at its bottom. This fires on each scroll state change
                // there; a request starts unless one is still running.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) { // 1 for down
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        public void run() {
                            try {
                                // Pre-increments page before the call; with page at 1 after the
                                // first fetch, this requests page 2 using lastDocument as the
                                // cursor. The increment happens even when the request then fails.
                                Page<Quotations> quotations = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchQuotationsMostStar(keyword, null, null, BookType.quotations.name(), null, ++page,
                                                Const.PAGE_SIZE_5, lastDocument, searchMode);

                                final List<Quotations> rows = quotations.getRows();

                                // An empty page leaves lastDocument unchanged.
                                if (quotations.getRows().size() > 0) {
                                    lastDocument = quotations.getLast();
                                }

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(rows, false);
                                        dataAdapter.notifyDataSetChanged();
                                        // false keeps txtNoData as it is, so reaching the end with
                                        // no further rows does not show the no-data text.
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        // Restores the scroll position saved in onPause; failures are only logged.
        try {
            if (dataListState != null) {
                dataRecyclerViewLayoutManager.onRestoreInstanceState(dataListState);
            }
        } catch (Exception ex) {
            Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Entry point for a search event. It rebinds both panels to root, then resets paging and
     * empties the list when the keyword (ignoring case) or the mode differs from the stored one;
     * keyword and mode must be non-null. For example, searching "Love" after "love" in the same
     * mode keeps the existing list, so the private fetch returns at once.
     */
    public void fetchDataList(String keyword, SearchMode mode) {
        initTopKeyword(root);

        init(root);

        if (!keyword.equalsIgnoreCase(SearchQuotationsFragment.keyword) || !mode.equals(searchMode)) {
            page = 1;
            lastDocument = null;

            // remove previous data
            dataList.clear();
        }

        SearchQuotationsFragment.keyword = keyword;
        SearchQuotationsFragment.searchMode = mode;

        fetchDataList(mode);
    }

    /**
     * Skips fetching while the list already has rows, which is how a repeated search reuses
     * results. Otherwise it hides the result and keyword panels, shows the spinner and loads page
     * 1 on a worker thread.
     */
    private void fetchDataList(SearchMode searchMode) {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        layoutTopKeywordParent.setVisibility(View.GONE);

        layoutSearchResult.setVisibility(View.GONE);
        progressSearchResult.setVisibility(View.VISIBLE);
        // fetch data from API here
        txtNoData.setVisibility(View.GONE);
        new Thread() {
            public void run() {
                try {
                    // With no active network the thread shows an error dialog and returns; the
                    // finally block still hides the spinner.
                    NetworkInfo netInfo = getNetwork(getActivity());
                    if (netInfo == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // page restarts at 1 here, while lastDocument keeps whatever the caller left,
                    // which is null after a keyword or mode change.
                    page = 1;

                    final Page<Quotations> quotations = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchQuotationsMostStar(keyword, null, null, BookType.quotations.name(), null, page, Const.PAGE_SIZE_5, lastDocument, searchMode);

                    // The keyword is posted for saving only when the search returned at least one
                    // row.
                    if (quotations.getRows().size() > 0) {
                        lastDocument = quotations.getLast();
                        EventBusUtils.post(new OnSaveSearchKeywordEvent(keyword, KeywordTypeEnum.quotations));
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(quotations.getRows(), false);
                            dataAdapter.notifyDataSetChanged();
                            showResult(true);
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                    // On failure, showResult(true) shows the no-data text if the list is still
                    // empty; errors from posting back to the UI are ignored.
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showResult(true);
                            }
                        });
                    } catch (Exception ex) {
                    }
                } finally {
                    // Runs even after the no-network return, so the spinner is hidden and the
                    // result layout shown in every case.
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layoutSearchResult.setVisibility(View.VISIBLE);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception ex) {
                    }
                }
            }
        }.start();
    }

    /**
     * Returns null when the device has no active network, which the caller treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Looks up the keyword panel views and rebuilds its adapter, which also starts a fetch if the
     * keyword list is empty.
     */
    private void initTopKeyword(View root) {
        layoutTopKeywordParent = root.findViewById(R.id.layoutTopKeywordParent);
        layoutTopKeyword = root.findViewById(R.id.layoutTopKeyword);

        initDataListTopKeyword(root);
    }

    /**
     * Shows the keyword list only when it has items; the parent panel's visibility is set
     * separately in showResult.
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

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerViewTopKeyword.setLayoutManager(layoutManager);

        topKeywordAdapter = new TopKeywordAdapter(activity, dataListTopKeyword);
        recyclerViewTopKeyword.setAdapter(topKeywordAdapter);

        fetchDataListTopKeyword();
    }

    /**
     * Only fetches while the static keyword list is empty, so later inits reuse the loaded
     * keywords.
     */
    private void fetchDataListTopKeyword() {
        if (!CollectionUtils.isEmpty(dataListTopKeyword)) {
            return;
        }

        layoutTopKeyword.setVisibility(View.GONE);
        new Thread() {
            public void run() {
                try {
                    pageTopKeyword = 1;

                    // The key includes the keyword type, so each search tab keeps its own cached
                    // list; loadCacheData is given the Const._1_HOUR limit, and a null result is
                    // treated as a miss.
                    String key = "LAST_DATA_TOP_KEYWORDS_" + KeywordTypeEnum.quotations.name();
                    // load from cache
                    Page<UserKeyword> topKeywords = BookCacheService.getInstance().loadCacheData(activity, key, Const._1_HOUR, new TypeToken<List<UserKeyword>>() {
                    });

                    if (topKeywords == null) {
                        // not found cache, fetch most recent star top keywords then
                        topKeywords = RealtimeKeywordServiceFactory.pickService().searchMostStar(KeywordTypeEnum.quotations, Const.PAGE_SIZE_40);
                        if (topKeywords.getRows().size() > 0) {
                            lastDocumentTopKeyword = topKeywords.getLast();
                        }

                        // save to cache
                        BookCacheService.getInstance().saveCacheData(activity, key, topKeywords.getRows());
                    }

                    final List<UserKeyword> rows = topKeywords.getRows();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItemKeyword(rows, false);
                            topKeywordAdapter.notifyDataSetChanged();
                            showResultTopKeyword();
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                } finally {
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shown unless the list is empty.
                                layoutTopKeyword.setVisibility(CollectionUtils.isEmpty(dataListTopKeyword) ? View.GONE : View.VISIBLE);
                            }
                        });
                    } catch (Exception ex) {
                    }
                }
            }
        }.start();
    }

    /**
     * Saves the list's scroll state into the static field so the next initDataList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (dataRecyclerViewLayoutManager != null)
                dataListState = dataRecyclerViewLayoutManager.onSaveInstanceState();
        } catch (Exception ex) {
            Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Rebinds all views to root and redraws both lists from the static data. Only the keyword list
     * may start a fetch here; results are fetched only by a search event, so resume shows retained
     * results or the keyword panel.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            initTopKeyword(root);
            showResultTopKeyword();

            init(root);
            showResult(false);
        } catch (Exception ex) {
            Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Items already present, judged by Quotations.equals through contains, are skipped so
     * overlapping pages do not repeat rows. Every shown call passes addToTop as false.
     */
    private void addDataItem(Quotations item, boolean addToTop) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(item)) {
            return;
        }

        if (addToTop) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    private void addDataItem(List<Quotations> items, boolean addToTop) {
        for (Quotations item : items) {
            addDataItem(item, addToTop);
        }
    }

    /**
     * Same rule for keywords, using UserKeyword.equals.
     */
    private void addDataItemKeyword(UserKeyword item, boolean addToTop) {
        if (dataListTopKeyword == null) {
            return;
        }
        if (dataListTopKeyword.contains(item)) {
            return;
        }

        if (addToTop) {
            dataListTopKeyword.add(0, item);
        } else {
            dataListTopKeyword.add(item);
        }
    }

    private void addDataItemKeyword(List<UserKeyword> items, boolean addToTop) {
        for (UserKeyword item : items) {
            addDataItemKeyword(item, addToTop);
        }
    }

    /**
     * Only the fragment whose assignTab matches the event's tab runs the search.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SearchEvent event) {
        try {
            if (event.getFromTab() != assignTab) {
                return;
            }

            fetchDataList(event.getKeyword(), event.getSearchMode());
        } catch (Exception ex) {
            Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Clears the shared search state for every instance whatever the tab, because the fields are
     * static; only the matching tab redraws. With keyword null, inSearchMode is false, so
     * showResult(false) brings back the keyword panel.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnClearSearchKeywordEvent event) {
        try {
            this.page = 1;
            this.lastDocument = null;

            this.keyword = null;
            this.dataList.clear();

            // dataAdapter stays null until initDataList has run; the wrapper logs the resulting
            // error instead of letting it escape.
            notifyDataSetChanged();

            if (event.getFromTab() == assignTab) {
                showResult(false);
            }
        } catch (Exception ex) {
            Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * True when the stored keyword has non-whitespace text; null, empty and blank all count as not
     * searching.
     */
    private boolean inSearchMode() {
        return StringUtils.isNotBlank(this.keyword);
    }

    private void notifyDataSetChanged() {
        try {
            dataAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            Log.w(TAG, "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * The fragment receives search and clear events only between onStart and onStop.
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
