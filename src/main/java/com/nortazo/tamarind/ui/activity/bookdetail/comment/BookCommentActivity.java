/*
 * Shows the public comments of one book in a single-column list, loading the first page on each
 * resume and further pages when the list is scrolled to its bottom. The first page comes from a
 * cache keyed by the book id with a one-hour limit, or else from the comment search service. Each
 * page is fetched on a background thread and merged into dataList on the UI thread, skipping
 * comments already present. page and lastDocument form the pagination cursor shared by the first
 * load and load-more. Floating buttons lead to sign-in, the comment dialog, the review editor or
 * the top of the list, while EventBus events delivered between onStart and onStop open editors for
 * existing comments and toggle the scroll-to-top button.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.comment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.Comment;
import com.nortazo.tamarind.model.CommentType;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.PublicAccessEnum;
import com.nortazo.tamarind.model.event.OnOpenEditorCommentEvent;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.tamarind.ui.activity.bookdetail.comment.listview.CommentAdapter;
import com.nortazo.tamarind.ui.activity.review.ReviewEditorActivity;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as a dialog dismiss listener so that closing a dialog triggers fetchDataList, which reloads
 * only when the list has been emptied.
 */
public class BookCommentActivity extends NoInternetBarActivity  implements DialogInterface.OnDismissListener  {
    /**
     * Read from the JSON state stored under LAST_BOOK_NAVIGATE, and only when the intent carries
     * bookId; it is handed to the adapter, the dialogs and the review editor.
     */
    private Book book;
    private String bookId;
    private String bookName;
    private Activity activity;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private AlertDialog progressDialog;
    private com.google.android.material.floatingactionbutton.FloatingActionButton btnMoveToTop;
    private com.google.android.material.floatingactionbutton.FloatingActionButton btnAddComment;
    private com.google.android.material.floatingactionbutton.FloatingActionButton btnAddReview;
    private com.google.android.material.floatingactionbutton.FloatingActionButton btnClose;

    //==========================RECYCLER VIEW===============================
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private CommentAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private Parcelable recyclerViewState;
    //=======================================================================
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private TextView txtTitle;
    private View root;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Set to 1 for the first load and incremented before each load-more query, so the first scroll
     * to the bottom asks for page 2; it also advances when that query fails.
     */
    private int page = 1;
    /**
     * Keeps a second load-more thread from starting while one runs; set to true in the scroll
     * listener and cleared by loadMoreHandler once the thread finishes.
     */
    private boolean isLoadingMore = false;
    //======================PAGINATION=============================
    private DocumentSnapshot lastDocument = null;
    /**
     * The list the adapter displays, in display order, with duplicates (by Comment.equals)
     * rejected in addDataItem.
     */
    private List<Comment> dataList = new ArrayList<>();
    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();
    //=====================================================================

