/*
 * Shows a paged grid of public user collections that match a search keyword, plus a wrapped list
 * of top collection keywords that is shown while no search is active. Search and clear requests
 * arrive on the event bus, which is registered only between onStart and onStop, and each handler
 * ignores or limits itself by tab. A search goes through the public fetchDataList, which rebinds
 * views, resets state when the query changes, and loads the first page on a background thread.
 * Scrolling to the bottom loads later pages from the stored cursor. Results, keywords, the page
 * counter, the query and the scroll state live in static fields, so they carry over between
 * fragment instances, and every background load posts its view changes back through runOnUiThread.
 */
package com.nortazo.tamarind.ui.search.collection;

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
import com.nortazo.tamarind.model.KeywordTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.PublicAccessEnum;
import com.nortazo.tamarind.model.SearchMode;
import com.nortazo.tamarind.model.SearchSortType;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.model.UserKeyword;
import com.nortazo.tamarind.model.event.OnClearSearchKeywordEvent;
import com.nortazo.tamarind.model.event.OnSaveSearchKeywordEvent;
import com.nortazo.tamarind.model.event.SearchEvent;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.RealtimeKeywordServiceFactory;
import com.nortazo.tamarind.ui.activity.publiccollection.listview.UserCollectionAdapter;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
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

/**
 * Search Collection
 */
public class SearchCollectionFragment extends Fragment {

    private static final String TAG = "TAMARIND";
    /**
     * Tab this fragment answers to: search events whose getFromTab differs are ignored. Because
     * the field is static, every instance sees the value set by the last constructor call.
     */
    private static int assignTab;
    private Activity activity;
    /**
     * One-based page number sent with each request. The first load sets it to 1 and each load-more
     * pre-increments it, so the requests go 1, 2, 3.
     */
    private static int page = 1;
    /**
     * Allows only one load-more request at a time. The scroll listener sets it and handlerLoadMore
     * clears it once the request has ended.
     */
    private boolean loadingMore = false;
    private static int pageTopKeyword = 1;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    /**
     * Cursor at the last row received, passed to the service so the next page continues after it;
     * null starts from the beginning.
     */
    private DocumentSnapshot lastDocument = null;
    private DocumentSnapshot lastDocumentTopKeyword = null;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    /**
     * Together with searchMode and searchSortType, this is the current query that fetchDataList
     * compares against; a null or blank keyword means no search is active.
     */
    private static String keyword;
    private static SearchMode searchMode;
    private static SearchSortType searchSortType;
    /**
     * Results list shared with dataAdapter and kept across instances; rows are appended without
     * duplicates by addDataItem.
     */
    private static List<UserCollection> dataList = new ArrayList<>();
    private UserCollectionAdapter dataAdapter;
    private RecyclerView.LayoutManager dataRecyclerViewLayoutManager;
    /**
     * Scroll position saved in onPause and restored when initDataList rebuilds the grid.
     */
    private static Parcelable dataListState;
    private RecyclerView recyclerView;
    private LinearLayout layoutTopKeywordParent;
    private LinearLayout layoutTopKeyword;
    private TopKeywordAdapter topKeywordAdapter;
    /**
     * Top keywords, fetched once and reused for as long as the list is non-empty.
     */
    private static List<UserKeyword> dataListTopKeyword = new ArrayList<>();
    private RecyclerView recyclerViewTopKeyword;
    private SearchCollectionViewModel viewModel;
    private View root;
    private Gson gson = new Gson();

    public SearchCollectionFragment() {
    }

    public SearchCollectionFragment(int assignTab) {
        this.assignTab = assignTab;
    }

    /**
     * Only inflates the layout and caches the activity. Views are bound later by init and
     * initTopKeyword, called from fetchDataList or onResume.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.viewModel = ViewModelProviders.of(this).get(SearchCollectionViewModel.class);
        root = inflater.inflate(R.layout.fragment_search_collection, container, false);
        this.activity = getActivity();
        return root;
    }

    /**
     * Called on every search and on every resume, so the grid, its adapter and its scroll listener
     * are rebuilt each time.
     */
    private void init(View root) {
        this.layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        this.txtNoData = root.findViewById(R.id.txtNoData);
        this.progressSearchResult = root.findViewById(R.id.progressSearchResult);
        this.progressLoadMore = root.findViewById(R.id.progressLoadMore);

        this.initDataList(root);
    }

