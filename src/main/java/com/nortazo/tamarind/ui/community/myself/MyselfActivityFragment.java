/*
 * Shows the signed-in user's own comments in a paged list that is fetched from the Firebase search
 * service. The list, cursor, adapter and scroll state are static, so they are shared by every
 * instance and outlive the view. onResume loads the first page only when the list is empty, using
 * a one-day cache before the search service. Scrolling to the bottom fetches the next page from
 * the stored page counter and last-document cursor, and pull-to-refresh fetches page zero and puts
 * new rows on top. Event-bus handlers, registered from onStart to onStop, reset state on logout,
 * toggle the move-to-top button, open editors and show the filter dialog. Background threads do
 * the fetching and hand their results back to the UI thread through runOnUiThread or Handlers
 * created there.
 */
package com.nortazo.tamarind.ui.community.myself;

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
import androidx.fragment.app.FragmentActivity;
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
import com.nortazo.tamarind.model.SearchSortType;
import com.nortazo.tamarind.model.User;
import com.nortazo.tamarind.model.event.OnLogoutSuccessEvent;
import com.nortazo.tamarind.model.event.OnOpenEditorCommentEvent;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.model.event.OnShowCommentTypeFilterEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.CommentCacheKey;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.activity.bookdetail.comment.QuoteDialog;
import com.nortazo.tamarind.ui.activity.review.ReviewEditorActivity;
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

public class MyselfActivityFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, DialogInterface.OnDismissListener, CommentFilterDismissListener {

    private MyselfActivityViewModel viewModel;
    /**
     * Rows shown by every instance; it survives view and fragment recreation, and a non-empty list
     * makes fetchDataList skip loading. Rows are added only through addDataItem, which drops any
     * comment the list already contains.
     */
    public static List<Comment> dataList = new ArrayList<>();
    /**
     * Reassigned in initDataList each time a view is created, so it refers to the newest view.
     */
    public static RecyclerView recyclerView;
    /**
     * Search cursor passed to the next page query. It is taken from page.getLast() only when a
     * fetch returns rows, and reset to null on logout and when a filter is applied.
     */
    public static DocumentSnapshot lastDocument;
    private ProgressBar progressSearchResult;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private AlertDialog progressDialog;
    /**
     * Rebuilt in initDataList for each view, always over the same static dataList.
     */
    private static CommentAdapter recyclerViewAdapter;
    private static RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Index of the last page requested. fetchDataList sets it to 0, and load-more pre-increments
     * it, so the first scroll to the bottom asks for page 1.
     */
    private int page = 0;
    /**
     * Keeps load-more threads from overlapping; set before a thread starts and cleared only by
     * loadMoreHandler after that thread ends.
     */
    private boolean loadingMore = false;
    private SwipeRefreshLayout swipeLayout;
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnAddComment;
    /**
     * Saved in onPause and restored in initDataList, so the scroll position survives view
     * recreation.
     */
    private static Parcelable recyclerViewState;
    private ProgressBar progressLoadMore;
    private Gson gson = new Gson();
    private Activity activity;
    private Fragment fragment;
    private View root;
    /**
     * Compared with OnShowCommentTypeFilterEvent.getTabPosition() so only the matching tab opens
     * the filter dialog; it stays 0 when the no-argument constructor is used.
     */
    private int tabPosition;

    /**
     * The framework re-creates fragments through a public no-argument constructor; tabPosition
     * then keeps its default of 0.
     */
    public MyselfActivityFragment(){}

    public MyselfActivityFragment(int tabPosition){
        this.tabPosition = tabPosition;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(MyselfActivityViewModel.class);
        root = inflater.inflate(R.layout.fragment_community, container, false);
        // Captured once here and used by the background threads for runOnUiThread, the cache
        // service and starting activities.
        activity = getActivity();
        fragment = this;
        // Must follow the assignment of activity, because initDataList builds the layout manager
        // and adapter from it.
        init(root);
        return root;
    }

