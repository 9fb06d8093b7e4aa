/*
 * Shows category search results for one search tab, and a flow of popular category keywords when
 * no search is active. Searches arrive as SearchEvent bus messages, which are delivered only
 * between onStart and onStop. fetchDataList resets paging when the keyword or mode changes and
 * loads the first page on a worker thread. Scrolling to the bottom then loads further pages, using
 * the last returned document as a cursor. Results, page counters and the keyword list are static,
 * so a new instance or onResume rebuilds views from what is already loaded. Worker threads hand UI
 * work back through runOnUiThread, or through a Handler for the load-more spinner.
 */
package com.nortazo.tamarind.ui.search.category;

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
import com.nortazo.tamarind.model.Category;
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
import com.nortazo.tamarind.ui.search.book.listview.TopKeywordAdapter;
import com.nortazo.tamarind.ui.search.category.listview.CategoryDynamicAdapter;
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

public class SearchCategoryFragment extends Fragment {

    private SearchCategoryViewModel viewModel;

    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;

    private LinearLayout layoutTopKeyword;
    private LinearLayout layoutTopKeywordParent;
    private RecyclerView recyclerViewTopKeyword;

    private RecyclerView recyclerView;
    /**
     * Lists, paging and query fields are static, so they are shared by every instance and outlive
     * view recreation. onResume rebuilds the views and adapters from them without refetching.
     */
    private CategoryDynamicAdapter categoryDynamicAdapter;

    private View root;
    private Activity activity;
    private RecyclerView.LayoutManager dataRecyclerViewLayoutManager;
    /**
     * Scroll position of the results list, saved in onPause and applied again by initDataList. It
     * is static, so it survives the fragment being recreated.
     */
    private static Parcelable dataListState;

    /**
     * Tab index compared with each event's fromTab. Because it is static, the value set by the
     * most recently constructed instance applies to every instance.
     */
    private static int assignTab;
    private static String keyword;
    private static SearchMode searchMode;
    /**
     * Starts at 1. The first-page fetch resets it to 1, and each load-more increments it before
     * requesting, so the first scroll to the bottom asks for page 2.
     */
    private static int page = 1;
    /**
     * Per-instance guard so only one load-more thread runs at a time. The Handler clears it after
     * each attempt.
     */
    private boolean loadingMore = false;
    private static List<Category> dataList = new ArrayList<>();

    /**
     * Cursor passed to searchAllCategory. It is null for a fresh query and updated only when a
     * page returns rows. It is not static, unlike page and dataList, so a new instance starts with
     * a null cursor.
     */
    private DocumentSnapshot lastDocument = null;
    private DocumentSnapshot lastDocumentTopKeyword = null;

    private static int pageTopKeyword = 1;
    private static List<UserKeyword> dataListTopKeyword = new ArrayList<>();
    private TopKeywordAdapter topKeywordAdapter;

    private Gson gson = new Gson();

    public SearchCategoryFragment() {
    }

    /**
     * Writes the static assignTab. The no-argument constructor leaves whatever value is already
     * there, which is 0 if none was ever set.
     */
    public SearchCategoryFragment(int aTab) {
        assignTab = aTab;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(SearchCategoryViewModel.class);
        root = inflater.inflate(R.layout.fragment_search_category, container, false);

        // The stored activity is what worker threads use for runOnUiThread. Views are looked up
        // later, in fetchDataList or onResume, not here.
        activity = getActivity();
        return root;
    }

    private void init(View view) {
        layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
        txtNoData = view.findViewById(R.id.txtNoData);
        progressSearchResult = view.findViewById(R.id.progressSearchResult);
        progressLoadMore = view.findViewById(R.id.progressLoadMore);

        initDataList(view);
    }

    public boolean hasData() {
        return !dataList.isEmpty();
    }

    /**
     * With an empty list and includeNoData true (a finished first-page fetch), the no-data text
     * shows and the keyword panel hides. With false, txtNoData is left as is and the keyword panel
     * shows only when no keyword is set. With rows, the adapter gets the shared list, the recycled
     * view pool is cleared before the full refresh, and the keyword panel hides.
     */
    private void showResult(boolean includeNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);

