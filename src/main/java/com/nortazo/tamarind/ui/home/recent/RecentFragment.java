/*
 * Shows the newest books in a grid. On resume, fetchDataList loads the first page (from a
 * 15-minute cache or the Firebase-backed search service) on a worker thread, but only while the
 * static list is empty. Reaching the bottom of the grid fetches the next page after the static
 * Firestore cursor, while pull-to-refresh fetches page 1 with no cursor and prepends books not
 * already shown. Every insertion goes through addDataItem, which interleaves ad placeholder
 * entries using a static slot counter. The scroll position is saved in onPause and restored when
 * the view is rebuilt, and an event bus registered between onStart and onStop drives the
 * move-to-top button.
 */
package com.nortazo.tamarind.ui.home.recent;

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
import android.widget.FrameLayout;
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
import com.nortazo.tamarind.model.ListItemSizeTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.BaseBookFragment;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Grid of newest books with pull-to-refresh and load-more at the bottom. The list, layout state
 * and paging cursor are static, so they outlive a recreated view.
 */
public class RecentFragment extends BaseBookFragment implements SwipeRefreshLayout.OnRefreshListener {
    // message codes sent to the refresh handler
    private static final int FETCH_SUCCESS = 0;
    /**
     * The refresh handler only acts on FETCH_SUCCESS, so FETCH_EMPTY just ends the refresh spinner
     * through the handler's finally block.
     */
    private static final int FETCH_EMPTY = 1;

    private RecentViewModel viewModel;
    private View root;
    private AlertDialog progressDialog;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;

    private FavouriteAdapter recyclerViewAdapter;

    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Static, so the layout state saved in onPause survives a new view or fragment instance and is
     * restored at the end of initDataList.
     */
    private static Parcelable recyclerViewState;
    /**
     * Holds books and ad placeholder entries in display order. The same list object is handed to
     * the adapter in initDataList and showResult, and is changed only from main-thread code paths.
     */
    private static List<Book> dataList = new ArrayList<>();
    /**
     * Counts grid slots, not list entries: a book adds 1 and a placeholder adds
     * BookItemSpanSize.ITEM_WITH_ADS. addDataItem feeds it to calcItemType to decide where
     * placeholders go, and like dataList it is static.
     */
    private static int listSize = 0;

    private LinearLayout layoutSearchResult;
    private ProgressBar progressLoadMore;
    private RecyclerView recyclerView;

    private Activity activity;
    /**
     * Per-instance page number: fetchDataList sets it to 1 and each load-more increments it before
     * the request, while the cursor in lastDocument is static.
     */
    private int page = 1;
    /**
     * Keeps a second load-more from starting while one is running; it is set in the scroll
     * listener and cleared only by gotoNextPageCallback.
     */
    private boolean loadingMore = false;
    private FloatingActionButton btnMoveToTop;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Static Firestore cursor marking the last document loaded, passed to each next-page query; it
     * moves only when a fetch returns rows.
     */
    private static DocumentSnapshot lastDocument;
    private Gson gson = new Gson();


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(RecentViewModel.class);
        root = inflater.inflate(R.layout.fragment_recent, container, false);

        // Kept because the worker threads below use it for runOnUiThread, the network check and
        // the cache service.
        activity = getActivity();


        init(root);