    public boolean hasData() {
        return !dataList.isEmpty();
    }

    /**
     * With no results the grid is hidden. On a first load, the no-data text appears and top
     * keywords are hidden; otherwise top keywords show only when no keyword is set. With results,
     * the list goes to the adapter and the recycled views are cleared so every row rebinds.
     */
    private void showResult(boolean isFirstTime) {
        if (CollectionUtils.isEmpty(dataList)) {
            this.layoutSearchResult.setVisibility(View.GONE);
            if (isFirstTime) {
                this.txtNoData.setVisibility(View.VISIBLE);
                this.layoutTopKeywordParent.setVisibility(View.GONE);
            } else {
                this.layoutTopKeywordParent.setVisibility(inSearchMode() ? View.GONE : View.VISIBLE);
            }
        } else {
            dataAdapter.setDataList(dataList);
            this.recyclerView.getRecycledViewPool().clear();
            dataAdapter.notifyDataSetChanged();
            this.layoutSearchResult.setVisibility(View.VISIBLE);
            if (isFirstTime) this.txtNoData.setVisibility(View.GONE);
            this.layoutTopKeywordParent.setVisibility(View.GONE);
        }
    }

    private void initDataList(View root) {
        this.recyclerView = root.findViewById(R.id.recyclerView);

        // Four columns on tablets and two elsewhere.
        int column = this.getResources().getBoolean(R.bool.isTablet) ? 4 : 2;
        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, column);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(true);
        dataAdapter = new UserCollectionAdapter(activity, dataList);
        recyclerView.setAdapter(dataAdapter);

        dataRecyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the UI thread, so handleMessage runs there even though the load thread sends
        // the message; it hides the spinner and releases loadingMore.
        Handler handlerLoadMore = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        // Load the next page once the list can no longer scroll down
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Direction 1 means downward. A scroll-state change while at the bottom starts
                // another request unless one is still running.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The sort type picks the service method; both take the keyword,
                                // public access, page size 15, the cursor and the mode.
                                Page<UserCollection> search = null;
                                INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                if (SearchSortType.BY_FAVOURITE == searchSortType) {
                                    // ++page advances the shared counter before the call, so a
                                    // request that throws still uses up that page number.
                                    search = service.searchUserCollectionMostStar(keyword, null, PublicAccessEnum.public_mode, ++page, Const.PAGE_SIZE_15, lastDocument, searchMode);
                                } else {
                                    search = service.searchUserCollectionNewest(keyword, null, PublicAccessEnum.public_mode, ++page, Const.PAGE_SIZE_15, lastDocument, searchMode);
                                }