            if (includeNoData) {
                txtNoData.setVisibility(View.VISIBLE);
                layoutTopKeywordParent.setVisibility(View.GONE);
            } else {
                if (inSearchMode()) {
                    layoutTopKeywordParent.setVisibility(View.GONE);
                } else {
                    layoutTopKeywordParent.setVisibility(View.VISIBLE);
                }
            }

        } else {
            categoryDynamicAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            categoryDynamicAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);

            if (includeNoData) {
                txtNoData.setVisibility(View.GONE);
            }

            layoutTopKeywordParent.setVisibility(View.GONE);
        }
    }

    private void initDataList(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);

        // Two columns when the isTablet resource is true, otherwise one.
        int spanCount = getResources().getBoolean(R.bool.isTablet) ? 2 : 1;
        RecyclerView.LayoutManager mLayoutManager = new NoCrashGridLayoutManager(activity, spanCount);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);

        // The adapter receives the static dataList itself, so rows appended by addDataItem appear
        // after notifyDataSetChanged.
        categoryDynamicAdapter = new CategoryDynamicAdapter(activity, dataList);
        recyclerView.setAdapter(categoryDynamicAdapter);
        dataRecyclerViewLayoutManager = recyclerView.getLayoutManager();

        //handler for loadmore event
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        // initDataList runs on every onResume and every search, so earlier listeners are removed
        // first; otherwise each call would add another listener and one scroll would start several
        // page loads.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // false means the list cannot scroll further down. A scroll-state change at the
                // bottom starts another page fetch unless one is still running.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        public void run() {
                            try {
                                page++;
                                Page<Category> categoryPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchAllCategory(keyword, page, Const.PAGE_SIZE_40, lastDocument, searchMode);
                                final List<Category> rows = categoryPage.getRows();

                                // Only a non-empty page moves the cursor, so an empty page keeps
                                // lastDocument at the last row actually received.
                                if (categoryPage.getRows().size() > 0) {
                                    lastDocument = categoryPage.getLast();
                                }

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(rows, false);
                                        categoryDynamicAdapter.notifyDataSetChanged();
                                        // false leaves txtNoData untouched, so reaching the end of
                                        // the results does not show the no-data text.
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
            // Applies the scroll position saved in onPause to the freshly created layout manager.
            // A failure only logs.
            if (dataListState != null) {
                dataRecyclerViewLayoutManager.onRestoreInstanceState(dataListState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Views are looked up again first, because root may be a new view since the last call.
     * Example: with the same mode, "Rice" after "rice" matches ignoring case, so loaded rows stay
     * and the private fetch returns without a request. A different keyword or mode clears page,
     * cursor and list so page 1 is loaded fresh. A null previous keyword always counts as a
     * change. A null kw or searchMode throws, and onMessageEvent logs it.
     */
    public void fetchDataList(String kw, SearchMode searchMode) {
        initTopKeyword(root);
        init(root);

        if (!kw.equalsIgnoreCase(keyword) || !searchMode.equals(SearchCategoryFragment.searchMode)) {
            page = 1;
            lastDocument = null;
            dataList.clear();
        }

        keyword = kw;
        SearchCategoryFragment.searchMode = searchMode;

        fetchDataList(searchMode);
    }

    /**
     * Requests the first page only when the list is empty; rows already loaded are kept as they
     * are.
     */
    private void fetchDataList(SearchMode searchMode) {

        // Keep already loaded results
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        layoutTopKeywordParent.setVisibility(View.GONE);
        layoutSearchResult.setVisibility(View.GONE);
        progressSearchResult.setVisibility(View.VISIBLE);
        txtNoData.setVisibility(View.GONE);

        new Thread() {
            public void run() {
                try {
                    // With no active network, the error dialog shows and the thread returns. The
                    // finally block still runs, hiding the spinner.
                    if (getNetwork(getActivity())==null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    page = 1;
                    Page<Category> categoryPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchAllCategory(keyword, page, Const.PAGE_SIZE_40, lastDocument, searchMode);
                    final List<Category> rows = categoryPage.getRows();

                    if (categoryPage.getRows().size() > 0) {
                        lastDocument = categoryPage.getLast();

                        // The keyword is posted for saving only when the search found rows.
                        EventBusUtils.post(new OnSaveSearchKeywordEvent(keyword, KeywordTypeEnum.category));
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(rows, false);
                            categoryDynamicAdapter.notifyDataSetChanged();
                            // true lets an empty first page show the no-data text.
                            showResult(true);

                            categoryPage.getRows().size();
                        }
                    });

                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // After a failure the same redraw runs with whatever rows exist,
                                // so an empty list shows the no-data text.
                                showResult(true);
                            }
                        });
                    } catch (Exception ignored) {
                    }
                } finally {
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Posted after the result or error runnable, so it runs last: the
                                // spinner hides and the results container becomes visible.
                                layoutSearchResult.setVisibility(View.VISIBLE);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }
            }
        }.start();
    }

    /**
     * Returns null when no network is active, which the first-page fetch treats as offline.
     */
    private  NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    private void initTopKeyword(View view) {
        layoutTopKeyword = view.findViewById(R.id.layoutTopKeyword);
        layoutTopKeywordParent = view.findViewById(R.id.layoutTopKeywordParent);

        initDataListTopKeyword(view);
    }

    /**
     * Same pattern as showResult, for the keyword chips: hidden when empty, otherwise the adapter
     * is refreshed from the shared list.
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

    private void initDataListTopKeyword(View view) {
        recyclerViewTopKeyword = view.findViewById(R.id.recyclerViewTopKeyword);

        // Wrapping flex layout lets keyword chips flow onto several lines.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerViewTopKeyword.setLayoutManager(layoutManager);

        topKeywordAdapter = new TopKeywordAdapter(activity, dataListTopKeyword);
        recyclerViewTopKeyword.setAdapter(topKeywordAdapter);

        // The adapter is rebuilt on every init, but the fetch returns early once the static
        // keyword list has items, so keywords are requested only while that list is empty.
        fetchDataListTopKeyword();
    }

    private void fetchDataListTopKeyword() {
        if (!CollectionUtils.isEmpty(dataListTopKeyword)) {
            return;
        }

        layoutTopKeyword.setVisibility(View.GONE);

        new Thread() {
            public void run() {
                try {
                    pageTopKeyword = 1;

                    // The enum name makes this "LAST_DATA_TOP_KEYWORDS_category".
                    String cacheKey = "LAST_DATA_TOP_KEYWORDS_" + KeywordTypeEnum.category.name();
                    Page<UserKeyword> pageable = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._1_HOUR, new TypeToken<List<UserKeyword>>(){});

                    // When loadCacheData returns null, keywords come from the service and their
                    // rows are saved under the same key. The keyword cursor is set only on this
                    // path.
                    if (pageable == null) {
                        pageable = RealtimeKeywordServiceFactory.pickService()
                                .searchMostStar(KeywordTypeEnum.category, Const.PAGE_SIZE_40);

                        if (pageable.getRows().size() > 0) {
                            lastDocumentTopKeyword = pageable.getLast();
                        }

                        BookCacheService.getInstance().saveCacheData(activity, cacheKey, pageable.getRows());
                    }

                    final List<UserKeyword> rows = pageable.getRows();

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
                        // Posted after the result runnable, so the container ends up visible unless
                        // the list is empty.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layoutTopKeyword.setVisibility(CollectionUtils.isEmpty(dataListTopKeyword) ? View.GONE : View.VISIBLE);
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }
            }
        }.start();
    }

    /**
     * Saves the results list's scroll position into the static field that initDataList reads back.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (dataRecyclerViewLayoutManager != null)  {
                dataListState = dataRecyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Rebuilds both lists' views and adapters from the static data, fetching keywords only if that
     * list is empty. It then redraws with includeNoData false, so no search request is made.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            initTopKeyword(root);
            showResultTopKeyword();

            init(root);
            showResult(false);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }

    }

    /**
     * Skips items already present, as judged by Category.equals through contains, and appends
     * unless addFirst is set. Every caller here passes false. The contains check scans the whole
     * list for each item added.
     */
    private void addDataItem(Category aData, boolean addFirst) {
        if (dataList == null) {
            return;
        }

        if (dataList.contains(aData)) {
            return;
        }

        if (addFirst) {
            dataList.add(0, aData);
        } else {
            dataList.add(aData);
        }
    }

    private void addDataItem(List<Category> listData, boolean addFirst) {
        for (Category data : listData) {
            addDataItem(data, addFirst);
        }
    }

    /**
     * Same duplicate-skipping insert as addDataItem, for the top-keyword list.
     */
    private void addDataItemKeyword(UserKeyword aData, boolean addFirst) {
        if (dataListTopKeyword == null) {
            return;
        }

        if (dataListTopKeyword.contains(aData)) {
            return;
        }

        if (addFirst) {
            dataListTopKeyword.add(0, aData);
        } else {
            dataListTopKeyword.add(aData);
        }
    }

    private void addDataItemKeyword(List<UserKeyword> listData, boolean addFirst) {
        for (UserKeyword data : listData) {
            addDataItemKeyword(data, addFirst);
        }
    }

    // Called on the main thread when a SearchEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SearchEvent event) {
        try {
            // Only the fragment whose assignTab matches the tab that raised the search reacts.
            if (event.getFromTab()!=assignTab) {
                return;
            }

            fetchDataList(event.getKeyword(), event.getSearchMode());
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    // Called on the main thread when an OnClearSearchKeywordEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnClearSearchKeywordEvent event) {
        // The static list, page and cursor are reset for every clear event, whichever tab posted
        // it; only the redraw below is limited to the assigned tab. With keyword now null,
        // inSearchMode is false, so showResult(false) shows the keyword panel.
        try {
            page = 1;
            lastDocument = null;
            keyword = null;
            dataList.clear();
            notifyDataSetChanged();

            if (event.getFromTab() != assignTab) {
                return;
            }

            showResult(false);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * A null, empty or whitespace-only keyword means no search is active.
     */
    private boolean inSearchMode() {
        return StringUtils.isNotBlank(keyword);
    }

    /**
     * categoryDynamicAdapter is null until initDataList has run. The catch logs the resulting
     * exception in that case.
     */
    private void notifyDataSetChanged() {
        try {
            categoryDynamicAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits event delivery to the time the
        // fragment is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

}
