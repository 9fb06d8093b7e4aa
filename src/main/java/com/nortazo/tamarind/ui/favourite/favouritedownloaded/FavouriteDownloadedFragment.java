/*
 * Shows downloaded books from the local DownloadedBookRepository in a one-column list, loading
 * pages on worker threads and merging them into a static list that outlives each fragment
 * instance. onResume loads page 0 only when that list is empty. Scrolling to the bottom appends
 * the next page, and pull-to-refresh reloads page 0 and puts new books at the head. Results return
 * to the main thread through runOnUiThread or main-thread Handlers. The scroll position is saved
 * in onPause and restored when the view is rebuilt, and delete events from the event bus are
 * received only between onStart and onStop.
 */
package com.nortazo.tamarind.ui.favourite.favouritedownloaded;

import android.app.Activity;
import android.app.AlertDialog;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RealmDownloadedBook;
import com.nortazo.tamarind.model.event.OnDeleteBookDownloadEvent;
import com.nortazo.tamarind.repository.DownloadedBookRepository;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.favourite.favouritedownloaded.listview.BookDownloadAdapter;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnRefreshListener so the swipe layout calls onRefresh when the user pulls down.
 */
public class FavouriteDownloadedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    private BookDownloadAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * These fields are static, so the scroll state and loaded list outlive one fragment
     * instance and are shared by every instance in the process.
     */
    private static Parcelable recyclerViewState;

    private static DocumentSnapshot lastDocument;
    /**
     * fetchDataList skips loading whenever this holds any book, so returning to the screen reuses
     * the books already loaded instead of querying again.
     */
    private static List<Book> dataList = new ArrayList<>();

    private Activity activity;
    private View root;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private TextView txtNoData;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private AlertDialog progressDialog;
    private ProgressBar progressLoadMore;
    /**
     * Index of the last page requested: fetchDataList resets it to 0, and the scroll loader
     * pre-increments it, so the first scroll load asks for page 1, the next for page 2.
     */
    private int page = 0;

    /**
     * Written from worker threads and read by the scroll listener on the main thread, hence
     * volatile; while true, scrolling to the bottom starts no further load.
     */
    private volatile boolean isLoading = false;

    private Gson gson = new Gson();

    private FavouriteDownloadedViewModel viewModel;

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        viewModel = ViewModelProviders.of(this).get(FavouriteDownloadedViewModel.class);

        root = inflater.inflate(R.layout.fragment_favourite_download, container, false);

        activity = getActivity();
        // activity must be set before init, because the adapter and layout manager are built with
        // it.
        init(root);

        return root;
    }

    private void init(View parent){
        layoutSearchResult = parent.findViewById(R.id.layoutSearchResult);
        progressSearchResult = parent.findViewById(R.id.progressSearchResult);
        txtNoData = parent.findViewById(R.id.txtNoData);
        progressLoadMore = parent.findViewById(R.id.progressLoadMore);

        swipeLayout = parent.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);
        initDataList(parent);
        // With books already cached in the static list, this shows them at once; with an empty
        // list it hides the results and leaves the no-data text untouched.
        showResult(false);
    }

    /**
     * isNoData decides whether the no-data text is touched at all: true shows it on an empty list
     * and hides it otherwise, false leaves its visibility as it was.
     */
    private void showResult(boolean isNoData) {
        if(CollectionUtils.isEmpty(dataList)){
            layoutSearchResult.setVisibility(View.GONE);
            if(isNoData){
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            //invalidate recyclerview
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if(isNoData){
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View parent) {
        recyclerView = parent.findViewById(R.id.recyclerView);

        NoCrashGridLayoutManager gridLayoutManager = new NoCrashGridLayoutManager(activity, 1);

        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.setHasFixedSize(true);

        // The adapter starts with the same static list object that showResult later passes again
        // through setDataList.
        recyclerViewAdapter = new BookDownloadAdapter(this.activity, this.dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the main thread during onCreateView, so handleMessage runs there and a worker
        // thread can hide the load-more bar by sending any message.
        final Handler loadMoreHandler = new Handler(){
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //xem thử đã scroll tới cuối recyclerview chưa
                if (!recyclerView.canScrollVertically(1) && !isLoading) {

                    // Each scroll-state change reported while the list cannot scroll further down
                    // starts one background load of the next page unless a load is already running.
                    isLoading = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread(){
                        public void run(){
                            try {
                                DownloadedBookRepository repository = new DownloadedBookRepository(activity.getApplicationContext());

                                // page is incremented before the query, so after the initial page
                                // 0 this asks for page 1.
                                Page<RealmDownloadedBook> rs = repository.getAll(++page, getPageSize());
                                final List<Book> newBooks = convertRealmBookToBook(rs.getRows());

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Appends to the tail; books already present are skipped.
                                        addDataItem(newBooks, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            }catch (Exception e){
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Runs whether or not the query succeeded, so the flag clears and
                                // the load-more bar hides even after an exception.
                                isLoading = false;
                                loadMoreHandler.sendEmptyMessage(0);
                            }

                        }
                    }.start();
                }
            }
        });

        try {
            // Applies the scroll state saved by a previous instance's onPause to the new layout
            // manager.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e){
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
    @Override
    public void onPause() {
        super.onPause();

        try {
            if (recyclerViewLayoutManager != null) {
                // Stored in the static field so a view created later can restore this scroll
                // position.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        }catch (Exception e){
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume; fetchDataList returns at once when books are already cached.
        fetchDataList();
    }

    private void fetchDataList() {
        if(!CollectionUtils.isEmpty(dataList)){
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);

        progressSearchResult.setVisibility(View.VISIBLE);
        isLoading = true;

        new Thread(){
            public void run(){
                try {
                    // Reset on the worker thread, then page 0 is queried, so later scroll loads
                    // continue from page 1.
                    page = 0;
                    DownloadedBookRepository repository = new DownloadedBookRepository(activity.getApplicationContext());

                    Page<RealmDownloadedBook> rs = repository.getAll(page, getPageSize());
                    final List<Book> newBooks = convertRealmBookToBook(rs.getRows());

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(newBooks, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // true here so the no-data text appears when the repository returned
                            // nothing.
                            showResult(true);

                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                }catch (Exception e){
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    progressDialog.dismiss();
                    isLoading = false;
                    // finally runs on the worker thread, so the bar is hidden through
                    // runOnUiThread; this also covers the failure path, where no UI runnable was
                    // posted.
                    hideProgressBar(progressSearchResult);
                }

            }
        }.start();

    }

    @Override
    public void onRefresh() {
        // Message protocol: what 0 means books were found and obj holds them; what 1 means the
        // result was empty or the query failed.
        final Handler fetchNewsDone = new Handler(){
            public void handleMessage(Message msg) {
                try{
                    boolean hasError = msg.what > 0;
                    if(!hasError){
                        List<Book> books = (List<Book>) msg.obj;

                        // Iterating backwards while inserting each at the head keeps the
                        // repository order: [A,B,C] onto [X] gives [C,X], then [B,C,X], then
                        // [A,B,C,X].
                        for (int i = books.size() -1; i >= 0; i--){
                            addDataItem(books.get(i), true);
                        }

                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult(false);

                        // The return still runs finally, so the refresh spinner stops on success,
                        // on an empty result and on error.
                        return;
                    }
                } catch (Exception e){
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadedBookRepository repository = new DownloadedBookRepository(activity.getApplicationContext());

                    // Always queries page 0 without touching the page field, so the scroll
                    // loader's counter is unaffected.
                    Page<RealmDownloadedBook> rs = repository.getAll(0, getPageSize());
                    List<Book> newBooks = convertRealmBookToBook(rs.getRows());

                    Message msg = new Message();
                    // An empty result is sent as 1, the same as an error, so nothing is merged.
                    msg.what = newBooks.size() > 0 ? 0 : 1;
                    msg.obj = newBooks;

                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e){
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);
                }

            }
        }).start();

    }

    /**
     * Orders books by their statistic's favourite count, lowest first, using the count's
     * compareTo.
     */
    private Comparator favouriteComparator = new Comparator<Book>() {
        @Override
        public int compare(Book book, Book t1) {
            int c = book.getStatistic().getFavoriteCount().compareTo(t1.getStatistic().getFavoriteCount());

            return c;
        }
    };

    /**
     * With isFirst false the books keep their order at the tail; with isFirst true each goes to
     * the head, which reverses them.
     */
    private void addDataItem(List<Book> list, boolean isFirst) {
        for (Book book: list){
            addDataItem(book, isFirst);
        }
    }

    /**
     * Skips a book already in the list as judged by Book.equals. isFirst puts it at the head,
     * otherwise at the tail. A null list makes this a no-op.
     */
    private void addDataItem(Book book, boolean isFirst) {
        if(dataList == null){
            return;
        }

        // contains is a linear scan, so adding n books to a list of m costs about n times m
        // comparisons.
        if(dataList.contains(book)){
            return;
        }

        if(isFirst){
            dataList.add(0, book);
        } else {
            dataList.add( book);
        }
    }

    /**
     * Posts the hide to the main thread so it can be called from worker threads; an exception from
     * runOnUiThread is swallowed.
     */
    private void hideProgressBar(final ProgressBar progressBar) {
        try
        {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Deserializes each record's stored JSON into a Book and sets its local size from the record;
     * null or empty input gives a new empty list, and a parse error propagates so the caller's
     * catch drops the whole page.
     */
    private List<Book> convertRealmBookToBook(List<RealmDownloadedBook> downloadedBooks) throws Exception {
        if(CollectionUtils.isEmpty(downloadedBooks)){
            return new ArrayList<>();
        }

        List<Book> books = new ArrayList<>();
        for (RealmDownloadedBook realmBook: downloadedBooks){
            // The anonymous TypeToken subclass carries the Book type to the JSON parser.
            Book book = JsonUtils.jsonToObject(realmBook.getBookData(), new TypeToken<Book>() {});

            book.setLocalSize(realmBook.getTotalSize());

            books.add(book);
        }

        return books;
    }

    /**
     * Every path returns Const.PAGE_SIZE_10, so the isTablet lookup does not change the page size.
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
     * Runs on the main thread and re-renders from whatever dataList now holds; passing true shows
     * the no-data text if the list has become empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookDownloadEvent event) {
        try {
            showResult(true);
        }catch (Exception e){
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so delete events reach this fragment only while it
        // is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }
}