                                final List<UserCollection> rows = search.getRows();
                                // The cursor moves only when rows came back, so after an empty
                                // page the next scroll asks again from the same point.
                                if (search.getRows().size() > 0) {
                                    lastDocument = search.getLast();
                                }

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // showResult(false) leaves the no-data text as it was,
                                        // since this is not a first load.
                                        addDataItem(rows, false);
                                        dataAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // In finally, so the spinner and the flag are reset even when the
                                // request throws.
                                handlerLoadMore.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });
        // Restores the saved scroll position once the adapter is attached; a failure is only
        // logged.
        try {
            if (dataListState != null) {
                dataRecyclerViewLayoutManager.onRestoreInstanceState(dataListState);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * keyword, searchMode and searchSortType must be non-null. Views are rebound on every call.
     * Results are cleared and the cursor is reset only when the keyword (ignoring case), mode or
     * sort differs from the previous search. Otherwise the existing list is kept and nothing is
     * fetched.
     */
    public void fetchDataList(String keyword, SearchMode searchMode, SearchSortType searchSortType) {
        // Binds views before the comparison, because the reset and the loader below use them.
        // initTopKeyword also starts the keyword fetch if that list is empty.
        initTopKeyword(root);
        init(root);
        // A null previous keyword counts as changed, since equalsIgnoreCase(null) is false.
        // Example: searching "Cats" after "cats" with the same mode and sort keeps the list.
        if (!keyword.equalsIgnoreCase(this.keyword) || !searchMode.equals(this.searchMode) || !searchSortType.equals(this.searchSortType)) {
            page = 1;
            lastDocument = null;
            dataList.clear();
        }
        this.keyword = keyword;
        this.searchMode = searchMode;
        this.searchSortType = searchSortType;
        fetchDataList(searchMode, searchSortType);
    }

    /**
     * Returns at once when results are present, so repeating a query that already has results
     * fetches nothing.
     */
    private void fetchDataList(SearchMode searchMode, SearchSortType searchSortType) {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        this.layoutTopKeywordParent.setVisibility(View.GONE);
        this.layoutSearchResult.setVisibility(View.GONE);
        this.progressSearchResult.setVisibility(View.VISIBLE);
        this.txtNoData.setVisibility(View.GONE);
        new Thread() {
            @Override
            public void run() {
                try {
                    // With no active network, a dialog is shown and run returns. The finally block
                    // still runs and reveals the result layout.
                    NetworkInfo networkInfo = getNetwork(getActivity());
                    if (networkInfo == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // Always page 1 here. The cursor is whatever the caller left: null after a
                    // reset.
                    page = 1;
                    Page<UserCollection> search = null;
                    INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    if (SearchSortType.BY_FAVOURITE == searchSortType) {
                        search = service.searchUserCollectionMostStar(keyword, null, PublicAccessEnum.public_mode, page, Const.PAGE_SIZE_15, lastDocument, searchMode);
                    } else {
                        search = service.searchUserCollectionNewest(keyword, null, PublicAccessEnum.public_mode, page, Const.PAGE_SIZE_15, lastDocument, searchMode);
                    }

                    final List<UserCollection> rows = search.getRows();
                    boolean hasData = search.getRows().size() > 0;
                    if (hasData) {
                        lastDocument = search.getLast();
                        // The keyword is announced for saving only when the search found
                        // something.
                        EventBusUtils.post(new OnSaveSearchKeywordEvent(keyword, KeywordTypeEnum.collection));
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(rows, false);
                            dataAdapter.notifyDataSetChanged();
                            // showResult(true) lets an empty result show the no-data text.
                            showResult(true);
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                    // After a failure, the result state is still redrawn. Errors while posting to
                    // the UI thread are ignored.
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
                    // Posted after the result runnable, so it runs last on the UI thread: the
                    // result layout ends up visible and the spinner hidden whatever the outcome.
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layoutSearchResult.setVisibility(View.VISIBLE);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
    }

    /**
     * Returns the active network info, which is null when there is no default network.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager CManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = CManager.getActiveNetworkInfo();
        return networkInfo;
    }

    /**
     * Binds the keyword section and rebuilds its list. Called from fetchDataList and onResume.
     */
    private void initTopKeyword(View root) {
        this.layoutTopKeyword = root.findViewById(R.id.layoutTopKeyword);
        this.layoutTopKeywordParent = root.findViewById(R.id.layoutTopKeywordParent);
        this.initDataListTopKeyword(root);
    }

    /**
     * Hides the keyword section when the list is empty. Otherwise it refreshes the adapter,
     * clearing recycled views so every item rebinds.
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

    private void initDataListTopKeyword(View root) {
        this.recyclerViewTopKeyword = root.findViewById(R.id.recyclerViewTopKeyword);

        // Wrapping flex layout, so keywords flow onto as many lines as they need.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(activity);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerViewTopKeyword.setLayoutManager(layoutManager);

        topKeywordAdapter = new TopKeywordAdapter(activity, dataListTopKeyword);
        recyclerViewTopKeyword.setAdapter(topKeywordAdapter);

        this.fetchDataListTopKeyword();
    }

    /**
     * The fetch runs only while the list is empty, so the list is loaded once and kept for later
     * instances.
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
                    Page<UserKeyword> loadPage = null;
                    // The cache key is tied to the collection keyword type.
                    String key = "LAST_DATA_TOP_KEYWORDS_" + KeywordTypeEnum.collection.name();
                    // Use the cached keywords if still fresh, otherwise fetch and cache them
                    loadPage = BookCacheService.getInstance().loadCacheData(activity, key, Const._1_HOUR, new TypeToken<List<UserKeyword>>() {
                    });
                    // Null means no cached data fresh within an hour, so the 40 most-starred
                    // keywords are fetched and their rows cached.
                    if (loadPage == null) {
                        loadPage = RealtimeKeywordServiceFactory.pickService().searchMostStar(KeywordTypeEnum.collection, Const.PAGE_SIZE_40);
                        if (loadPage.getRows().size() > 0) {
                            lastDocumentTopKeyword = loadPage.getLast();
                        }
                        BookCacheService.getInstance().saveCacheData(activity, key, loadPage.getRows());
                    }

                    final List<UserKeyword> rows = loadPage.getRows();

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
                                // Runs after showResultTopKeyword, so the section ends up visible
                                // unless the list is empty.
                                layoutTopKeyword.setVisibility(CollectionUtils.isEmpty(dataListTopKeyword) ? View.GONE : View.VISIBLE);
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
    }

    /**
     * Stores the grid's scroll state in a static field, so the next rebuild, even in another
     * instance, can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (dataRecyclerViewLayoutManager != null)
                dataListState = dataRecyclerViewLayoutManager.onSaveInstanceState();
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Rebinds both lists from the static data and redraws them. A fetch happens only for a list
     * that is empty; showResult(false) keeps the no-data text unchanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            this.initTopKeyword(this.root);
            this.showResultTopKeyword();
            this.init(this.root);
            this.showResult(false);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Skips items already present according to UserCollection.equals. addFirst inserts at the
     * front; otherwise the item is appended. The contains check scans the whole list for each
     * item.
     */
    private void addDataItem(UserCollection dataItem, boolean addFirst) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(dataItem)) {
            return;
        }
        if (addFirst) {
            dataList.add(0, dataItem);
        } else {
            dataList.add(dataItem);
        }
    }

    private void addDataItem(List<UserCollection> dataItem, boolean addFirst) {
        for (UserCollection item : dataItem) {
            addDataItem(item, addFirst);
        }
    }

    /**
     * Same rule for keywords: duplicates by equals are skipped, and addFirst inserts at the front.
     */
    private void addDataItemKeyword(UserKeyword dataItem, boolean addFirst) {
        if (dataListTopKeyword == null) {
            return;
        }
        if (dataListTopKeyword.contains(dataItem)) {
            return;
        }
        if (addFirst) {
            dataListTopKeyword.add(0, dataItem);
        } else {
            dataListTopKeyword.add(dataItem);
        }
    }

    private void addDataItemKeyword(List<UserKeyword> dataItem, boolean addFirst) {
        for (UserKeyword item : dataItem) {
            addDataItemKeyword(item, addFirst);
        }
    }

    /**
     * Handled on the main thread, because fetchDataList touches views. Only events from this
     * fragment's tab start a search.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SearchEvent event) {
        try {
            if (event.getFromTab() != this.assignTab) {
                return;
            }
            this.fetchDataList(event.getKeyword(), event.getSearchMode(), event.getSearchSortType());
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Clears the shared query and results, which every instance shares, whatever the tab. Only the
     * tab that sent the event redraws; with the keyword now null, showResult(false) shows top
     * keywords again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnClearSearchKeywordEvent event) {
        try {
            page = 1;
            lastDocument = null;
            keyword = null;
            dataList.clear();
            notifyDataSetChanged();
            if (event.getFromTab() == this.assignTab) {
                this.showResult(false);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * True for any keyword with a non-whitespace character.
     */
    private boolean inSearchMode() {
        return StringUtils.isNotBlank(keyword);
    }

    /**
     * Catches the failure raised when no adapter has been created yet and logs it.
     */
    private void notifyDataSetChanged() {
        try {
            dataAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage());
        }
    }

    /**
     * Events are delivered only while started; anything posted while this fragment is stopped is
     * not received.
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
