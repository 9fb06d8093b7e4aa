/*
 * Shows authors in a wrapping Flexbox grid and loads them in pages. On resume with an empty list,
 * a background thread takes the first page from a one-day cache or, on a miss, from the Firebase
 * author search, and then appends it on the UI thread. Scrolling to the bottom fetches the next
 * page with the page counter and the lastDocument cursor, and the isLoadingMore flag allows one
 * such fetch at a time. Every scroll state change also posts an OnScrollAtEndEvent, which this
 * activity receives while started to show or hide the move-to-top button. The scroll position is
 * saved on pause.
 */
package com.nortazo.tamarind.ui.activity.authorpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.model.AuthorSortType;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.activity.authorpage.listview.AuthorLargeAdapter;
import com.nortazo.tamarind.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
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

public class AuthorPageActivity extends NoInternetBarActivity {

    private Activity activity;
    private AlertDialog progressDialog;
    private View root;

    // vars
    private BookRelatedViewModel viewModel;

    // listview
    private RecyclerView recyclerView;
    private AuthorLargeAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private Parcelable recyclerViewState;

    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnClose;

    /**
     * Sent with each search. fetchDataList sets it to 0 before its network query and each scroll
     * load pre-increments it, so successive loads send 0, 1, 2 and so on.
     */
    private int page = 1;
    /**
     * Cursor passed to each search. It is replaced by rs.getLast() only when a fetch returns rows,
     * so an empty page keeps the previous cursor; the cache path in fetchDataList leaves it
     * unchanged.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * True while a scroll load runs. Read and written only on the main thread.
     */
    private boolean isLoadingMore = false;

