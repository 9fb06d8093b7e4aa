/*
 * Shows a book's comments, requested in public mode, in a single-column list, with buttons to add
 * a comment or review and to open the full comment page. Each resume runs fetchDataList, which
 * loads on a background thread only while dataList is empty: first from a cache entry keyed by the
 * book id, otherwise from the service. Scrolling to the bottom appends the next page using the
 * shared page counter and lastDocument cursor, and pull-to-refresh prepends page-one rows. Event
 * bus subscriptions, live between onStart and onStop, trigger a refresh or open an editor, and a
 * dismissed comment dialog clears the cache and reloads.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.comment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.Comment;
import com.nortazo.tamarind.model.CommentType;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.PublicAccessEnum;
import com.nortazo.tamarind.model.event.OnNewCommentEvent;
import com.nortazo.tamarind.model.event.OnOpenEditorCommentEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.activity.bookdetail.comment.listview.CommentAdapter;
import com.nortazo.tamarind.ui.activity.review.ReviewEditorActivity;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.ViewStateUtils;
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
import java.util.Optional;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the swipe layout's refresh listener and as a CommentDialogDismissListener; setFragment
 * hands this instance to CommentDialog, and onCommentDialogDissmiss is the hook that reloads the
 * list.
 */
public class CommentFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, CommentDialogDismissListener {

    private CommentViewModel viewModel;
    // layout
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private FloatingActionButton btnAddComment, btnAddReview, btnMaximize;
    private ProgressBar progressSearchResult, progressLoadMore;
    private SwipeRefreshLayout swipeLayout;

    //param
    private Book book;
    /**
     * The same list instance goes to CommentAdapter and later to setDataList, so adds and clears
     * here change what the adapter shows once it is notified.
     */
    private List<Comment> dataList = new ArrayList<Comment>();

    //search
    private int page = 1;
    /**
     * Cursor taken from the last non-empty page and passed to the next searchComment call; an
     * empty page leaves it unchanged, and clearAndRefetch resets it to null.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * True while a load-more fetch runs; read and written on the UI thread only.
     */
    private boolean loadingMore = false;
    private RecyclerView recyclerView;
    private CommentAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Layout manager state saved in onPause and reapplied in initDataList when the view is rebuilt
     * while this instance survives.
     */
    private Parcelable recyclerViewState;

    private View root;
    private AlertDialog progressDialog;
    private Activity activity;
    /**
     * Holds this fragment so the anonymous click listeners can hand it to CommentDialog.
     */
    private Fragment fragment;
    private Gson gson = new Gson();

    /**
     * Leaves book null; it is then filled only if onViewStateRestored finds a saved book.
     */
    public CommentFragment() {
    }

    public CommentFragment(Book book) {
        this.book = book;
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(CommentViewModel.class);
        root = inflater.inflate(R.layout.fragment_book_comment, container, false);

        // Called directly so a saved book is restored before init, because init builds the adapter
        // with book. activity must also be captured before init, since initDataList passes it to
        // the layout manager and adapter.
        onViewStateRestored(savedInstanceState);
        activity = this.getActivity();
        fragment = this;
        init(root);
        return root;
    }

