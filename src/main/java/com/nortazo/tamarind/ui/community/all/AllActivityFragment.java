/*
 * Shows public comments from the Firebase-backed search service in a RecyclerView, with initial
 * load, load-more at the bottom, pull-to-refresh and a filter dialog. The list, adapter,
 * RecyclerView, Firestore cursor and saved scroll state are static, so they are shared by every
 * instance and outlive the fragment's view. fetchDataList loads the first page only while the list
 * is empty, reading through a 15-minute cache keyed by filter, sort and cursor. Scrolling to the
 * bottom loads the next page from lastDocument, and a refresh re-queries page 0 without a cursor
 * and prepends unseen rows. Network calls run on plain threads and results return to the main
 * thread through runOnUiThread or a main-thread Handler, while EventBus delivers logout, scroll
 * and filter events between onStart and onStop.
 */
package com.nortazo.tamarind.ui.community.all;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Comment;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.PublicAccessEnum;
import com.nortazo.tamarind.model.SearchSortType;
import com.nortazo.tamarind.model.event.OnLogoutSuccessEvent;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.model.event.OnShowCommentTypeFilterEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.CommentCacheKey;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.community.CommentDialog;
import com.nortazo.tamarind.ui.community.CommentFilterDialog;
import com.nortazo.tamarind.ui.community.CommentFilterDismissListener;
import com.nortazo.tamarind.ui.community.listview.CommentAdapter;
import com.nortazo.tamarind.utils.AppDialog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AllActivityFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, DialogInterface.OnDismissListener, CommentFilterDismissListener {

    private AllActivityViewModel viewModel;
    private static RecyclerView.LayoutManager recyclerViewLayoutManager;
    private static CommentAdapter recyclerViewAdapter;
    /**
     * Written in onPause and read in initDataList, so a new view reopens at the scroll position
     * the previous one had.
     */
    private static Parcelable recyclerViewState;
    /**
     * Firestore cursor for the next page. It advances only when a page returns rows and is reset
     * by clearAndRefetch and on logout.
     */
    public static DocumentSnapshot lastDocument;
    public static RecyclerView recyclerView;
    private ProgressBar progressLoadMore;
    private View root;
    private Activity activity;
    private Fragment fragment;
    /**
     * Compared with the tab position in OnShowCommentTypeFilterEvent; the no-argument constructor
     * leaves it at 0.
     */
    private int tabPosition;

    private AlertDialog progressDialog; // spot dialog

    private SwipeRefreshLayout swipeLayout;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    /**
     * Set to 0 by the initial load, then pre-incremented before each load-more call, so the first
     * load-more asks for page 1.
     */
    private int page = 0;
    /**
     * Set on the main thread when a load-more starts and cleared by the main-thread handler when
     * its worker ends, so at most one load-more runs at a time.
     */
    private boolean loadingMore = false;
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnAddComment;
    /**
     * Because the list is static, a new instance that finds it non-empty shows the old rows and
     * skips the initial fetch.
     */
    public static List<Comment> dataList = new ArrayList<>();

    private Gson gson = new Gson();

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; an
     * instance made this way has tabPosition 0.
     */
    public AllActivityFragment() {

    }

    public AllActivityFragment(int tabPosition) {
        this.tabPosition = tabPosition;
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(AllActivityViewModel.class);
        root = inflater.inflate(R.layout.fragment_community, container, false);
        activity = getActivity();
        fragment = this;
        init(root);
        return root;
    }

    /**
     * Views are looked up before initDataList and showResult, which read them.
     */
    private void init(View root) {
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);
        btnAddComment = root.findViewById(R.id.btnAddComment);
        swipeLayout = root.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);
        initDataList(root);
        // If the static list already holds rows from an earlier instance, they are shown at once;
        // passing false leaves the no-data text untouched.
        showResult(false);
        checkMoveToTopBtn();
        checkAddComment(root);
    }

    /**
     * An empty list hides the result layout and shows the no-data text only when asked. A
     * non-empty list is handed to the adapter, the recycled view pool is cleared so no old holders
     * are reused, and the result layout is shown.
     */
    private void showResult(boolean showNoDataText) {
        if (CollectionUtils.isEmpty(this.dataList)) {
            this.layoutSearchResult.setVisibility(View.GONE);
            if(showNoDataText) {
                this.txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            this.recyclerViewAdapter.setDataList(dataList);
            this.recyclerView.getRecycledViewPool().clear();
            this.recyclerViewAdapter.notifyDataSetChanged();
            this.layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNoDataText) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // A span count of 1 lays the comments out in a single column.
        NoCrashGridLayoutManager mLayoutManager = new NoCrashGridLayoutManager(activity,1);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerViewAdapter = new CommentAdapter(activity, dataList, false);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created during onCreateView on the main thread, so handleMessage runs there and can
        // touch views; it ends each load-more cycle.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        // Creating Recycler view onScroll event to perform Pagination
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false at the bottom. A scroll-state change while at
                // the bottom starts a page load unless one is already running.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    // Example: after the initial load page is 0 and lastDocument points at the
                    // last row of that page; the first bottom hit queries page 1 starting after
                    // that document.
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                String commentSearchType = CommentFilterDialog.searchType.getTypeAsString();
                                boolean sortByTimeDesc = SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType;
                                // The page counter is incremented before the call and stays
                                // incremented even if the call throws.
                                final Page<Comment> searchPage = newsSearchService.searchComment(null, null, PublicAccessEnum.public_mode, commentSearchType,  sortByTimeDesc, ++page, getPageSize(), lastDocument);
                                // An empty page keeps the old cursor, so the next bottom hit
                                // repeats the same cursor with a higher page number.
                                if(searchPage.getRows().size() > 0) {
                                    lastDocument = searchPage.getLast();
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(searchPage.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // In finally so loadingMore is reset and the spinner hidden even
                                // when the search throws; otherwise load-more would stay blocked.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    };
                    t.start();
                }
                // Posted on every scroll-state change, at the bottom or not; the subscriber uses
                // it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });
        try {
            //relocation to last recyclerview position.
            if (recyclerViewState != null) {
                // Restored after the adapter is set so the layout manager can apply the saved
                // position to the current rows.
                this.recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Jumps straight to the first row and hides the button 2000 ms later on the main looper,
     * leaving time for the scroll to settle.
     */
    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    recyclerView.scrollToPosition(0);
                    Handler handler = new Handler(Looper.getMainLooper());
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

    /**
     * Without a signed-in Firebase user, a sign-in toast is shown, LoginActivity opens with an
     * empty bundle and the click ends. Otherwise a non-cancelable CommentDialog is shown in the
     * child fragment manager and given this fragment, whose onDismiss calls fetchDataList.
     */
    private void checkAddComment(View root) {
        btnAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAuth mAuth = FirebaseAuth.getInstance();
                FirebaseUser currentUser = mAuth.getCurrentUser();
                if (currentUser == null) {
                    try {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }
                    return;
                }
                CommentDialog commentDialog = new CommentDialog(activity, fragment);
                // A non-cancelable DialogFragment is not dismissed by the back key or a touch
                // outside it.
                commentDialog.setCancelable(false);
                commentDialog.show(getChildFragmentManager(), "commentDialog");
            }
        });
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network; fetchDataList treats null
     * as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Saves the scroll position into the static field before the view can be destroyed.
     */
    public void onPause() {
        super.onPause();
        try {
            if (null != recyclerViewLayoutManager) {
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Runs on every resume, but fetchDataList returns at once while the list holds rows.
     */
    public void onResume() {
        super.onResume();
        fetchDataList();
    }

    /**
     * Runs only on an empty list. It shows the search spinner and, on a worker thread, loads the
     * first page from cache or the service, appends it and hides the spinner on every path.
     */
    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(this.dataList)) {
            return;
        }
        progressDialog = new SpotsDialog(this.activity, R.style.Custom);
        this.progressSearchResult.setVisibility(View.VISIBLE);

        Thread t = new Thread() {
            public void run() {
                try {
                    NetworkInfo network = getNetwork(getActivity());
                    if (null != network) {
                        // Resetting page here lets the next load-more continue from page 1.
                        page = 0;
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        String commentSearchType = CommentFilterDialog.searchType.getTypeAsString();
                        boolean sortByTimeDesc = SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType ? true : false;
                        // The key includes the filter type, sort order and current cursor, so
                        // changing any of them reads a different cache entry.
                        String cacheSearchKey = CommentCacheKey.getInstance().buildSearchCommentPublicKey(null, null, PublicAccessEnum.public_mode, commentSearchType,  sortByTimeDesc, lastDocument);
                        Page<Comment> searchCommentPage = BookCacheService.getInstance().loadCacheData(activity, cacheSearchKey, Const._15_MINUTES,
                                new TypeToken<List<Comment>>() {});
                        // A null result is treated as a cache miss. On a hit the cursor is not
                        // advanced.
                        if (null == searchCommentPage) {
                            searchCommentPage = newsSearchService.searchComment(null, null, PublicAccessEnum.public_mode, commentSearchType,  sortByTimeDesc, page, getPageSize(), lastDocument);
                            if(searchCommentPage.getRows().size() > 0) {
                                lastDocument = searchCommentPage.getLast();
                            }
                            // The rows are stored under the key built before the cursor moved, so
                            // the same filter and starting cursor hit this entry next time.
                            BookCacheService.getInstance().saveCacheData(activity, cacheSearchKey, searchCommentPage.getRows());
                        }
                        final List<Comment> rows = searchCommentPage.getRows();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // Passing true lets an empty result show the no-data text.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Offline path: the user sees the no-internet dialog on the main thread,
                        // and the return still runs the finally block.
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        t.start();
    }

    /**
     * Re-queries page 0 with a null cursor and leaves page and lastDocument as they are. Rows come
     * back through a main-thread handler: what 0 carries rows to prepend, what 1 means empty or
     * failed and only stops the refresh spinner.
     */
    public void onRefresh() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 0:
                            List<Comment> data = (List)msg.obj;
                            // Iterating backwards keeps the fetched order at the top. Example:
                            // rows A, B, C with B already listed insert C at 0, skip B, then
                            // insert A at 0, giving A, C, then the old rows.
                            for(int i = data.size() - 1; i >= 0; i--) {
                                addDataItem(data.get(i), true);
                            }
                            recyclerViewAdapter.notifyDataSetChanged();
                            showResult(false);
                            break;
                        case 1:
                            break;
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // In finally so the swipe spinner stops whether rows were added, none came
                    // back or handling threw.
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        Thread fetchNewsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    String commentSearchType = CommentFilterDialog.searchType.getTypeAsString();
                    boolean sortByTimeDesc = SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType;
                    //clear doc
                    Page<Comment> searchCommentPage = newsSearchService.searchComment(null, null, PublicAccessEnum.public_mode, commentSearchType,  sortByTimeDesc, 0, getPageSize(), null);
                    Message msg = new Message();
                    msg.what = searchCommentPage.getRows().size() > 0 ? 0 : 1;
                    msg.obj = searchCommentPage.getRows();
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    // A failed query still sends what 1 so the refresh spinner is stopped.
                    handler.sendEmptyMessage(1);
                }
            }
        });
        fetchNewsThread.start();
    }

    /**
     * Skips duplicates through List.contains, which relies on Comment's equals; isTop inserts at
     * index 0, otherwise it appends.
     */
    private void addDataItem(Comment c, boolean isTop) {
        if(null == this.dataList) {
            return;
        }
        if(this.dataList.contains(c)) {
            return;
        }
        if(isTop) {
            this.dataList.add(0, c);
        } else {
            this.dataList.add(c);
        }
    }

    private void addDataItem(List<Comment> data, boolean isTop) {
        for(Comment c : data) {
            addDataItem(c, isTop);
        }
    }

    /**
     * Called from worker threads, so the visibility change is posted to the UI thread; exceptions
     * are swallowed.
     */
    private void hideProgressBar(ProgressBar targetProgress) {
        try {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    targetProgress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Both paths return Const.PAGE_SIZE_10, so the page size does not depend on the isTablet
     * resource.
     */
    private int getPageSize() {
        try {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            return Const.PAGE_SIZE_10;
        } catch (Exception e) {}
        return Const.PAGE_SIZE_10;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent param) {
        // The shared list is cleared only when a cursor exists. The cursor and page are reset and
        // the adapter is notified.
        if(null != lastDocument) {
            page = 0;
            lastDocument = null;
            dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
        }
        return;
    }

    /**
     * Registering in onStart and unregistering in onStop means EventBus events reach this fragment
     * only while it is started.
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
     * canScrollVertically(-1) is false at the top, so the move-to-top button shows only once the
     * list has scrolled down.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent param) {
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowCommentTypeFilterEvent param) {
        try {
            if (param.getTabPosition() != tabPosition) { //match filter dialog only with current tab only.
                return;
            }
            // The dialog receives this fragment, which implements CommentFilterDismissListener;
            // its onFilterApply clears the list and refetches.
            CommentFilterDialog commentFilterDialog = new CommentFilterDialog(getActivity(), fragment);
            commentFilterDialog.show(getChildFragmentManager(), "commentFilterDialog");
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * fetchDataList does nothing unless the list is empty, so closing a dialog only reloads after
     * the list was cleared.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        fetchDataList();
    }

    @Override
    public void onFilterApply() {
        clearAndRefetch();
    }

    /**
     * Page and cursor are reset and the list emptied before fetchDataList, because that method
     * returns early on a non-empty list and builds its cache key from lastDocument.
     */
    private void clearAndRefetch() {
        try {
            page = 0;
            lastDocument = null;
            this.dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            showResult(false);
            fetchDataList();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
