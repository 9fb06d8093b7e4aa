/*
 * Shows the user's reading history as a wrapping grid of books. The first page comes from a cached
 * list under LAST_DATA_READING_BOOK or from ReadingBookRepository, and later pages load when the
 * list is scrolled to its end. Worker threads read reading entries, turn their ids into Book
 * objects through the Firebase news service in stored order, and pass them to the UI thread. There
 * they are appended to the shared dataList without duplicates and shown through showResult. A
 * confirm dialog drives ConfirmDeletedItem to wipe the stored history, and EventBus events,
 * received only between onStart and onStop, toggle the move-to-top button and refresh after
 * deletions.
 */
package com.nortazo.tamarind.ui.home.continuousreading;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RealmReadingBook;
import com.nortazo.tamarind.model.event.OnDeleteReadBookDataEvent;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.repository.ReadingBookRepository;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.home.all.AllFragment;
import com.nortazo.tamarind.ui.home.continuousreading.listview.full.ContinuousReadingFullAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * dataList and the views are changed only inside runOnUiThread blocks or main-looper handlers,
 * while page is advanced on worker threads.
 */
public class BookReadingHistoryActivity extends NoInternetBarActivity {

    /**
     * Message codes the dialog buttons send to the Handler passed to newAskOption;
     * ConfirmDeletedItem acts only on CONFIRM, so CANCEL just closes the dialog.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    private Activity activity;

    // Pagination of the reading history
    private int page = 1;
    /**
     * Set on the UI thread when a load-more starts and cleared by loadMoreHandler after the worker
     * ends, so further scroll-state changes cannot start overlapping page fetches. page starts at
     * 1, but fetchDataList sets it to 0 before its first query, so the first load-more asks for
     * page 1; without that reset the first load-more asks for page 2.
     */
    private boolean loadingMore = false;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private RecyclerView recyclerView;
    private ContinuousReadingFullAdapter recyclerViewAdapter;
    /**
     * The adapter gets this same list. Rows are added on the UI thread, each add followed by a
     * notify.
     */
    private List<Book> dataList = new ArrayList<>();

    // Save our own scroll view position
    private Parcelable recyclerViewState;
    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();

    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnClose;
    private BookRelatedViewModel viewModel;
    private DocumentSnapshot lastDocument = null;
    private View root;
    private LinearLayout layoutClearHistory;