        return root;
    }

    private void init(View root) {
        loadAds(root);
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);

        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);

        txtNoData = root.findViewById(R.id.txtNoData);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);

        swipeLayout = root.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        // Must run before showResult, which uses the recyclerView and recyclerViewAdapter created
        // here.
        initDataList(root);
        // Renders whatever the static list already holds, so a rebuilt view shows earlier data at
        // once; passing false leaves the no-data text untouched.
        showResult(false);

        checkMoveToTopBtn();
    }

    /**
     * Only callers passing true (the initial fetch) toggle txtNoData, so an empty load-more or
     * refresh never shows the no-data message.
     */
    private void showResult(boolean hasProgress) {
        // show search result
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (hasProgress) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (hasProgress) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {

        recyclerView = root.findViewById(R.id.recyclerView);
        // Column count comes from UIUtils; each entry's span is then chosen per item by the lookup
        // below.
        int numOfItems = UIUtils.calcNumOfItemsFavourite(activity);
        // publish data to GridView
        GridLayoutManager gridLayoutManager = new NoCrashGridLayoutManager(activity, numOfItems);
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.setHasFixedSize(true);

        // Maps each entry's view type to a span width; any exception, such as an index past the
        // list end during a layout pass, falls back to one column.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                try {
                    return FavouriteAdapter.getItemSpanSize(dataList.get(position).getViewType()); // Width 파라메터
                } catch (Exception e) {
                    return 1;
                }
            }
        });
        // create adapter for GridView
        recyclerViewAdapter = new FavouriteAdapter(activity, dataList, ListItemSizeTypeEnum.SCREEN_1_3);
        recyclerView.setAdapter(recyclerViewAdapter);

        // create layout manager for GridView
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created with the no-arg constructor during onCreateView, so it is bound to the main
        // looper and its handleMessage runs on the UI thread. It is the only place that resets
        // loadingMore and hides the load-more bar.
        final Handler gotoNextPageCallback = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Direction 1 is downward. When the list cannot move further down, the next page
                // is requested on a scroll-state change at the bottom, unless one is still
                // loading.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    // show progressbar
                    progressLoadMore.setVisibility(View.VISIBLE);
                    // The page query runs off the main thread; list changes are posted back
                    // through runOnUiThread.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The pre-increment means the first load-more after fetchDataList
                                // asks for page 2, and the static cursor makes the query continue
                                // after the last loaded document.
                                Page<Book> pageBooks = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchBookNewest(null, null, null, ++page, getPageSize(), lastDocument);
                                // dataList is changed and the adapter told on the UI thread.
                                final List<Book> rows = pageBooks.getRows();
                                // An empty page leaves the cursor where it was, so the next scroll
                                // at the bottom repeats the same request.
                                if (pageBooks.getRows().size() > 0) {
                                    lastDocument = pageBooks.getLast();
                                }

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Appended with atTop false so placeholders are
                                        // interleaved by slot count.
                                        addDataItem(rows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        // show result
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // send message to cancel progress bar
                                gotoNextPageCallback.sendEmptyMessage(0);
                            }
                        }
                    }.start();

                }
                // post to event bus
                OnScrollAtEndEvent event = new OnScrollAtEndEvent();
                // Posted on every scroll-state change, not only at the bottom; onMessageEvent in
                // this fragment uses it to show or hide the move-to-top button.
                EventBusUtils.post(event);
            }
        });

        // Runs after the adapter is attached so the saved position from onPause can be applied to
        // the new layout manager; failures are only logged.
        try {
            // if we had saved state earlier, restore it
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // The button is hidden 2000 ms later on the main looper rather than
                    // immediately after the jump.
                    recyclerView.scrollToPosition(0);

                    final android.os.Handler handler = new Handler(Looper.getMainLooper());
                    // hide button after 2s
                    handler.postDelayed(new Runnable() {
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

    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no active network, which fetchDataList treats as offline.
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // getting recycle view position
        try {
            // Null until initDataList has run; the saved state goes to the static field read back
            // in initDataList.
            if (recyclerViewLayoutManager != null)
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, but fetchDataList returns at once when the list already has data,
        // so the network or cache is hit only while the list is empty.
        fetchDataList();
    }

    private void fetchDataList() {

        if (!CollectionUtils.isEmpty(dataList)) {
            // Already has data
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);

        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    // Offline: only the error dialog is shown, and page and cursor stay as they
                    // were.
                    if (getNetwork(activity) == null) {
                        progressDialog.dismiss();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // show error message
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        page = 1;

                        // Cached rows under the key "LAST_DATA_RECENT" are used when loadCacheData
                        // returns a page within Const._15_MINUTES. A null result leads to a fresh
                        // query whose rows are then cached.
                        Page<Book> pageBooks = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_RECENT"
                                , Const._15_MINUTES, new TypeToken<List<Book>>() {
                                });
                        if (pageBooks == null) {
                            // Passes the static cursor as it currently stands, together with page
                            // 1.
                            pageBooks = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .searchBookNewest(null, null, null, page, getPageSize(), lastDocument);
                            // save cache data for searching recent
                            BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_RECENT", pageBooks.getRows());
                        }

                        final List<Book> rows = pageBooks.getRows();
                        // The cursor is taken from whichever page was used, cached or fetched, and
                        // only if it has rows.
                        if (pageBooks.getRows().size() > 0) {
                            lastDocument = pageBooks.getLast();
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // show result
                                showResult(true);

                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }

                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs on success, offline and failure alike; hideProgressBar posts to the UI
                    // thread because this block runs on the worker thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Always asks for page 1 with a null cursor and leaves page and lastDocument unchanged, so it
     * only picks up books newer than the list and never resets paging.
     */
    @Override
    public void onRefresh() {
        // Created here, in the refresh callback on the main thread, so the no-arg Handler delivers
        // results on the UI thread.
        final Handler fetchNewsDone = new MyFetchNewsHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Page<Book> pageBooks = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchBookNewest(null, null, null, 1, getPageSize(), null);

                    Message msg = new Message();
                    // The rows travel in msg.obj, and an empty page is reported as FETCH_EMPTY so
                    // the handler only stops the spinner.
                    msg.what = pageBooks.getRows().size() > 0 ? FETCH_SUCCESS : FETCH_EMPTY;
                    msg.obj = pageBooks.getRows();
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    // A failed query still sends a message so the refresh spinner stops.
                    fetchNewsDone.sendEmptyMessage(FETCH_EMPTY);
                }
            }
        }).start();
    }

    /**
     * Inner (non-static) class so it can reach the fragment's list, adapter and swipe layout.
     */
    class MyFetchNewsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case FETCH_SUCCESS:
                        List<Book> pageBooks = (List<Book>) msg.obj;
                        // Walking backwards while inserting at index 0 keeps the fetched order at
                        // the top. For example, rows [A, B, C] insert C, then B, then A, so the
                        // list starts A, B, C. Books already present are skipped by addDataItem.
                        int pos = pageBooks.size() - 1;
                        for (int i = pos; i >= 0; i--) {
                            addDataItem(pageBooks.get(i), true);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        // show result
                        showResult(false);
                }
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            } finally {
                // Runs for FETCH_SUCCESS, FETCH_EMPTY and exceptions, so the spinner never stays
                // on.
                swipeLayout.setRefreshing(false);
            }
        }
    }

    /**
     * A book already in the list (by equals) is ignored. With atTop the book goes to the front as
     * an ordinary item, without the placeholder check.
     */
    private void addDataItem(Book pageBook, boolean atTop) {
        if (dataList == null) return;
        if (dataList.contains(pageBook)) {
            return;
        }

        if (atTop) {
            dataList.add(0, pageBook);

            // Front inserts still count one slot, which shifts where calcItemType puts later
            // placeholders at the end.
            listSize++;
        } else {
            // The item type at the current slot count decides the outcome. When it is not 1, a
            // placeholder is added first, and the incoming book is then placed after it.
            int itemType = FavouriteAdapter.calcItemType(listSize);
            if (BookItemType.ITEM_NORMAL == itemType) {
                dataList.add(pageBook);

                listSize++;
            } else {
                // placeholder item occupying three slots
                dataList.add(new Book(BookItemType.ITEM_WITH_ADS));
                listSize += BookItemSpanSize.ITEM_WITH_ADS;
                // The recursive call repeats the duplicate check and calcItemType with the larger
                // listSize, so several placeholders in a row are added if the next slots are also
                // not normal.
                addDataItem(pageBook, false);
            }
        }
    }

    /**
     * Applies the same atTop flag to each book in order. With true, each book would land in front
     * of the previous one, which is why the refresh handler walks its rows backwards instead of
     * calling this.
     */
    private void addDataItem(List<Book> pageBooks, boolean atTop) {
        for (Book book : pageBooks) {
            addDataItem(book, atTop);
        }
    }

    /**
     * Callable from worker threads; any exception from posting, such as a null activity, is
     * ignored.
     */
    private void hideProgressBar(final ProgressBar bar) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    private int getPageSize() {
        try {
            // Tablets, detected through the R.bool.isTablet resource, get Const.PAGE_SIZE_25 and
            // other devices get Const.PAGE_SIZE_15.
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (isTablet) return Const.PAGE_SIZE_25;
            else return Const.PAGE_SIZE_15;
        } catch (Exception e) {
            // getResources throws once the fragment is detached, which can happen when a worker
            // thread calls this late; the phone size is used then.
            return Const.PAGE_SIZE_15;
        }
    }

    private void loadAds(View root) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        boolean hasRegistered = SubscriptionPlanService.hasRegistered();

        // show ads only to users who have not registered
        if (!hasRegistered) {
            FrameLayout layoutBottom = root.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAds = new BannerAdsInstance(activity, layoutBottom, R.string.tamarind_home_recent_bottom);
            bannerAds.setup();

        } else {
            LinearLayout layoutBottom = root.findViewById(R.id.layoutAdViewContainerBottom);
            layoutBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so onMessageEvent receives nothing between onStop and the
        // next onStart.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // Direction -1 is upward: at the very top the button hides, anywhere lower it shows.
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