    /**
     * Views are looked up before initDataList and the check methods use them; showResult(false)
     * then hides the empty result layout without touching the no-data text.
     */
    private void init(View root) {
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);
        btnAddComment = root.findViewById(R.id.btnAddComment);
        btnAddReview = root.findViewById(R.id.btnAddReview);
        btnMaximize = root.findViewById(R.id.btnMaximize);
        swipeLayout = root.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);
        initDataList(root);
        showResult(false);
        checkAddComment(root);
        checkAddReview(root);
        checkOpenBookCommentPage(root);
    }

    /**
     * An empty list hides the result layout; a non-empty one rebinds the adapter and shows it.
     * txtNoData changes only when showNoDataText is true, so with false an empty list just hides
     * the rows and the message keeps its current visibility. Only the initial fetch passes true.
     */
    private void showResult(boolean showNoDataText) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoDataText) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Drops pooled view holders so every row is bound in a newly created holder rather
            // than a reused one.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNoDataText) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(@NonNull View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // A grid with a span count of 1 lays the comments out as a single column.
        final RecyclerView.LayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(this.activity, 1);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerViewAdapter = new CommentAdapter(this.activity, dataList, book);
        recyclerView.setAdapter(recyclerViewAdapter);
        layoutManager = recyclerView.getLayoutManager();

        // Created here on the UI thread, so it handles messages on the main looper; it hides the
        // footer spinner and clears loadingMore after each load-more thread ends.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @SuppressWarnings("CatchMayIgnoreException")
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                // True at the bottom of the list. A scroll state change there starts another
                // fetch unless one is still running.
                if (!rv.canScrollVertically(1) && !loadingMore) {
                    // Set before the thread starts, so further scroll state changes during the
                    // fetch see true and start nothing.
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                INewsSearchService newsService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                // The increment runs on the worker thread and persists even if the
                                // call throws. Example: with page 1 after the initial load, this
                                // requests page 2 from the stored cursor.
                                final Page<Comment> result = newsService.searchComment(CommentFragment.this.book.getId(), null, PublicAccessEnum.public_mode, null, ++page, Const.PAGE_SIZE_10, lastDocument);
                                // An empty page keeps the old cursor, so the next bottom scroll
                                // queries from the same position.
                                if (result.getRows().size() > 0) {
                                    lastDocument = result.getLast();
                                }

                                // addDataItem skips rows already in the list, so a page
                                // overlapping loaded rows adds only the new ones.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        addDataItem(result.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Sent in finally so loadingMore is cleared on failure too. Both
                                // this message and the runOnUiThread runnable go to the main
                                // queue, the runnable first, so rows are added before the flag
                                // clears.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        // Runs after the adapter is set so the restored position applies to the populated layout
        // manager.
        try {
            if (this.recyclerViewState != null) {
                layoutManager.onRestoreInstanceState(this.recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkAddComment(View root) {
        // hide add comment when the copyright filter applies
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            btnAddComment.setVisibility(View.GONE);
        } else {
            btnAddComment.setVisibility(View.VISIBLE);
        }

        btnAddComment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                if (firebaseAuth.getCurrentUser() == null) {
                    try {
                        //show message
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

                        //redirect to login page
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        //show message
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }
                    return;
                }

                // Non-cancelable, shown through the child fragment manager, and given this
                // fragment through setFragment.
                CommentDialog dialog = new CommentDialog(activity, book);
                dialog.setFragment(fragment);
                dialog.setCancelable(false);
                dialog.show(getChildFragmentManager(), "commentDialog");
            }
        });
    }

    /**
     * Same visibility and sign-in rules as checkAddComment. A signed-in click opens
     * ReviewEditorActivity with the bookId and bookName extras and no reviewId.
     */
    private void checkAddReview(View root) {
        // hide add review when the copyright filter applies
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            btnAddReview.setVisibility(View.GONE);
        } else {
            btnAddReview.setVisibility(View.VISIBLE);
        }

        btnAddReview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                if (firebaseAuth.getCurrentUser() == null) {
                    try {
                        //show message
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

                        //redirect to login page
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        //show message
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }
                    return;
                }

                try {
                    //redirect to add review page
                    Bundle bundle = new Bundle();
                    bundle.putString("bookId", book.getId());
                    bundle.putString("bookName", book.getName());
                    Intent intent = new Intent(activity, ReviewEditorActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    private void checkOpenBookCommentPage(View root) {
        // hide maximize button when the copyright filter applies
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            btnMaximize.setVisibility(View.GONE);
        } else {
            btnMaximize.setVisibility(View.VISIBLE);
        }

        btnMaximize.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("bookId", book.getId());
                    bundle.putString("bookName", book.getName());
                    Intent intent = new Intent(activity, BookCommentActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Returns the active network info, or null when there is none; fetchDataList treats null as
     * offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo();
    }

    /**
     * Saves the layout manager state so a rebuilt view can return to the same scroll position.
     */
    public void onPause() {
        super.onPause();

        try {
            if (layoutManager != null) {
                this.recyclerViewState = layoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Runs on every resume, but fetchDataList returns at once unless dataList is empty, so in
     * practice it loads on the first resume and after clearAndRefetch.
     */
    public void onResume() {
        super.onResume();
        fetchDataList();
    }

    /**
     * Loads the first page on a worker thread and publishes it on the UI thread. Any exception is
     * logged, and finally hides the top spinner whichever branch ran.
     */
    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            @SuppressWarnings("CatchMayIgnoreException")
            public void run() {
                try {
                    if (getNetwork(getActivity()) != null) {
                        // Resetting page here means load-more always continues from page 2 after a
                        // full reload.
                        page = 1;
                        INewsSearchService newsService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        String lastDataKey = "LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + book.getId();
                        // The entry is keyed by the book id and read with Const._1_HOUR as its age
                        // limit. A null result sends the request to the service, and the fetched
                        // rows are then saved under the same key.
                        Page<Comment> result = BookCacheService.getInstance().loadCacheData(activity, lastDataKey, Const._1_HOUR, new TypeToken<List<Comment>>() {
                        });

                        if (result == null) {
                            // lastDocument is null on the first load and after clearAndRefetch.
                            result = newsService.searchComment(book.getId(), null, PublicAccessEnum.public_mode, null, page, Const.PAGE_SIZE_10, lastDocument);
                            if (result.getRows().size() > 0) {
                                lastDocument = result.getLast();
                            }
                            BookCacheService.getInstance().saveCacheData(activity, lastDataKey, result.getRows());
                        }
                        // Copied into a final local so the UI runnable can capture it.
                        final List<Comment> rows = result.getRows();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // true here lets an empty first load show the no-data text.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        progressDialog.dismiss();

                        // no connection
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    progressDialog.dismiss();
                    // hideProgressBar posts to the UI thread, since this runs on the worker.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Fetches page 1 with no cursor on a worker thread and hands the rows to a handler created on
     * the calling thread. what is 0 when rows came back, and 1 when none came back or the call
     * threw; only 0 changes the list. page and lastDocument are left alone.
     */
    @SuppressWarnings("CatchMayIgnoreException")
    @Override
    public void onRefresh() {
        Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Comment> result = (List<Comment>) msg.obj;
                        // add item from last position to first position
                        for (int i = result.size() - 1; i >= 0; i--) {
                            addDataItem(result.get(i), true);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult(false);
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // In finally so the refresh indicator stops on every message, including errors
                    // and empty results.
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService newsService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    Page<Comment> result = newsService.searchComment(CommentFragment.this.book.getId(), null, PublicAccessEnum.public_mode, null, 1, Const.PAGE_SIZE_10, null);

                    Message msg = new Message();
                    msg.what = result.getRows().size() > 0 ? 0 : 1;
                    msg.obj = result.getRows();
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Duplicates are detected by List.contains, which relies on Comment's equals; top inserts at
     * index 0, otherwise the item is appended.
     */
    private void addDataItem(Comment item, boolean top) {
        if (dataList == null) {
            return;
        }

        if (dataList.contains(item)) {
            return;
        }

        if (top) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    /**
     * Calls the single-item overload for each row in order, so with top false the rows keep their
     * fetched order.
     */
    private void addDataItem(List<Comment> result, boolean top) {
        for (Comment item : result) {
            addDataItem(item, top);
        }
    }

    /**
     * Any exception from posting, such as one caused by a null activity, is ignored.
     */
    @SuppressWarnings("CatchMayIgnoreException")
    private void hideProgressBar(final ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Delivered on the main thread, so the Handler that onRefresh creates is bound to the main
     * looper.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewCommentEvent event) {
        this.onRefresh();
    }
    
    /**
     * Chooses an editor by comment type: a review opens ReviewEditorActivity with reviewId, bookId
     * and bookName; a quote opens QuoteDialog; any other type opens CommentDialog with the
     * comment. Only the CommentDialog is given this fragment through setFragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenEditorCommentEvent event) {
        Comment comment = event.getComment();
        if (CommentType.review.equals(comment.getType())) {
            try {
                //redirect to review editor page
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
            return;
        }
        
        if (CommentType.quote.equals(comment.getType())) {
            QuoteDialog dialog = new QuoteDialog(activity, book, event.getComment());
            dialog.setCancelable(false);
            dialog.show(getChildFragmentManager(), "quoteEditDialog");
            return;
        }
        
        CommentDialog dialog = new CommentDialog(activity, book, event.getComment());
        dialog.setFragment(fragment);
        dialog.setCancelable(false);
        dialog.show(getChildFragmentManager(), "commentEditDialog");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so events posted while this fragment is stopped do not
        // reach it.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores book so onViewStateRestored can recover it when the fragment is recreated through
        // the no-argument constructor.
        ViewStateUtils.saveBook(outState, book);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // When no book was saved, the book already held, for example from the constructor, is
        // kept.
        Optional<Book> bookOpt = ViewStateUtils.restoreBook(savedInstanceState);
        if (bookOpt.isPresent()) {
            book = bookOpt.get();
        }
    }

    @Override
    public void onCommentDialogDissmiss() {
        clearAndRefetch();
    }

    /**
     * Clears the cache entry so fetchDataList must query the service, and empties dataList so
     * fetchDataList's empty check lets it run. fetchDataList then sets page back to 1 before
     * querying.
     */
    private void clearAndRefetch() {
        try {
            page = 0;
            lastDocument = null;
            BookCacheService.getInstance().clearCacheData(activity, "LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + book.getId());
            dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            showResult(false);
            fetchDataList();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