    private AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_book_reading_history);
        activity = this;
        // init looks views up by id, so it must run after setContentView.
        init(activity);
    }

    /**
     * Views are found first because initDataList, showResult and the listeners read them.
     * showResult(false) with the still-empty list hides the result and clear-history layouts
     * without showing the no-data text, so nothing appears until fetchDataList fills the list.
     */
    private void init(Activity activity) {
        loadAds(activity);
        this.layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        this.txtNoData = activity.findViewById(R.id.txtNoData);
        this.progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        this.progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        this.btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        this.btnClose = activity.findViewById(R.id.btnClose);
        this.layoutClearHistory = activity.findViewById(R.id.layoutClearHistory);

        this.btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        initDataList(activity);
        showResult(false);
        checkClearHistory();
        checkMoveToTop(activity);
        doOnChangeHomeCover();
    }

    private void checkClearHistory() {
        try {
            // Each click builds a new dialog with its own ConfirmDeletedItem handler instead of
            // reusing one.
            layoutClearHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    // The handler is created here on the UI thread, so a default Handler binds to
                    // the main looper and handleMessage runs there.
                    newAskOption(new ConfirmDeletedItem())
                            .show();

                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The three labels are resolved through LangUtils bound to MainActivity.mainActivityInstance,
     * not to this activity. Each button queues its code on the given handler and then dismisses,
     * so the handler reacts after onClick returns, not inside it.
     */
    private AlertDialog newAskOption(Handler handler) {
        String titleAskForDeleteHistory = new LangUtils(MainActivity.mainActivityInstance).
                getStringResourceByName("title_ask_for_delete_history");
        String titleAskForDeleteYes = new LangUtils(MainActivity.mainActivityInstance).
                getStringResourceByName("title_ask_for_delete_yes");
        String titleAskForDeleteNo = new LangUtils(MainActivity.mainActivityInstance).
                getStringResourceByName("title_ask_for_delete_no");

        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setMessage(titleAskForDeleteHistory)
                .setPositiveButton(titleAskForDeleteYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        handler.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(titleAskForDeleteNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        handler.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                })
                .create();

        return alertDialog;
    }

    private void checkMoveToTop(Activity activity) {
        this.btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scroll runs 50 ms after the click, on the main looper of the Handler created
                // in this click listener.
                new Handler().postDelayed(() -> {
                    try {
                        // SNAP_TO_START aligns item 0 with the top edge instead of stopping once
                        // it is merely visible.
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activity) {
                            @Override protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };

                        smoothScroller.setTargetPosition(0);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception exception) {
                        Log.w("TAMARIND", "Unexpected error: " + exception.getMessage(), exception);
                    }
                }, 50);
            }
        });
    }

    /**
     * isNeedDisableNoData decides whether the no-data text is touched at all. With an empty list
     * and true, the text is shown; with false, only the result and clear-history layouts are
     * hidden. The initial call and load-more pass false; fetchDataList, deletion and the delete
     * event pass true.
     */
    private void showResult(boolean isNeedDisableNoData) {
        if (CollectionUtils.isEmpty(this.dataList)) {
            this.layoutSearchResult.setVisibility(View.GONE);
            this.layoutClearHistory.setVisibility(View.GONE);

            if (isNeedDisableNoData) {
                // Default no data
                this.txtNoData.setVisibility(View.VISIBLE);
            }
        }
        else {
            // The adapter gets the same list instance it was built with, so this mainly resets its
            // reference before the full refresh.
            recyclerViewAdapter.setDataList(this.dataList);

            // Clean old cache
            recyclerView.getRecycledViewPool().clear();

            recyclerViewAdapter.notifyDataSetChanged();
            this.layoutSearchResult.setVisibility(View.VISIBLE);
            this.layoutClearHistory.setVisibility(View.VISIBLE);

            if (isNeedDisableNoData) {
                // Hide the no-data text once data is loaded
                this.txtNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires a wrapping FlexboxLayoutManager, an adapter sharing dataList, and a scroll listener
     * that pages in more history on worker threads.
     */
    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(activity);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new ContinuousReadingFullAdapter(activity, activity, this.dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the UI thread, so its message joins the main queue after the worker's
        // runOnUiThread block. loadingMore is therefore cleared only after the new rows are
        // appended.
        @SuppressLint("HandlerLeak") Handler loadMoreHandler = new Handler() {
            public void handleMessage(Message msg)
            {
                // Hide progress loading
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        // Load more when the list is scrolled to the end
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView1, int newState) {
                super.onScrollStateChanged(recyclerView1, newState);

                // Fires on every scroll-state change while the list cannot scroll further down.
                // Each such change starts another page load unless one is still running.
                if (!recyclerView1.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    // Load more data
                    new Thread() {
                        @Override public void run() {
                            try {
                                // ++page is evaluated before getAll runs, so a page whose load
                                // throws stays counted and the next load asks for the following
                                // page. Example: after fetchDataList sets page to 0, the first
                                // load-more requests page 1 with 20 rows.
                                Page<RealmReadingBook> mResults = new ReadingBookRepository(
                                        MyApplication.getAppContext().getApplicationContext()
                                ).getAll(++page, Const.PAGE_SIZE_20);

                                List<String> bookIds = new LinkedList<>();
                                for (RealmReadingBook book: mResults.getRows()) {
                                    bookIds.add(book.getId());
                                }

                                // Returns books in the same order as the ids, dropping ids the
                                // service does not return.
                                List<Book> books = convertBookIdToBook(bookIds);

                                activity.runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        // An empty page adds nothing, but the UI refresh still runs.
                                        if (!CollectionUtils.isEmpty(books)) {
                                            addDataItem(books, false);
                                        }
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        // Passing false leaves the no-data text as it was, so a
                                        // load-more never shows or hides it.
                                        showResult(false);
                                    }
                                });

                            } catch (Exception exception) {
                                Log.w("TAMARIND", "Unexpected error: " + exception.getMessage(), exception);
                            }
                            finally {
                                // Sent in finally so loadingMore is reset and the spinner hidden
                                // even when the repository or the service throws.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

                // Posted on every scroll-state change, whether or not a page load started; the
                // subscriber decides from the scroll position whether the move-to-top button
                // shows.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            // Restore previous state (including selected item index and scroll position)
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * getActiveNetworkInfo returns null when no network is active; fetchDataList uses that null to
     * choose the no-internet dialog.
     */
    private NetworkInfo getNetwork(Activity activity){
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork;
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Save list state @ onPause
            if (this.recyclerViewLayoutManager != null) {
                // Keeps the layout manager's position state in the recyclerViewState field.
                this.recyclerViewState = this.recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, but fetchDataList returns at once when the list already has rows,
        // so coming back to the screen does not reload or duplicate it.
        fetchDataList();
    }

    /**
     * Loads the first page only when dataList is empty, preferring the cached list and otherwise
     * querying the repository and caching a non-empty result. All list changes happen in a
     * runOnUiThread block, and the progress bar is hidden in finally on every path.
     */
    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(this.dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            @Override public void run() {
                try {
                    NetworkInfo network = getNetwork(activity);

                    if (network != null) {
                        // The first page is page 0; load-more's ++page then continues at 1.
                        page = 0;
                        final List<Book> rows = new ArrayList<>();
                        // Load cache
                        Page<Book> cache = BookCacheService.getInstance().loadCacheData(
                                activity, "LAST_DATA_READING_BOOK",
                                Const.SEVEN_DAY, new TypeToken<List<Book>>() {}
                        );

                        // A null cache sends the load to the repository. Only a non-empty result
                        // is saved, so an empty history is queried again on the next fetch instead
                        // of being cached.
                        if (cache == null) {
                            Page<RealmReadingBook> mResults = new ReadingBookRepository(
                                    MyApplication.getAppContext().getApplicationContext()
                            ).getAll(page, Const.PAGE_SIZE_20);

                            List<String> bookIds = new LinkedList<>();
                            for (RealmReadingBook book: mResults.getRows()) {
                                bookIds.add(book.getId());
                            }

                            List<Book> books = convertBookIdToBook(bookIds);

                            if (!CollectionUtils.isEmpty(books)) {
                                rows.addAll(books);

                                BookCacheService.getInstance().saveCacheData(
                                        activity,
                                        "LAST_DATA_READING_BOOK",
                                        books
                                );
                            }
                        }
                        else {
                            // A cached page may still hold no rows; then the list stays empty and
                            // showResult(true) shows the no-data text.
                            if (!CollectionUtils.isEmpty(cache.getRows())) {
                                rows.addAll(cache.getRows());
                            }
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                // true lets showResult show or hide the no-data text to match the
                                // loaded rows.
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                showResult(true);

                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Without an active network nothing is loaded and a localized error dialog
                        // is shown on the UI thread.
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    }
                } catch (Exception exception) {
                    Log.w("TAMARIND", "Unexpected error: " + exception.getMessage(), exception);
                }
                finally {
                    progressDialog.dismiss();
                    // Also runs after an exception or the no-network branch, so the spinner never
                    // stays visible.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Fetches the books for the ids in one service call, maps them by id and rebuilds the list in
     * the ids' order. Example: ids [a, b, c] with the service returning [c, a] gives [a, c]. If
     * the service returns two books with one id, the later one wins. Service errors propagate to
     * the caller's catch.
     */
    private List<Book> convertBookIdToBook(List<String> bookIds) throws Exception {
        List<Book> rawBooks = NewsSearchFactory.pickService(
                NewsProvider.TAMARIND_FIREBASE
        ).getBooks(bookIds);

        Map<String, Book> bookMapById = new HashMap<>();
        for (Book rawBook: rawBooks) {
            bookMapById.put(rawBook.getId(), rawBook);
        }

        // Keep the order of the given ids
        List<Book> orderedBooks = new ArrayList<>();
        for (String bookId: bookIds) {
            // MapUtils.getObject yields null for an absent key, so ids without a returned book are
            // skipped.
            Object objBook = MapUtils.getObject(bookMapById, bookId);
            if (objBook == null) {
                continue;
            }

            orderedBooks.add(bookMapById.get(bookId));
        }

        return orderedBooks;
    }

    /**
     * Adds one book unless the list is null or already contains it; contains relies on Book's
     * equals. isShowAtTop inserts at index 0, otherwise the book is appended.
     */
    private void addDataItem(Book item, boolean isShowAtTop) {
        if (this.dataList == null) {
            return;
        }

        if (this.dataList.contains(item)) {
            return;
        }

        if (isShowAtTop) {
            this.dataList.add(0, item);
        }
        else {
            this.dataList.add(item);
        }
    }

    /**
     * Items are added one by one, so with isShowAtTop true their order flips: adding [x, y] to [z]
     * gives [y, x, z]. Every caller here passes false, which keeps the page order.
     */
    private void addDataItem(List<Book> items, boolean isShowAtTop) {
        for (Book item: items) {
            addDataItem(item, isShowAtTop);
        }
    }

    /**
     * Callable from a worker thread because the visibility change is posted to the UI thread; any
     * exception from posting is ignored.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
        catch (Exception e){

        }
    }

    /**
     * Shows nothing extra when ConfigCacheService filters the current app version. Otherwise users
     * without a registered plan get a bottom banner, and registered users get the ad container
     * hidden.
     */
    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainer = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, adContainer, R.string.tamarind_book_related_bottom);
            bannerAdsInstance.setup();
        }
        else {
            // Hide ad view
            LinearLayout adViewBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            adViewBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so scroll and delete events reach this activity only when
        // it is visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Delete event (refresh UI)
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteReadBookDataEvent event) {
        // Re-renders the current list with the no-data text enabled and resets
        // AllFragment.lastTimeContinuousReading to 0, as the confirm path does.
        try {
            showResult(true);
            AllFragment.lastTimeContinuousReading = 0;
        }
        catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // canScrollVertically(-1) is false at the very top, so the move-to-top button hides
            // there and shows anywhere below.
            if (!recyclerView.canScrollVertically(-1)) {
                this.btnMoveToTop.setVisibility(View.GONE);
            }
            else {
                this.btnMoveToTop.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Reacts only to CONFIRM. A worker thread clears the stored reading history and the
     * LAST_DATA_READING_BOOK state, then the list is emptied on the UI thread.
     */
    private class ConfirmDeletedItem extends Handler {

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == CONFIRM) {
                // YES
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Delete from storage
                            new ReadingBookRepository(
                                    MyApplication.getAppContext().getApplicationContext()
                            ).deleteFromTime(0);
                            // Uses the key fetchDataList reads and writes its cached list under,
                            // so this state entry is gone before the screen reloads.
                            new StateRepository(
                                    MyApplication.getAppContext().getApplicationContext()
                            ).delete("LAST_DATA_READING_BOOK");

                            // Refresh UI
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Clearing before showResult(true) makes it take the empty
                                        // branch, hiding the results and clear-history layouts and
                                        // showing the no-data text.
                                        dataList.clear();
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(true);
                                        AllFragment.lastTimeContinuousReading = 0;
                                    }
                                    catch (Exception e) {
                                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }
                            });
                        }
                        catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        }
    }
}
