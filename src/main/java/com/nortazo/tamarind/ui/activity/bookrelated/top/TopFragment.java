/*
 * Shows a grid of books ranked by most stars for one related selection, loaded page by page from
 * the Firebase-backed search service. onResume calls fetchDataList, which loads only while the
 * list is empty and tries a one-day cache before querying. Scrolling to the bottom fetches the
 * next page using page and lastDocument, and swipe refresh re-queries page one and prepends any
 * new books. Queries run on background threads and hand their rows to the UI thread, where
 * addDataItem fills the dataList shared by the adapter and the span lookup. Between onStart and
 * onStop the fragment listens on the event bus to show or hide the move-to-top button.
 */
package com.nortazo.tamarind.ui.activity.bookrelated.top;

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

public class TopFragment extends BaseBookFragment implements SwipeRefreshLayout.OnRefreshListener {

    private TopViewModel viewModel;
    private View root;

    private Activity activity;
    private FavouriteAdapter recyclerViewAdapter;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout layoutSearchResult;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private Parcelable recyclerViewState;
    private AlertDialog progressDialog;
    private ProgressBar progressSearchResult, progressLoadMore;
    private FloatingActionButton btnMoveToTop;
    private TextView txtNoData;

    /**
     * Page number passed to the service. fetchDataList resets it to 1, and each load-more
     * pre-increments it, so the first load-more asks for page 2; it stays advanced even if that
     * query throws.
     */
    private int page = 1;
    /**
     * Stops load-more threads from overlapping: set on the UI thread before the thread starts and
     * cleared by loadMoreHandler once the thread ends, whether or not the query succeeded.
     */
    private boolean isLoadingMore = false;
    /**
     * Query cursor taken from the last non-empty page. An empty page leaves it unchanged, so the
     * next load-more repeats the same cursor. Refresh passes null and never updates it.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * The same list instance is handed to FavouriteAdapter and read by the span lookup, so entries
     * added here appear after notifyDataSetChanged.
     */
    private List<Book> dataList = new ArrayList<>();
    /**
     * Counts grid slots rather than list entries; FavouriteAdapter.calcItemType reads it to decide
     * where the next ITEM_WITH_ADS entry goes.
     */
    private int listSize = 0;
    private Gson gson = new Gson();

    /**
     * BOOK_TYPE and the fallback branch use only the first id, CATEGORY passes the whole list, and
     * FOREIGN_LANGUAGE ignores the ids and queries Lang.en. Only the two-argument constructor sets
     * these fields.
     */
    private RelatedTypeEnum relatedType;
    private List<String> relatedIds;

    public TopFragment() {
    }

    public TopFragment(RelatedTypeEnum relatedType, List<String> relatedIds) {
        this.relatedType = relatedType;
        this.relatedIds = relatedIds;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(TopViewModel.class);
        root = inflater.inflate(R.layout.fragment_book_related_top, container, false);
        activity = getActivity();
        // init binds every view before the fragment returns, so the fetch started from onResume
        // finds the progress bar, adapter and list ready.
        init(root);
        return root;
    }

