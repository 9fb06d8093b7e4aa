/*
 * Shows the user's favourite books in a swipe-refreshable RecyclerView. When a Firebase user is
 * signed in, pages come from a search service that pages with a Firestore document cursor;
 * otherwise they come from a local favourite-book repository. onCreateView builds the views and
 * the adapter, and onResume loads the first page and the book count on worker threads. Scrolling
 * to the bottom appends further pages, and pulling down merges the newest first page at the top.
 * Each page of favourite records is resolved to Book objects by id and posted back to the UI
 * thread into a static list that both adapters display. Filter results, reading-status buttons,
 * and logout or delete events reset or redraw that list, the cursor and the count.
 */
package com.nortazo.tamarind.ui.favourite.favourite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.ListItemSizeTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.ReadingStatus;
import com.nortazo.tamarind.model.RealmFavouriteBook;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.SearchSortType;
import com.nortazo.tamarind.model.UserFavouriteBook;
import com.nortazo.tamarind.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.tamarind.model.event.OnLogoutSuccessEvent;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.repository.FavouriteBookRepository;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.BookCacheKey;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.favourite.BookFavouriteFilterDialog;
import com.nortazo.tamarind.ui.favourite.BookFilterDismissListener;
import com.nortazo.tamarind.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.tamarind.ui.home.top.listview.TopAdapter;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavouriteFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, DialogInterface.OnDismissListener, BookFilterDismissListener {
    private FavouriteViewModel viewModel;
    private View root;
    /**
     * Page counter for the current query. fetchDataList resets it to 0, and each load-more pass
     * increments it before querying, so the first scroll to the bottom after an initial load asks
     * for page 1.
     */
    private int page = 0;
    private Activity activity;
    private Fragment fragment;

    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private TextView txtNumberOfBooks;
    private ProgressBar progressLoadMore;
    private FloatingActionButton btnMoveToTop;
    private ImageView imageViewGridType;
    private ImageView imageViewFilter;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private RecyclerView.OnScrollListener loadMoreScrollListener;
    /**
     * Set on the UI thread when a load-more thread starts and cleared by a handler message when
     * that thread finishes. While it is true, further scroll events cannot start a second
     * concurrent page fetch.
     */
    private boolean isLoadingMore = false;

    /**
     * Static, so the saved scroll position outlives this view and instance. It is written in
     * onPause and restored at the end of every initDataList, including after a grid or list
     * switch.
     */
    private static Parcelable recyclerViewState;
    /**
     * Selects both the adapter and the column count: FAVOURITE_THREE_COLUMN uses FavouriteAdapter
     * in a computed grid, and any other value uses TopAdapter in a single column.
     */
    private ListItemSizeTypeEnum gridType = ListItemSizeTypeEnum.FAVOURITE_THREE_COLUMN;

    /**
     * Static and shared by every instance of this fragment and by whichever adapter is current.
     * Because fetchDataList returns early while it is non-empty, a recreated view shows the
     * existing list instead of reloading it.
     */
    private static List<Book> dataList = new ArrayList<>();
    private SwipeRefreshLayout swipeLayout;
    private MaterialButtonToggleGroup btnGroupReadingStatus;
    private ReadingStatus readingStatus = ReadingStatus.ALL;
    /**
     * Firestore cursor passed to the next favourite-book search. It is updated only when a page
     * returns rows, so an empty page leaves the cursor on the last row already seen. Logout and
     * clearAndRefetch reset it to null.
     */
    private static DocumentSnapshot lastDocument;
    /**
     * Last known total for the current filters and reading status, shown as the number label.
     * Worker threads write it and showCountOfBook reads it on the UI thread.
     */
    private static long countOfBooks = 0;

    private AlertDialog progressDialog;
    private Gson gson = new Gson();
    /**
     * Orders books by ascending favourite count taken from each book's statistic; it needs a
     * non-null statistic and count on both books.
     */
    private Comparator favouriteComparator = new Comparator<Book>() {
        @Override
        public int compare(Book book, Book otherBook) {
            return book.getStatistic().getFavoriteCount().compareTo(otherBook.getStatistic().getFavoriteCount());
        }
    };

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The inflated root is kept in a field because a grid or list switch later calls
        // initDataList(root) again to rebuild the adapter.
        viewModel = ViewModelProviders.of(this).get(FavouriteViewModel.class);
        root = inflater.inflate(R.layout.fragment_favourite, container, false);

        // activity is cached for the worker threads, which use it for runOnUiThread, the cache
        // service and repository contexts.
        activity = getActivity();
        fragment = this;
        // A filter dialog recreated by the system reports Apply through this result.
        getActivity().getSupportFragmentManager().setFragmentResultListener(
                BookFavouriteFilterDialog.APPLY_REQUEST_KEY, this, (key, result) -> onFilterApply());
        // init wires the views before the view is returned, so the fetches that onResume starts
        // can already post results into them.
        init(root);

        return root;
    }

    /**
     * Finds each view, then builds the list, draws whatever is already in the shared list without
     * touching the no-data text, and attaches the reading-status and move-to-top listeners.
     */
    private void init(View view) {
        layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
        progressSearchResult = view.findViewById(R.id.progressSearchResult);
        txtNoData = view.findViewById(R.id.txtNoData);
        progressLoadMore = view.findViewById(R.id.progressLoadMore);
        btnMoveToTop = view.findViewById(R.id.btnMoveToTop);
        txtNumberOfBooks = view.findViewById(R.id.txtNumberOfBooks);
        imageViewGridType = view.findViewById(R.id.imageViewGridType);
        imageViewFilter = view.findViewById(R.id.imageViewFilter);
        btnGroupReadingStatus = view.findViewById(R.id.btnGroupReadingStatus);

        swipeLayout = view.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        initDataList(view);
        showResult(false);
        checkReadingStatus();
        checkMoveToTopBtn();
    }

    /**
     * Redraws from the shared list. isFetchFromOnline decides whether the no-data text may change,
     * so callers that are not reporting a completed first load leave its visibility as it was. An
     * empty list hides the results layout. A non-empty list is pushed into whichever adapter type
     * is active.
     */
    private void showResult(boolean isFetchFromOnline) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isFetchFromOnline) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            if (recyclerViewAdapter instanceof FavouriteAdapter) {
                ((FavouriteAdapter) recyclerViewAdapter).setDataList(dataList);
            } else if (recyclerViewAdapter instanceof TopAdapter) {
                ((TopAdapter) recyclerViewAdapter).setDataList(dataList);
            }
            // Clearing the recycled view pool drops holders created for the other adapter or
            // layout, so a list or grid switch does not rebind stale holders.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isFetchFromOnline) {
                txtNoData.setVisibility(View.GONE);
            }
        }
        // The count label, the layout toggle and the filter button are refreshed on every redraw.
        // Their click listeners are set again each time, which replaces the previous ones.
        showCountOfBook();
        checkListType();
        checkSortAndFilter();
    }

    private void checkReadingStatus() {
        // The current status is checked before the listener is attached, so this initial check
        // does not trigger a clear and refetch.
        showReadingStatus();

        btnGroupReadingStatus.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // The toggle group also reports the button being unchecked. Only the newly checked
                // button is handled, so one tap triggers one refetch.
                if (isChecked) {
                    switch (checkedId) {
                        case R.id.btnAllStatus:
                            readingStatus = ReadingStatus.ALL;
                            break;
                        case R.id.btnUnreadStatus:
                            readingStatus = ReadingStatus.UNREAD;
                            break;
                        case R.id.btnReadingStatus:
                            readingStatus = ReadingStatus.READING;
                            break;
                        case R.id.btnReadStatus:
                            readingStatus = ReadingStatus.READ;
                            break;
                    }
                    // Re-checking the already-checked button keeps the group in step with
                    // readingStatus; clearAndRefetch then reloads the list and count with the new
                    // status filter.
                    showReadingStatus();
                    clearAndRefetch();
                }
            }
        });
    }

    /**
     * Maps each ReadingStatus to its toggle button. A status without a case leaves the group
     * unchanged.
     */
    private void showReadingStatus() {
        switch (readingStatus) {
            case ALL:
                btnGroupReadingStatus.check(R.id.btnAllStatus);
                break;
            case UNREAD:
                btnGroupReadingStatus.check(R.id.btnUnreadStatus);
                break;
            case READING:
                btnGroupReadingStatus.check(R.id.btnReadingStatus);
                break;
            case READ:
                btnGroupReadingStatus.check(R.id.btnReadStatus);
                break;
        }
    }

    private void showCountOfBook() {
        // The suffix is looked up by resource name through LangUtils on the main activity
        // instance. A count of 12 with that suffix is shown as "12" followed by a space and the
        // suffix.
        String bookLabel = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_suffix");
        String numberOfBook = String.format("%s %s", countOfBooks, bookLabel);
        txtNumberOfBooks.setText(numberOfBook);
    }

    /**
     * Updates the toggle icon and makes each tap flip between one and three columns.
     */
    private void checkListType() {
        showListType();
        this.imageViewGridType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // A one-column layout switches to three columns. Any other value, the
                    // three-column default included, switches to one column.
                    if (ListItemSizeTypeEnum.FAVOURITE_ONE_COLUMN == gridType)
                        gridType = ListItemSizeTypeEnum.FAVOURITE_THREE_COLUMN;
                    else
                        gridType = ListItemSizeTypeEnum.FAVOURITE_ONE_COLUMN;

                    showListType();
                    // Rebuilding the list creates the adapter that matches the new layout.
                    // showResult(true) then rebinds the shared list and lets the no-data text
                    // follow it.
                    initDataList(root);
                    showResult(true);

                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Each tap opens a new filter dialog with this fragment. Closing it comes back through
     * onDismiss or onFilterApply, and a system-recreated dialog comes back through the fragment
     * result listener.
     */
    private void checkSortAndFilter() {
        View.OnClickListener filterClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    BookFavouriteFilterDialog dialog = new BookFavouriteFilterDialog(getActivity(), fragment);
                    dialog.show(getActivity().getSupportFragmentManager(), "bookFavouriteFilterDialog");
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        };
        this.imageViewFilter.setOnClickListener(filterClickListener);
    }

    /**
     * The icon shows the list image while in one-column mode and the grid image otherwise.
     */
    private void showListType() {
        if (ListItemSizeTypeEnum.FAVOURITE_ONE_COLUMN == gridType)
            this.imageViewGridType.setImageResource(R.drawable.ic_baseline_layout_list_16);
        else
            this.imageViewGridType.setImageResource(R.drawable.ic_baseline_layout_grid_15);
    }

    /**
     * Builds a fresh layout manager and adapter for gridType over the static dataList. It replaces
     * the load-more listener and restores the saved scroll state. Because it runs from
     * onCreateView and from the layout toggle, the old scroll listener is removed first so only
     * one listener loads pages.
     */
    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);

        if (ListItemSizeTypeEnum.FAVOURITE_THREE_COLUMN == gridType) {
            // The grid column count is computed by UIUtils from the activity instead of being
            // fixed.
            int numOfItems = UIUtils.calcNumOfItemsFavourite(this.activity);
            RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(this.activity, numOfItems);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            FavouriteAdapter adapter = new FavouriteAdapter(this.activity, dataList, true);
            adapter.setInFavouriteScreen(true);
            recyclerViewAdapter = adapter;
        } else {
            RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(this.activity, 1);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            TopAdapter topAdapter = new TopAdapter(this.activity, dataList);
            topAdapter.setInFavouriteScreen(true);
            recyclerViewAdapter = topAdapter;
        }
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // This Handler is created on the thread that runs initDataList, which is the UI thread
        // here. Its message therefore hides the load-more spinner and clears isLoadingMore on that
        // thread, even when the worker thread fails.
        final Handler handleLoadMoreDetail = new Handler() {
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        if (loadMoreScrollListener != null) {
            recyclerView.removeOnScrollListener(loadMoreScrollListener);
        }
        loadMoreScrollListener = new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) being false means the list cannot scroll further down, so
                // the bottom has been reached. The flag stops a second fetch from starting while
                // one is running.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            List<Book> rows;
                            try {
                                rows = new ArrayList<>();
                                // A signed-in Firebase user is paged with the filter dialog's
                                // static book type, language and sort choices plus the current
                                // reading status. Anyone else is paged from the local repository.
                                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                    INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                    String bookTypeMode = BookFavouriteFilterDialog.searchBookTypeMode.getType();
                                    String lang = BookFavouriteFilterDialog.searchLang.getLangAsString();
                                    boolean isOrderByCreationDateDesc = SearchSortType.BY_TIME_DESC == BookFavouriteFilterDialog.searchSortType;
                                    // page is incremented before the query. After the first load
                                    // at page 0, the first scroll to the bottom requests page 1
                                    // and the next requests page 2.
                                    page++;

                                    // The search gets both the page number and the lastDocument
                                    // cursor. The cursor moves forward only when the page had
                                    // rows.
                                    Page<UserFavouriteBook> news = searchService.searchFavouriteBook(
                                            null, FirebaseAuth.getInstance().getUid(), bookTypeMode, lang,
                                            readingStatus.name(), isOrderByCreationDateDesc, page, getPageSize(),
                                            lastDocument);
                                    rows = convertFavouriteBookToBook(news.getRows());
                                    if (news.getRows().size() > 0) {
                                        lastDocument = news.getLast();
                                    }
                                } else {
                                    // The local path passes only the page number and size; it uses
                                    // no cursor.
                                    FavouriteBookRepository favouriteBookRepository = new FavouriteBookRepository(activity.getApplicationContext());
                                    page++;
                                    Page<RealmFavouriteBook> news = favouriteBookRepository.getAll(page, getPageSize());
                                    rows = convertRealmBookToBook(news.getRows());
                                }

                                // A final copy is needed because the rows variable is reassigned
                                // and cannot be captured by the Runnable. The list is changed and
                                // redrawn only on the UI thread.
                                final List<Book> fetchedRows = rows;
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // New rows are appended and any book already in the list
                                        // is skipped. showResult(false) leaves the no-data text as
                                        // it was.
                                        addDataItem(fetchedRows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });

                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Runs whether the fetch succeeded or threw, so the spinner and
                                // isLoadingMore are always reset.
                                handleLoadMoreDetail.sendEmptyMessage(0);
                            }
                        }
                    };
                    t.start();
                }
                // Posted on every scroll state change, whether or not a page load started. This
                // fragment's own subscriber uses it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        };
        recyclerView.addOnScrollListener(loadMoreScrollListener);

        try {
            // Restores the position saved in onPause, if any. A failed restore is logged and the
            // list stays at its default position.
            if (recyclerViewState != null)
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Jumps to the first item, then hides the button after a fixed delay of 2000 ms on the main
     * looper, using a separate try so a detached view only logs the failure.
     */
    private void checkMoveToTopBtn() {
        this.btnMoveToTop.setOnClickListener(new View.OnClickListener() {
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
     * Returns null when no network is active. fetchDataList treats null as offline and shows the
     * no-internet dialog instead of fetching.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                // The layout manager's state is saved into the static field so that the next
                // initDataList can restore the position.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public void onResume() {
        super.onResume();
        // The list fetch is skipped when the shared list already holds data. The count is then
        // only redrawn unless the list is empty.
        fetchDataList();
        fetchCountOfBook(false);
    }

    /**
     * Loads the first page on a worker thread, but only when the shared list is empty. It shows
     * the search progress bar while loading, appends the converted rows on the UI thread, and
     * always dismisses the dialog and hides the progress in finally.
     */
    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);

        // show process
        progressSearchResult.setVisibility(View.VISIBLE);

        // start search
        Thread t = new Thread() {
            @Override
            public void run() {
                try {

                    NetworkInfo network = getNetwork(getActivity());
                    if (network != null) {
                        // Every first load restarts the page counter at 0, whatever
                        // clearAndRefetch set before.
                        page = 0;
                        List<Book> rows = new ArrayList<>();

                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            String bookTypeMode = BookFavouriteFilterDialog.searchBookTypeMode.getType();
                            String lang = BookFavouriteFilterDialog.searchLang.getLangAsString();
                            boolean isOrderByCreationDateDesc = SearchSortType.BY_TIME_DESC == BookFavouriteFilterDialog.searchSortType;
                            Page<UserFavouriteBook> news;

                            INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            // The cache key covers the user id, book type, language, reading
                            // status, sort order and current cursor, so a change to any of them
                            // reads a different entry.
                            String cacheKey = BookCacheKey.getInstance().buildSearchFavouriteBookKey(null,
                                    FirebaseAuth.getInstance().getUid(), bookTypeMode, lang,
                                    readingStatus.name(), isOrderByCreationDateDesc, lastDocument);
                            // Cached rows are reused only if they were saved within Const.ONE_DAY.
                            // A null result means there was no usable entry and triggers a live
                            // search.
                            news = BookCacheService.getInstance()
                                    .loadCacheData(activity, cacheKey, Const.ONE_DAY, new TypeToken<List<UserFavouriteBook>>() {});
                            if (news == null) {
                                news = searchService.searchFavouriteBook(null, FirebaseAuth.getInstance().getUid(),
                                        bookTypeMode, lang, readingStatus.name(), isOrderByCreationDateDesc,
                                        page, getPageSize(), lastDocument);
                                // The cursor moves only when the live page had rows, and only the
                                // fetched rows are stored under the key.
                                if (news.getRows().size() > 0) {
                                    lastDocument = news.getLast();
                                }
                                BookCacheService.getInstance().saveCacheData(activity, cacheKey, news.getRows());
                            }
                            rows = convertFavouriteBookToBook(news.getRows());
                        } else {
                            FavouriteBookRepository favouriteBookRepository = new FavouriteBookRepository(activity.getApplicationContext());

                            // For signed-out users the local repository's first page is used with
                            // no caching.
                            Page<RealmFavouriteBook> news = favouriteBookRepository.getAll(page, getPageSize());
                            rows = convertRealmBookToBook(news.getRows());
                        }

                        final List<Book> fetchedRows = rows;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Appended without duplicates on the UI thread. showResult(true)
                                // is allowed to show the no-data text when the page came back
                                // empty.
                                addDataItem(fetchedRows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // With no active network the user gets the no-internet dialog on the UI
                        // thread, and the list stays empty.
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs for success, offline and failure alike. hideProgressBar posts to the UI
                    // thread because this code is on the worker thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        t.start();
    }

    /**
     * Reloads the count only when asked by a refresh or when the list is empty, and only for a
     * signed-in user. In every other case it just redraws the current countOfBooks on the UI
     * thread.
     */
    private void fetchCountOfBook(boolean isTriggerFromOnRefresh) {
        if (isTriggerFromOnRefresh || CollectionUtils.isEmpty(dataList)) {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            StateRepository stateRepository = new StateRepository(
                                    MyApplication.getAppContext().getApplicationContext());

                            INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            String bookTypeMode = BookFavouriteFilterDialog.searchBookTypeMode.getType();
                            String lang = BookFavouriteFilterDialog.searchLang.getLangAsString();
                            // The count is cached in StateRepository under a key built from the
                            // user id, book type, language and reading status; sort order is not
                            // part of it.
                            String cacheKey = BookCacheKey.getInstance().buildCountFavouriteBookKey(null,
                                    FirebaseAuth.getInstance().getUid(), bookTypeMode, lang, readingStatus.name());
                            // A stored count newer than Const.ONE_DAY is parsed back from its
                            // string form. Otherwise the service is asked and the result is saved
                            // as a string, for example "12".
                            if (!stateRepository.isExistsWithExpiration(cacheKey, Const.ONE_DAY)) {
                                countOfBooks = searchService.countFavouriteBook(FirebaseAuth.getInstance().getUid(),
                                        null, bookTypeMode, lang, readingStatus.name());
                                RealmState state = new RealmState(cacheKey, String.valueOf(countOfBooks));
                                stateRepository.save(state);
                            } else {
                                // Long.parseLong throws on a stored value that is not a number.
                                // The catch below only logs that, and the label keeps its earlier
                                // count.
                                countOfBooks = Long.parseLong(stateRepository.getValueById(cacheKey));
                            }
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    showCountOfBook();
                                }
                            });

                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                };
                t.start();
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        showCountOfBook();
                    }
                });
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    showCountOfBook();
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Created on the UI thread that delivers the refresh callback, so handleMessage can touch
        // views. A what of 0 carries rows. A what of 1 means an empty result or a failure, and
        // then only the spinner is stopped in finally.
        final Handler fetchNewsDone = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        Object obj = msg.obj;
                        List<Book> news = (List<Book>) obj;
                        // Rows are inserted at index 0 from last to first so they keep their
                        // order. For [A, B, C] the inserts are C, then B, then A, giving [A, B, C,
                        // old...]. Books already in the list are skipped.
                        for (int i = news.size() - 1; i >= 0; i--) {
                            addDataItem(news.get(i), true);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult(false);
                        // Passing true forces a count reload even though the list is no longer
                        // empty.
                        fetchCountOfBook(true);
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        Runnable r = new Runnable() {
            public void run() {
                try {
                    List<Book> rows = new ArrayList<>();
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                        String bookTypeMode = BookFavouriteFilterDialog.searchBookTypeMode.getType();
                        String lang = BookFavouriteFilterDialog.searchLang.getLangAsString();
                        boolean isOrderByCreationDateDesc = SearchSortType.BY_TIME_DESC == BookFavouriteFilterDialog.searchSortType;
                        Page<UserFavouriteBook> news = searchService.searchFavouriteBook(
                                null, FirebaseAuth.getInstance().getUid(), bookTypeMode, lang,
                                readingStatus.name(), isOrderByCreationDateDesc, 0, getPageSize(), null);
                        rows = convertFavouriteBookToBook(news.getRows());
                    } else {
                        FavouriteBookRepository realmBookRepository = new FavouriteBookRepository(activity.getApplicationContext());

                        Page<RealmFavouriteBook> news = realmBookRepository.getAll(0, getPageSize());
                        rows = convertRealmBookToBook(news.getRows());
                    }

                    Message msg = new Message();
                    // An empty page is reported as 1 so the handler neither redraws nor recounts.
                    msg.what = rows.size() > 0 ? 0 : 1;
                    msg.obj = rows;
                    fetchNewsDone.sendMessage(msg);

                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    // A failure still sends a message, so the refresh spinner is always turned
                    // off.
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Silently ignores a null list and duplicates, as judged by List.contains and therefore by
     * Book's equals. addAtStart chooses between a prepend and an append.
     */
    private void addDataItem(Book book, boolean addAtStart) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(book)) {
            return;
        }
        if (addAtStart) {
            dataList.add(0, book);
        } else {
            dataList.add(book);
        }
    }

    private void addDataItem(List<Book> news, boolean addAtStart) {
        for (Book b : news) {
            addDataItem(b, addAtStart);
        }
    }

    /**
     * Posts the hide to the UI thread so worker-thread finally blocks can call it. Any exception
     * from posting, such as a detached activity, is ignored.
     */
    private void hideProgressBar(final ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            // ignore it
        }
    }

    /**
     * Keeps the favourite records' book ids in page order and maps each id to its record, so the
     * record's extras can be copied onto the resolved book. With a duplicate id, the map keeps the
     * last record.
     */
    private List<Book> convertFavouriteBookToBook(List<UserFavouriteBook> rows) throws Exception {
        if (CollectionUtils.isEmpty(rows)) {
            return new ArrayList<>();
        }

        List<String> rowIds = new ArrayList<>();
        Map<String, UserFavouriteBook> favouriteBookMap = new HashMap<>();
        for (UserFavouriteBook row : rows) {
            rowIds.add(row.getBookId());
            favouriteBookMap.put(row.getBookId(), row);
        }

        return convertBookIdToBook(rowIds, favouriteBookMap);
    }

    /**
     * Local favourites carry only ids. The null map means no extras are copied onto the books.
     */
    private List<Book> convertRealmBookToBook(List<RealmFavouriteBook> rows) throws Exception {
        if (CollectionUtils.isEmpty(rows)) {
            return new ArrayList<>();
        }

        List<String> rowIds = new ArrayList<>();
        for (RealmFavouriteBook row : rows) {
            rowIds.add(row.getId());
        }

        return convertBookIdToBook(rowIds, null);
    }

    /**
     * Resolves all ids with one getBooks call, indexes the result by book id, then walks the ids
     * in their original order. Ids returned with no book are dropped. For example, ids [a, b, c]
     * with books returned for c and a give [a, c].
     */
    private List<Book> convertBookIdToBook(List<String> rowIds, Map<String, UserFavouriteBook> favouriteBookMap) throws Exception {
        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        List<Book> books = searchService.getBooks(rowIds);
        Map<String, Book> bookMap = new HashMap<>();
        for (Book book : books) {
            bookMap.put(book.getId(), book);
        }

        List<Book> result = new ArrayList<>();
        for (String rowId : rowIds) {
            if (MapUtils.getObject(bookMap, rowId) == null) {
                continue;
            }
            Book book = bookMap.get(rowId);
            // Extras are copied only on the Firebase path, where a map of favourite records is
            // passed in.
            if (favouriteBookMap != null && favouriteBookMap.containsKey(rowId)) {
                UserFavouriteBook row = favouriteBookMap.get(rowId);
                if (row != null) {
                    book.setExtras(row.getExtras());
                }
            }
            result.add(book);
        }
        return result;
    }

    private int getPageSize() {
        try {
            // A tablet and a phone both get Const.PAGE_SIZE_10.
            if (getResources().getBoolean(R.bool.isTablet)) {
                return Const.PAGE_SIZE_10;
            }
        } catch (Exception e) {
            // ignore
        }
        // Also reached when the resource lookup throws, for instance while the fragment is not
        // attached.
        return Const.PAGE_SIZE_10;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop, so the event handlers below run only while
        // the fragment is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Param logout success
     *
     * @param event Event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // The list, cursor and count are cleared so the next user starts from the first page.
        lastDocument = null;
        // The static list is cleared in place, so the adapters, which were given this same list,
        // see it empty after the notify.
        dataList.clear();
        countOfBooks = 0;
        // The adapter field stays null until initDataList has run, so the notify is guarded.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Param delete book favourite event
     *
     * @param event Event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookFavouriteEvent event) {
        try {
            // Redraws the list and the no-data state from the shared list, then reloads the count
            // with the refresh flag so it is not skipped for a non-empty list.
            showResult(true);
            fetchCountOfBook(true);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Param scroll at end event
     *
     * @param event Event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // canScrollVertically(-1) being false means the list is already at its top, where the
            // move-to-top button has no use and is hidden.
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Closing the filter dialog in any way reloads with the dialog's current static filter
        // values.
        clearAndRefetch();
    }

    @Override
    public void onFilterApply() {
        // Apply from a live dialog instance reloads the list the same way as a dismissal.
        clearAndRefetch();
    }

    /**
     * Resets the page, cursor, shared list and count, and redraws the now-empty list. Because the
     * list is then empty, fetchDataList does load the first page, and fetchCountOfBook(true)
     * reloads the count for the new filters.
     */
    private void clearAndRefetch() {
        try {
            // fetchDataList sets page back to 0 on its worker thread when a network is present.
            // Without one, page stays at 1.
            page = 1;
            lastDocument = null;
            dataList.clear();
            countOfBooks = 0;
            recyclerViewAdapter.notifyDataSetChanged();

            fetchDataList();
            fetchCountOfBook(true);

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

}