    private BookRelatedViewModel viewModel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_book_comment);

        activity = BookCommentActivity.this;

        Bundle extras = getIntent().getExtras();
        // The book object is rebuilt from saved state, not from the intent, so its id comes from
        // whatever book was last navigated to.
        if (extras.containsKey("bookId")) {
            bookId = extras.getString("bookId");
            StateRepository stateRepo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String json = stateRepo.getValueById("LAST_BOOK_NAVIGATE");
            book = JsonUtils.jsonToObject(json, new TypeToken<Book>(){});
        }

        if (extras.containsKey("bookName")) {
            bookName = extras.getString("bookName");
        }

        // Must follow the extras reads because initDataList passes book to the adapter and the
        // title uses bookName.
        init(activity);
    }

    private void init(Activity activity) {
        loadAds(activity);
        swipeLayout = activity.findViewById(R.id.swipeLayout);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        btnAddComment = activity.findViewById(R.id.btnAddComment);
        btnAddReview = activity.findViewById(R.id.btnAddReview);

        btnClose = activity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                finish();
            }
        });

        txtTitle = activity.findViewById(R.id.txtTitle);
        // Title is the localized label for the comment tab, a colon and the book name, e.g.
        // "<label>: Some Book"; bookName stays null when the extra is absent.
        String temp = String.format("%s: %s", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_comment"), bookName);
        txtTitle.setText(temp);

        initDataList(activity);

        // With the list still empty, this hides the result layout without showing the no-data
        // text, so neither appears until the first fetch completes.
        showResult(false);

        checkMoveToTop(activity);
        checkAddComment(activity);
        checkAddReview(activity);


        doOnChangeHomeCover();
    }

    private void checkAddComment(Activity activity) {
        // Signed-out users get an info toast and are sent to LoginActivity with an empty bundle;
        // signed-in users get a comment dialog for this book.
        btnAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(FirebaseAuth.getInstance().getCurrentUser() == null) {
                    try {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);

                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }
                } else {
                    CommentDialog commentDialog = new CommentDialog(activity, book);
                    // Not cancelable, so the dialog closes only through its own controls; its
                    // dismissal reaches onDismiss.
                    commentDialog.setCancelable(false);
                    commentDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "commentDialog");
                }
            }
        });
    }

    private void checkAddReview(Activity activity) {
        btnAddReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(FirebaseAuth.getInstance().getCurrentUser() == null) {
                    try {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);

                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }
                } else {
                    // Takes id and name from the book object rather than from the bookId and
                    // bookName fields; any failure building or starting the intent is logged and
                    // nothing opens.
                    Intent intent = null;
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("bookId", book.getId());
                        bundle.putString("bookName", book.getName());

                        intent = new Intent(activity, ReviewEditorActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }
        });
    }

    private void checkMoveToTop(Activity activity) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs 50 ms after the click on the main thread; SNAP_TO_START makes item 0 line
                // up with the top edge instead of merely coming into view.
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
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 50);
            }
        });
    }

    private void showResult(boolean isNotify) {
        // isNotify only governs the no-data text; the result layout is shown or hidden in every
        // case.
        if(CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);

            if(isNotify) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled pool before notifying keeps holders bound for earlier data
            // from being reused for the refreshed list.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);

            if(isNotify) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);

        RecyclerView.LayoutManager layoutManager = null;
        // A grid with a span count of 1, so it lays items out as a plain vertical list.
        layoutManager = new NoCrashGridLayoutManager(activity, 1);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerViewAdapter = new CommentAdapter(BookCommentActivity.this.activity, BookCommentActivity.this.dataList, book);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the main thread during onCreate, so handleMessage runs there; this lets the
        // background thread hide the progress bar and reset isLoadingMore from its finally block.
        Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        //Recycler View Scroll Threshold to fetch more items
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                //Check if last item reached
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                ++page;
                                INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                // Same query as the first load: public comments only, 10 per page,
                                // continuing after lastDocument.
                                Page<Comment> data = service.searchComment(bookId, null, PublicAccessEnum.public_mode, null, page, Const.PAGE_SIZE_10, lastDocument);

                                if(data.getRows().size() > 0) {
                                    lastDocument = data.getLast();
                                }

                                // List changes are posted to the UI thread because the adapter
                                // reads dataList while laying out.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //add list data
                                        addDataItem(data.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();

                                        // Passing false leaves the no-data text in whatever state
                                        // the first load set.
                                        showResult(false);
                                    }
                                });
                            } catch (Exception ex) {
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // Sent from finally so the spinner hides and isLoadingMore resets
                                // even when the query throws.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

                // Posted on every scroll-state change whatever the position; the handler below
                // uses it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            // Restores the position captured in onPause when one has been saved; otherwise the
            // list starts at the top.
            if(recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null when no network is active; fetchDataList treats null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo;
    }

    @Override public void onPause() {
        super.onPause();

        try {
            if (recyclerViewLayoutManager != null) {
                // Keeps the scroll position so initDataList can restore it.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Called on every resume, but fetchDataList does nothing while dataList holds items, so
        // returning from an editor reloads only after the list has been cleared.
        fetchDataList();
    }

    private void fetchDataList() {
        //call search api
        if(CollectionUtils.isEmpty(dataList)) {
            progressDialog = new SpotsDialog(activity, R.style.Custom);

            progressSearchResult.setVisibility(View.VISIBLE);

            new Thread() {
                @Override
                public void run() {
                    try {
                        //Check internet
                        if (getNetwork(activity) != null) {
                            INewsSearchService service = null;
                            // Resets the page counter so later load-more calls count up from 2
                            // again.
                            page = 1;
                            service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                            // One cache entry per book, e.g. bookId "b42" gives
                            // LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_b42; clearParentData removes
                            // the same key.
                            final String CACHE_KEY = "LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + bookId;
                            Page<Comment> data = BookCacheService.getInstance().loadCacheData(activity, CACHE_KEY, Const._1_HOUR, new TypeToken<List<Comment>>() {
                            });
                            // A null result is treated as a cache miss; on a hit, lastDocument is
                            // not updated here.
                            if (data == null) {
                                data = service.searchComment(bookId, null, PublicAccessEnum.public_mode, null, page, Const.PAGE_SIZE_10, lastDocument);
                                if (data.getRows().size() > 0) {
                                    lastDocument = data.getLast();
                                }
                                //save cache
                                BookCacheService.getInstance().saveCacheData(activity, CACHE_KEY, data.getRows());
                            }

                            //add list data and notify update UI
                            final List<Comment> rows = data.getRows();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Merging instead of replacing means comments already shown
                                    // are not duplicated when the load repeats.
                                    addDataItem(rows, false);
                                    recyclerViewAdapter.notifyDataSetChanged();

                                    showResult(true);

                                    progressSearchResult.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            // Offline path: the spinner dialog is dismissed and a localized
                            // no-internet dialog is shown on the UI thread.
                            progressDialog.dismiss();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppDialog.showDialog(activity, "title_error_no_internet");
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);

                        // On any failure the list is shown as it stands, which shows the no-data
                        // text when nothing was loaded.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showResult(true);
                            }
                        });
                    } finally {
                        // Runs on both the success and the offline path, so the offline branch
                        // dismisses the dialog twice; hideProgressBar posts to the UI thread
                        // because this is the worker thread.
                        progressDialog.dismiss();

                        hideProgressBar(progressSearchResult);
                    }
                }
            }.start();
        }
    }

    private void addDataItem(Comment data, boolean isItemTop) {
        if(dataList == null) {
            return;
        }

        // contains relies on Comment.equals and scans the whole list, so merging a page of 10 into
        // n items costs about 10n comparisons.
        if(dataList.contains(data)) {
            return;
        }

        // With isItemTop the item goes to index 0, e.g. [A, B] plus C gives [C, A, B]; adding A
        // again leaves the list unchanged.
        if(isItemTop == true) {
            dataList.add(0, data);
        } else {
            dataList.add(data);
        }
    }

    /**
     * The parameter shadows the field; this.addDataItem writes each element into the field list.
     * With isItemTop each element lands at the front, so [X, Y] added to [A] gives [Y, X, A].
     */
    private void addDataItem(List<Comment> dataList, boolean isItemTop) {
        for (Comment data : dataList) {
            this.addDataItem(data, isItemTop);
        }
    }

    private void hideProgressBar(ProgressBar progress) {
        // Posts to the UI thread so it can be called from the worker thread; exceptions are
        // swallowed.
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });

        } catch (Exception ex) {
        }
    }

    private void loadAds(Activity activity) {
        if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        // Unregistered users get a bottom banner for the book-related ad unit; registered users
        // have the outer container hidden, which uses a different view id from the banner's frame.
        if(SubscriptionPlanService.hasRegistered() == false) {
            FrameLayout bottomAdViewContainer = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bottomAdsInstance = new BannerAdsInstance(BookCommentActivity.this, bottomAdViewContainer, R.string.tamarind_book_related_bottom);
            bottomAdsInstance.setup();
        } else {
            LinearLayout bottomAdViewContainer = activity.findViewById(R.id.layoutAdViewContainerBottom);
            bottomAdViewContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means events reach this screen only
        // while it is visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenEditorCommentEvent event) {
        Comment comment = event.getComment();

        // Routes by comment type: a review opens the review editor with its reviewId, a quote
        // opens QuoteDialog, and every other type opens CommentDialog in edit mode.
        if(CommentType.review.equals(comment.getType())) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("reviewId", comment.getId());
                bundle.putString("bookId", book.getId());
                bundle.putString("bookName", book.getName());

                Intent intent = new Intent(activity, ReviewEditorActivity.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);

            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
        } else if(CommentType.quote.equals(comment.getType())) {
            QuoteDialog quoteEditDialog = new QuoteDialog(activity, book, event.getComment());
            quoteEditDialog.setCancelable(false);
            quoteEditDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "quoteEditDialog");
        } else {
            CommentDialog commentEditDialog = new CommentDialog(activity, book, event.getComment());
            commentEditDialog.setCancelable(false);
            commentEditDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "commentEditDialog");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            //Check if first item reached
            if(!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Empties the list, resets the cursor and drops the cached first page, so the next
     * fetchDataList queries the first page again.
     */
    public void clearParentData() {
        try {
            dataList.clear();
            lastDocument = null;
            // The key must match the one built in fetchDataList; exceptions here are ignored, so a
            // failed clear can leave the cached page in place.
            BookCacheService.getInstance().clearCacheData(activity, "LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + bookId);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reloads only when dataList is empty, for instance after clearParentData; otherwise
        // dismissing a dialog leaves the list unchanged.
        fetchDataList();
    }
}