    /**
     * Backing list shared with the adapter; addDataItem never adds an entry equal to one already
     * present.
     */
    private List<Author> dataList = new ArrayList<>();
    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_author_page);
        activity = this;
        init(activity);
    }

    /**
     * Views are looked up before initDataList and showResult use them. showResult(false) then sees
     * an empty list, so the result layout starts hidden and txtNoData is left as the layout
     * defines it.
     */
    private void init(Activity activity) {
        loadAds(activity);
        this.layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        this.txtNoData = activity.findViewById(R.id.txtNoData);
        this.progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        this.progressLoadMore = activity.findViewById(R.id.progressLoadMore);

        this.btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        this.btnClose = activity.findViewById(R.id.btnClose);

        this.btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        this.initDataList(activity);

        this.showResult(false);

        this.checkMoveToTop(activity);

        doOnChangeHomeCover();
    }

    private void checkMoveToTop(Activity activity) {

        this.btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls back to item 0 after a 50 ms delay; SNAP_TO_START aligns that item with
                // the list's top edge instead of only bringing it into view.
                new Handler().postDelayed(() -> {
                    try {
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activity) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(0);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (java.lang.Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 50);
            }
        });

    }

    /**
     * With isShowText false only the result layout is toggled and txtNoData keeps its current
     * visibility; the first load passes true so an empty result shows the no-data text.
     */
    private void showResult(boolean isShowText) {

        if (CollectionUtils.isEmpty(this.dataList)) {
            this.layoutSearchResult.setVisibility(View.GONE);
            if (isShowText) {
                this.txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            this.recyclerViewAdapter.setDataList(this.dataList);
            // Clearing the pool before notifying means no previously recycled holder is reused for
            // the new rows.
            recyclerView.getRecycledViewPool().clear();
            this.recyclerViewAdapter.notifyDataSetChanged();
            this.layoutSearchResult.setVisibility(View.VISIBLE);
            if (isShowText) {
                this.txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this.activity);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerView.setLayoutManager(layoutManager);

        recyclerViewAdapter = new AuthorLargeAdapter(this.activity, this.activity, this.dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created during onCreate on the main thread, so handleMessage runs there too. That keeps
        // every write to isLoadingMore and the spinner on the main thread.
        @SuppressLint("HandlerLeak") Handler handler = new Handler() {
            @Override
            public void handleMessage(Message m) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // False means the list cannot move further down, i.e. it sits at the bottom. This
                // is checked on every scroll state change, but only one fetch thread runs at a
                // time.
                boolean isAtEnd = !recyclerView.canScrollVertically(1);
                // With the flag set, further state changes at the bottom start no new thread until
                // the handler clears it.
                if (isAtEnd && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The sort type is AuthorSortType.name unless
                                // SETTING_AUTHOR_SORT_TYPE is stored. A stored string that matches
                                // no constant makes valueOf throw, which the catch below logs.
                                String authorSortType = AuthorSortType.name.name(); //default
                                if (ConfigCacheService.hasSettingKey("SETTING_AUTHOR_SORT_TYPE")) {
                                    authorSortType = (String) ConfigCacheService.getSettingValue("SETTING_AUTHOR_SORT_TYPE");
                                }

                                // The page counter is pre-incremented here. For example, after
                                // fetchDataList has set it to 0, the first bottom-reach requests
                                // page 1 and the next requests page 2.
                                Page<Author> rs = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchAuthorHavingDesc(
                                                ++page,
                                                Const.PAGE_SIZE_20,
                                                AuthorSortType.valueOf(authorSortType),
                                                lastDocument
                                        );

                                // dataList is mutated on the UI thread, right before the
                                // adapter is notified.
                                if (rs.getRows().size() > 0) {
                                    lastDocument = rs.getLast();
                                }
                                // Both this runnable and the handler message go to the main looper
                                // in the order sent, so rows are added before isLoadingMore is
                                // cleared.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(rs.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (java.lang.Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Sent from finally so the flag and the spinner are reset even
                                // when the search fails.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }.start();


                }

                // This runs on every scroll state change, not only at the end, so the move-to-top
                // button is updated whenever scrolling settles or starts.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            // Applies only a state that onPause saved earlier in this instance's life.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (java.lang.Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null when there is no active network; fetchDataList treats null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo;
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (recyclerViewLayoutManager != null) {
                // The saved state is kept in a field, so it lasts only as long as this activity
                // instance.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (java.lang.Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        this.fetchDataList();
    }

    private void fetchDataList() {

        // A list that already holds data is not reloaded, so returning to the screen keeps the
        // loaded pages and the scroll position.
        if (!CollectionUtils.isEmpty(this.dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(this.activity, R.style.Custom);

        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo networkInfo = getNetwork(activity);
                    if (networkInfo != null) {
                        String authorSortType = AuthorSortType.name.name();
                        if (ConfigCacheService.hasSettingKey("SETTING_AUTHOR_SORT_TYPE")) {
                            authorSortType = (String) ConfigCacheService.getSettingValue("SETTING_AUTHOR_SORT_TYPE");
                        }

                        page = 0;
                        INewsSearchService newsService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                        Page<Author> rs = null;
                        // Reads the author rows saved under "LAST_DATA_AUTHOR_PAGE" with
                        // Const.ONE_DAY as the age limit; null sends the code to the network.
                        rs = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_AUTHOR_PAGE", Const.ONE_DAY, new TypeToken<List<Author>>() {
                        });
                        // On a miss the first page is fetched and its rows are written back to the
                        // cache, so a later open within the limit skips the query.
                        if (null == rs) {
                            rs = newsService
                                    .searchAuthorHavingDesc(
                                            page,
                                            Const.PAGE_SIZE_20,
                                            AuthorSortType.valueOf(authorSortType),
                                            lastDocument
                                    );

                            if (rs.getRows().size() > 0) {
                                lastDocument = rs.getLast();
                            }
                            BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_AUTHOR_PAGE",
                                    rs.getRows());
                        }

                        // Held in a final local so the UI runnable below can use it.
                        final List<Author> rows = rs.getRows();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // addDataItem skips authors already present, so rows already in
                                // the list are not shown twice.
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // The no-internet dialog has to be shown on the UI thread because this
                        // branch runs on the worker thread.
                        progressDialog.dismiss();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    }
                } catch (java.lang.Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);

                } finally {
                    // Runs on both paths, so the search spinner is hidden even after a failure;
                    // hideProgressBar posts that change to the UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Relies on Author's equals for the duplicate check, so any author equal to one already listed
     * is dropped. addFirst puts new entries at index 0; every call here passes false, which
     * appends.
     */
    private void addDataItem(Author author, boolean addFirst) {
        if (null == this.dataList) {
            return;
        }
        if (this.dataList.contains(author)) {
            return;
        }
        if (addFirst) {
            this.dataList.add(0, author);
        } else {
            this.dataList.add(author);
        }
    }

    /**
     * Adds each author in order through the single-item version, so the same duplicate rule
     * applies to every row.
     */
    private void addDataItem(List<Author> authors, boolean addFirst) {
        for (Author author : authors) {
            addDataItem(author, addFirst);
        }
    }

    /**
     * Posting to the UI thread lets the worker thread call this safely.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (java.lang.Exception e) {
        }
    }

    private void loadAds(Activity activity) {
        // When isFilterCopyright is true for this app version, no ad is set up and the container
        // is left unchanged.
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {

        } else {
            // Users without a registered plan get the bottom banner. Registered users get the
            // R.id.layoutAdViewContainerBottom container hidden.
            if (!SubscriptionPlanService.hasRegistered()) {
                //bottom
                FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
                new BannerAdsInstance(this, adViewContainerBottom, R.string.tamarind_book_related_bottom).setup();
            } else {
                LinearLayout layoutAdsTop = activity.findViewById(R.id.layoutAdViewContainerBottom);
                layoutAdsTop.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering only between onStart and onStop means scroll events are handled only while
        // the activity is visible.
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
            // canScrollVertically(-1) is false only at the very top, where the move-to-top button
            // is hidden.
            if (!this.recyclerView.canScrollVertically(-1)) {
                this.btnMoveToTop.setVisibility(View.GONE);
            } else {
                this.btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (java.lang.Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

}