    /**
     * initDataList must run before showResult, because showResult's non-empty branch uses
     * recyclerViewAdapter and recyclerView. When the view is rebuilt while the fragment still
     * holds its dataList, showResult(false) shows those items again.
     */
    private void init(View root) {
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);
        swipeLayout = root.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);
        initDataList(root);
        showResult(false);
        checkMoveToTopBtn();
    }

    /**
     * showToast only controls txtNoData. With false, the no-data text keeps its current
     * visibility. Only the first fetch passes true.
     */
    private void showResult(boolean showToast) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showToast) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled pool makes every row get a new holder, so no view built for
            // another item type is reused.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showToast) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // The span count comes from UIUtils for this activity. Each item then spans as many
        // columns as FavouriteAdapter gives its view type.
        int spanCount = UIUtils.calcNumOfItemsFavourite(activity);
        GridLayoutManager glm = new NoCrashGridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(glm);
        recyclerView.setHasFixedSize(true);

        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // If the position is outside dataList or the lookup throws, the item falls back to
                // a span of 1.
                try {
                    return FavouriteAdapter.getItemSpanSize(dataList.get(position).getViewType());
                } catch (Exception e) {
                    return 1;
                }
            }
        });
        recyclerViewAdapter = new FavouriteAdapter(activity, dataList, ListItemSizeTypeEnum.SCREEN_1_3);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // This handler is created on the main thread, so handleMessage hides the load-more spinner
        // and clears the flag on the UI thread. It is signalled from the thread's finally block.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                // canScrollVertically(1) is false once the list can't move further down. Every
                // scroll-state change at the bottom starts a load unless one is still running.
                if (!rv.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    // Each branch mirrors fetchDataList but pre-increments page and sends the
                    // current lastDocument, so successive pages continue from the last cursor.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                Page<Book> pageData = null;
                                if (relatedType == RelatedTypeEnum.BOOK_TYPE) {
                                    pageData = searchService.searchBookMostStar(null, null, null, relatedIds.get(0), ++page, getPageSize(), lastDocument);
                                } else if (relatedType == RelatedTypeEnum.CATEGORY) {
                                    pageData = searchService.searchBookMostStar(null, null, relatedIds, ++page, getPageSize(), lastDocument);
                                } else if (relatedType == RelatedTypeEnum.FOREIGN_LANGUAGE) {
                                    pageData = searchService.searchBookMostStar(null, null, null, null, Lang.en.name(), ++page, getPageSize(), lastDocument, SearchMode.ALMOST);
                                } else {
                                    pageData = searchService.searchBookMostStar(null, relatedIds.get(0), null, ++page, getPageSize(), lastDocument);
                                }
                                final List<Book> rows = pageData.getRows();
                                if (pageData.getRows().size() > 0) {
                                    // The cursor moves only when rows came back, so an empty page
                                    // keeps the old cursor.
                                    lastDocument = pageData.getLast();
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // addDataItem skips books already present, so a page that
                                        // overlaps earlier results adds only its new books.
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
                // This fires on every scroll-state change, not only at the bottom. onMessageEvent
                // uses it to decide whether the move-to-top button shows.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        // Restores the scroll position saved in onPause when the view is recreated. The state is
        // null on first creation, so this step is skipped then.
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Only installs the click handler; onMessageEvent decides the button's visibility. A click
     * jumps to the first item and hides the button 2000 ms later on the main looper.
     */
    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    recyclerView.scrollToPosition(0);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnMoveToTop.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }, 2000);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Returns the active network info, or null when there is none. fetchDataList treats null as
     * offline and shows the no-internet dialog.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The saved state is read back in initDataList the next time the view is built.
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
        // Runs on every resume, but fetchDataList returns at once when dataList already has items,
        // so data loads again only while the list is empty.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(this.dataList)) {
            return;
        }
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo network = getNetwork(getActivity());
                    if (network != null) {
                        // The first load always starts from page 1, so later load-more calls
                        // continue from page 2.
                        page = 1;
                        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        // The cache key joins the type and ids. For example CATEGORY with ids a
                        // and b gives LAST_DATA_RELATED_TOP_CATEGORY_a:b. loadCacheData returns
                        // null when no usable entry exists, and then the live query runs.
                        String cacheKey = "LAST_DATA_RELATED_TOP_" + relatedType.name() + "_" + StringUtils.join(relatedIds, ":");
                        Page<Book> pageData = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const.ONE_DAY, new TypeToken<List<Book>>() {
                        });
                        // A cache hit skips this block, so lastDocument stays as it was and the
                        // first load-more sends that cursor with page 2.
                        if (pageData == null) {
                            if (relatedType == RelatedTypeEnum.BOOK_TYPE) {
                                pageData = searchService.searchBookMostStar(null, null, null, relatedIds.get(0), page, getPageSize(), lastDocument);
                            } else if (relatedType == RelatedTypeEnum.CATEGORY) {
                                pageData = searchService.searchBookMostStar(null, null, relatedIds, page, getPageSize(), lastDocument);
                            } else if (relatedType == RelatedTypeEnum.FOREIGN_LANGUAGE) {
                                pageData = searchService.searchBookMostStar(null, null, null, null, Lang.en.name(), page, getPageSize(), lastDocument, SearchMode.ALMOST);
                            } else {
                                pageData = searchService.searchBookMostStar(null, relatedIds.get(0), null, page, getPageSize(), lastDocument);
                            }
                            if (pageData.getRows().size() > 0) {
                                lastDocument = pageData.getLast();
                            }
                            // Only the rows are cached under the key, so a later cache hit
                            // restores the books but not the cursor.
                            BookCacheService.getInstance().saveCacheData(activity, cacheKey, pageData.getRows());
                        }
                        final List<Book> rows = pageData.getRows();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // Passing true lets txtNoData appear if the list is still empty
                                // after this load.
                                showResult(true);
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
                    // This runs on the background thread, so hideProgressBar posts the hide to the
                    // UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        // Created on the UI thread that calls onRefresh. what 0 carries new rows. what 1 means no
        // rows or a failed query. Either way the finally block stops the refresh spinner.
        final Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Book> rows = (List<Book>) msg.obj;
                        // Walks the rows from last to first and inserts each at index 0, so the
                        // top keeps the query order: rows A, B, C insert as C, then B, then A,
                        // giving A, B, C ahead of the old entries.
                        for (int i = rows.size() - 1; i >= 0; --i) {
                            addDataItem(rows.get(i), true);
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
        new Thread(new Runnable() {
            public void run() {
                Page<Book> pageData;
                try {
                    INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    if (relatedType == RelatedTypeEnum.BOOK_TYPE) {
                        // Refresh always asks for page 1 with a null cursor and does not change
                        // page or lastDocument, so scrolling continues from where it was.
                        pageData = searchService.searchBookMostStar(null, null, null, relatedIds.get(0), 1, getPageSize(), null);
                    } else if (relatedType == RelatedTypeEnum.CATEGORY) {
                        pageData = searchService.searchBookMostStar(null, null, relatedIds, 1, getPageSize(), null);
                    } else if (relatedType == RelatedTypeEnum.FOREIGN_LANGUAGE) {
                        pageData = searchService.searchBookMostStar(null, null, null, null, Lang.en.name(), 1, getPageSize(), null, SearchMode.ALMOST);
                    } else {
                        pageData = searchService.searchBookMostStar(null, relatedIds.get(0), null, 1, getPageSize(), null);
                    }
                    Message msg = new Message();
                    // An empty page sends what 1, which the handler ignores apart from stopping
                    // the spinner.
                    msg.what = (pageData.getRows().size() > 0) ? 0 : 1;
                    msg.obj = pageData.getRows();
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        }).start();
    }


    /**
     * Adds one book, dropping it if dataList is null or already holds an equal Book. With addTop
     * it goes to index 0 and counts as one slot. Otherwise FavouriteAdapter.calcItemType(listSize)
     * decides: type 1 appends the book, any other type appends a Book(0) entry, advancing listSize
     * by 3, and then the book.
     */
    private void addDataItem(Book book, boolean addTop) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(book)) {
            return;
        }
        if (addTop) {
            dataList.add(0, book);
            ++listSize;
        } else {
            int currentItemType = FavouriteAdapter.calcItemType(listSize);
            if (BookItemType.ITEM_NORMAL == currentItemType) {
                dataList.add(book);
                ++listSize;
            } else {
                dataList.add(new Book(BookItemType.ITEM_WITH_ADS));
                listSize = listSize + BookItemSpanSize.ITEM_WITH_ADS;
                dataList.add(book);
                ++listSize;
            }
        }
    }

    /**
     * Applies the single-book rules in list order, so each duplicate is skipped on its own and ad
     * entries are spaced by the running listSize.
     */
    private void addDataItem(List<Book> itemList, boolean addTop) {
        for (Book item : itemList) {
            addDataItem(item, addTop);
        }
    }

    /**
     * Posts the hide to the UI thread. Any exception thrown while posting is ignored.
     */
    private void hideProgressBar(final ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch(Exception e) {
            // ignore
        }
    }

    /**
     * Fragment.getResources throws when the fragment is not attached; the catch then falls back to
     * the phone size of 15.
     */
    private int getPageSize() {
        try {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            return isTablet ? Const.PAGE_SIZE_25 : Const.PAGE_SIZE_15;
        } catch (Exception e) {
            return Const.PAGE_SIZE_15;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so onMessageEvent receives events only while the
        // fragment is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Runs on the main thread. canScrollVertically(-1) is false at the top of the list, where the
     * button is hidden; otherwise it is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