    private void init(View view){
        btnMoveToTop = view.findViewById(R.id.btnMoveToTop);
        layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
        progressSearchResult = view.findViewById(R.id.progressSearchResult);
        txtNoData = view.findViewById(R.id.txtNoData);
        progressLoadMore = view.findViewById(R.id.progressLoadMore);
        btnAddComment = view.findViewById(R.id.btnAddComment);
        swipeLayout = view.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);
        initDataList(view);
        // Rows left in the static list from an earlier view appear at once; with an empty list the
        // result layout stays hidden and the no-data text is left alone.
        showResult(false);
        checkMoveToTopBtn();
        checkAddComment(view);
    }

    /**
     * With showNoData false, txtNoData is never touched, so only the first-page load, which passes
     * true, shows or hides it. Example: an empty first page hides the results and shows the text.
     */
    private void showResult(boolean showNoData){
        if (CollectionUtils.isEmpty(MyselfActivityFragment.dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(MyselfActivityFragment.dataList);
            // Clearing the pool makes the RecyclerView build fresh row views instead of reusing
            // old ones after the data is replaced.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View view){
        recyclerView = view.findViewById(R.id.recyclerView);
        // Span count 1 gives a single column.
        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerViewAdapter = new CommentAdapter(activity, MyselfActivityFragment.dataList, true);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the UI thread, so handleMessage runs there; it hides the load-more spinner
        // and allows the next load-more.
        final Handler loadMoreHandler = new Handler() {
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
                // Reached the bottom: load the next page, unless one is already loading
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                Page<Comment> page = null;
                                User user = UserService.getInstance().getCurrentUser();
                                // A signed-out user gets an empty page, so nothing is appended.
                                if (user == null) {
                                    page = new Page<>(0, Const.PAGE_SIZE_10);
                                    page.setRows(new ArrayList<>());
                                } else {
                                    String searchType = CommentFilterDialog.searchType.getTypeAsString();
                                    boolean searchBySortTime = SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType;
                                    page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                            .searchComment(null, user.getId(),
                                                    null, searchType, searchBySortTime, ++MyselfActivityFragment.this.page,
                                                    getPageSize(), MyselfActivityFragment.lastDocument);
                                    // The cursor moves only when rows come back, so an empty page
                                    // keeps the previous cursor.
                                    if (page.getRows().size() > 0) {
                                        lastDocument = page.getLast();
                                    }
                                }
                                final List<Comment> rows = page.getRows();
                                // Adapter and views are only changed on the UI thread; addDataItem
                                // appends each row at the end and skips rows already listed.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(rows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // The finally block clears loadingMore and hides the spinner on
                                // every path, so load-more works again after an exception.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // Posted on every scroll state change, not only at the bottom; this fragment's own
                // OnScrollAtEndEvent subscriber uses it to toggle the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        // Applies the static scroll state saved in onPause by an earlier view; a failure is only
        // logged.
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkMoveToTopBtn(){
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The list jumps to the top at once, and the button is hidden 2000 ms later on
                    // the main looper.
                    recyclerView.scrollToPosition(0);
                    Looper looper = Looper.getMainLooper();
                    new Handler(looper).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnMoveToTop.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }, 2000);
                }catch (Exception e){
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    private void checkAddComment(View view){
        btnAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding a comment needs a signed-in Firebase user; otherwise a toast is shown and
                // LoginActivity is started with an empty bundle.
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user == null){
                    try {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require",
                                CuteToast.INFO));
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity,
                                LoginActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error",
                                CuteToast.ERROR));
                    }
                    return;
                }

                // The dialog receives this fragment and is shown on the child fragment manager,
                // and the cancelable(false) setting keeps it from closing when tapped outside or
                // on back.
                CommentDialog commentDialog = new CommentDialog(activity, fragment);
                commentDialog.setCancelable(false);
                commentDialog.show(getChildFragmentManager(), "commentDialog");
            }
        });
    }

    /**
     * Returns null when there is no active network, and fetchDataList treats null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            if (recyclerViewLayoutManager != null) {
                // Stored in the static field so a later initDataList can restore the position.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        }catch (Exception e){
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing when the static list already holds rows, so returning to the screen keeps
        // the loaded pages.
        fetchDataList();
    }

    /**
     * Loads the first page only when the list is empty, that is on first display, after logout and
     * after a filter is applied.
     */
    private void fetchDataList(){
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity,
                R.style.Custom);

        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    NetworkInfo networkInfo = getNetwork(getActivity());
                    if (networkInfo != null) {
                        // The first page is always page 0, and load-more continues from here.
                        MyselfActivityFragment.this.page = 0;
                        Page<Comment> page = null;

                        User user = UserService.getInstance().getCurrentUser();
                        if (user == null) {
                            page = new Page<>(0, Const.PAGE_SIZE_10);
                            page.setRows(new ArrayList<>());
                        } else {
                            String searchType = CommentFilterDialog.searchType.getTypeAsString();
                            boolean sortBySubmitTime = SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType;
                            // The key combines the user, type filter, sort flag and cursor, so
                            // each filter and cursor combination has its own cache entry.
                            String cacheKey = CommentCacheKey.getInstance().buildSearchCommentPrivateKey(null,
                                    user.getId(), null, searchType, sortBySubmitTime, MyselfActivityFragment.lastDocument);
                            // Cached rows younger than Const.ONE_DAY are used as the page; a cache
                            // hit leaves lastDocument unchanged.
                            page = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const.ONE_DAY, new TypeToken<List<Comment>>(){});
                            if (page == null){
                                page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchComment(null, user.getId(),
                                                null, searchType, sortBySubmitTime, MyselfActivityFragment.this.page, getPageSize(), MyselfActivityFragment.lastDocument);
                                if (page.getRows().size() > 0){
                                    MyselfActivityFragment.lastDocument = page.getLast();
                                }
                                // Only the rows are cached, under the same key that was just
                                // looked up.
                                BookCacheService.getInstance().saveCacheData(activity, cacheKey, page.getRows());
                            }
                        }

                        final List<Comment> rows = page.getRows();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // Passing true lets an empty first page show the no-data text.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Offline: the no-internet dialog is shown through runOnUiThread because
                        // this code runs on the worker thread.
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
                    // Runs on every path, including the offline and exception paths, so the
                    // first-page spinner never stays visible.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        // Created on the UI thread so the list can be changed in handleMessage; what 0 carries
        // fetched rows and what 1 means nothing to add.
        final Handler fetchNewsDone = new Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                try {
                    // what == 0 means new rows were fetched
                    if (msg.what == 0) {
                        List<Comment> list = (List<Comment>) msg.obj;
                        // Walking backwards and inserting at index 0 keeps the fetched order: rows
                        // A, B, C are inserted as C, then B, then A, so they end up on top as A,
                        // B, C. Rows already listed are skipped.
                        for (int i = list.size() - 1; i >= 0; i--){
                            addDataItem(list.get(i), true);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult(false);
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // The refresh spinner stops for both message kinds and after an exception.
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        Thread fetchNewsThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Page<Comment> page = null;
                    User user = UserService.getInstance().getCurrentUser();
                    if (user == null){
                        page = new Page<>(0, Const.PAGE_SIZE_10);
                        page.setRows(new ArrayList<>());
                    }else {
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        String searchType = CommentFilterDialog.searchType.getTypeAsString();
                        boolean sortBySubmitTime = SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType;
                        // Page 0 with a null cursor always fetches the newest rows and leaves page
                        // and lastDocument as load-more left them.
                        page = newsSearchService.searchComment(null, user.getId(), null, searchType, sortBySubmitTime, 0, getPageSize(), null);
                    }

                    Message message = new Message();
                    // An empty page and an exception both send what 1, which only stops the
                    // refresh spinner.
                    message.what = page.getRows().size() > 0 ? 0 : 1;
                    message.obj = page.getRows();
                    fetchNewsDone.sendMessage(message);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        });

        fetchNewsThread.start();
    }

    /**
     * Duplicates are found with List.contains, so they depend on Comment.equals; a null list makes
     * this a no-op.
     */
    private void addDataItem(Comment comment, boolean addToTop){
        if (MyselfActivityFragment.dataList == null){
            return;
        }
        if (MyselfActivityFragment.dataList.contains(comment)){
            return;
        }
        if (addToTop) {
            MyselfActivityFragment.dataList.add(0, comment);
        }else{
            MyselfActivityFragment.dataList.add(comment);
        }
    }

    private void addDataItem(List<Comment> newDataList, boolean addToTop){
        for (Comment comment : newDataList){
            addDataItem(comment, addToTop);
        }
    }

    private void hideProgressBar(ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }catch (Exception e) {
        }
    }

    /**
     * Every path returns Const.PAGE_SIZE_10; the isTablet value is read, but the result does not
     * depend on it.
     */
    private int getPageSize(){
        try {
            getResources().getBoolean(R.bool.isTablet);
            return Const.PAGE_SIZE_10;
        } catch (Exception e) {
        }
        return Const.PAGE_SIZE_10;
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, so the adapter can be notified
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // The list, the cursor and the page are reset, so the next account starts afresh.
        page = 0;
        lastDocument = null;
        MyselfActivityFragment.dataList.clear();
        recyclerViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; those posted while the fragment is
        // stopped are not delivered to it.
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
            // canScrollVertically(-1) is false at the top of the list, where the move-to-top
            // button is hidden.
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            }else{
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenEditorCommentEvent event) {
        Comment comment = event.getComment();
        // Picks the editor by comment type: reviews open ReviewEditorActivity with the review and
        // book ids, and quotes open QuoteDialog with a Book that holds only the id. Any other type
        // opens CommentDialog in edit mode. The dialogs are shown on the activity's fragment
        // manager, which assumes the host is a FragmentActivity.
        if (CommentType.review.equals(comment.getType())) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("reviewId", comment.getId());
                bundle.putString("bookId", comment.getBookId());
                Intent intent = new Intent(activity, ReviewEditorActivity.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
        }else if (CommentType.quote.equals(comment.getType())){
            Book book = new Book();
            book.setId(comment.getBookId());
            QuoteDialog quoteEditor = new QuoteDialog(activity, book, event.getComment());
            quoteEditor.setCancelable(false);
            quoteEditor.show(((FragmentActivity)activity).getSupportFragmentManager(), "quoteEditDialog");
        }else{
            CommentDialog commentDialog = new CommentDialog(activity, fragment, event.getComment());
            commentDialog.setCancelable(false);
            commentDialog.show(((FragmentActivity)activity).getSupportFragmentManager(), "commentEditDialog");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowCommentTypeFilterEvent event) {
        try {
            // Each tab's fragment subscribes, so events meant for another tab are ignored.
            if (event.getTabPosition() != tabPosition){
                return;
            }
            CommentFilterDialog commentFilterDialog = new CommentFilterDialog(getActivity(), fragment);
            commentFilterDialog.show(getChildFragmentManager(), "commentFilterDialog");
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reloads only when the list is empty, because fetchDataList returns early otherwise.
        fetchDataList();
    }

    @Override
    public void onFilterApply() {
        clearAndRefetch();
    }

    /**
     * Clearing the list must come before fetchDataList, which returns early when rows remain.
     * Resetting page and lastDocument makes the search start again from the first page.
     */
    private void clearAndRefetch(){
        try {
            page = 0;
            MyselfActivityFragment.lastDocument = null;
            MyselfActivityFragment.dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            showResult(false);
            fetchDataList();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
