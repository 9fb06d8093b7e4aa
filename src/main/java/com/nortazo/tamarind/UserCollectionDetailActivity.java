/*
 * Shows a grid of books from which the user builds or edits a named collection, then saves it
 * through the Firebase-backed search service. onCreate parses the collection from the intent; in
 * edit mode it fetches the collection again before init binds the views. Loading starts with the
 * collection's own books, one page at a time, then moves on to the user's favourite books.
 * Selection changes come back as bus events that change the collection's book set and cover list.
 * The save button is enabled only while that set is non-empty, within the size limit and different
 * from the snapshot taken at start.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.ListItemSizeTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.model.UserCollectionBook;
import com.nortazo.tamarind.model.UserFavouriteBook;
import com.nortazo.tamarind.model.event.OnCreatedCollectionEvent;
import com.nortazo.tamarind.model.event.OnSelectBookEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnUpdateCollectionEvent;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.favourite.CollectionNameDialog;
import com.nortazo.tamarind.ui.favourite.mycollection.listview.FavouriteSelectionAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.UIUtils;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections4.MapUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Views and dataList are changed only on the main thread; worker threads do the service calls and
 * hand results back through runOnUiThread. The fields page, lastDocument and loading are read and
 * written from both sides.
 */
public class UserCollectionDetailActivity extends NoInternetBarActivity {

    private Activity activity;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Set in onPause and given back to the layout manager in initDataList when not null, so the
     * scroll position can be restored.
     */
    private Parcelable recyclerViewState;
    private RecyclerView recyclerView;
    private AlertDialog progressDialog;
    /**
     * One counter shared by both paging sources. It indexes getAll over the collection's books and
     * is also passed as the page to searchFavouriteBook. fetchDataList resets it to 0.
     */
    private int page = 1;
    /**
     * Firestore cursor for favourite-book paging. It moves forward only when a search returns
     * rows, so an empty page leaves it where it was.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Guards against overlapping loads. It is set on the main thread and cleared in a worker's
     * finally block, hence volatile.
     */
    private volatile boolean loading = false;
    private boolean editMode;
    private UserCollection collection;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private TextView txtNoData;
    private LinearLayout layoutSearchResult;
    private FavouriteSelectionAdapter recyclerViewAdapter;
    private FloatingActionButton btnClose;
    private TextView txtTitle;
    private FloatingActionButton btnSetting;
    private LinearLayout layoutSetting;
    private TextView txtSelectedCount;
    private LinearLayout layoutAddCollectionBook;
    private TextView txtAddCollectionBook;
    private View root;
    /**
     * Backs the adapter. The adapter is given this same list, and items are added to it only
     * inside main-thread runnables.
     */
    private List<Book> dataList = new ArrayList<>();
    public String lastCacheCoverUrl = null;
    /**
     * Copy of the book set as it stood when the screen opened. updateSelectedCount compares
     * against it so that saving is enabled only after a real change.
     */
    private Set<UserCollectionBook> beginCollectionBooks;
    private Gson gson = new Gson();

    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_user_collection_detail);
        this.activity = this;
        Bundle bundle = getIntent().getExtras();
        // The anonymous TypeToken subclass captures the generic type, so Gson knows to build a
        // UserCollection from the "collection" JSON extra.
        this.collection = JsonUtils.jsonToObject((String) bundle.get("collection"), new TypeToken<UserCollection>() {});
        if (bundle.containsKey("editMode")) {
            // editMode comes in as a string extra. Boolean.valueOf turns only "true" (any case)
            // into true; anything else, or null, gives false.
            this.editMode = Boolean.valueOf(bundle.getString("editMode"));
        }
        if (this.editMode) {
            // In edit mode the collection is fetched again off the main thread before any view is
            // bound. init runs only once that fetch returns. If the fetch throws, the error is
            // logged and shown, and init runs with the copy parsed from the intent.
            Thread loadThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        List<UserCollection> collections = service.getCollections(Arrays.asList(collection.getId()));
                        // If the service returns no collection for the id, the copy parsed from
                        // the intent is kept.
                        if (!CollectionUtils.isEmpty(collections)) {
                            collection = collections.get(0);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The snapshot is taken after the refresh, so change detection
                                // compares against the fetched version of the set.
                                beginCollectionBooks = new HashSet<>(collection.getCollectionBooks());
                                init(activity, saveInstanceState);
                            }
                        });
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " +  e.getMessage(), e);
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                beginCollectionBooks = new HashSet<>(collection.getCollectionBooks());
                                init(activity, saveInstanceState);
                            }
                        });
                    }
                }
            });
            loadThread.start();
        } else {
            this.beginCollectionBooks = new HashSet<>(collection.getCollectionBooks());
            this.init(this, saveInstanceState);
        }
    }

    /**
     * Runs once on the main thread, either straight from onCreate or after the edit-mode fetch. It
     * looks up every view before initDataList starts loading, because the loaders and check
     * methods write into those fields.
     */
    private void init(Activity activity, Bundle saveInstanceState) {
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        txtTitle.setText(collection.getName());
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        layoutSetting = activity.findViewById(R.id.layoutSetting);
        btnSetting = activity.findViewById(R.id.btnSetting);
        txtSelectedCount = activity.findViewById(R.id.txtSelectedCount);
        layoutAddCollectionBook = activity.findViewById(R.id.layoutAddCollectionBook);
        txtAddCollectionBook = activity.findViewById(R.id.txtAddCollectionBook);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        this.initDataList(activity);
        showResult(false);

        checkSelectedCount();
        checkAddCollectionBook();
        checkSettingButton();
        checkAddButton();
        setBookCoverAlpha(0.15F);
        doOnChangeHomeCover();
    }

    /**
     * An empty list hides the result area. isSearch decides only whether the no-data text is shown
     * or hidden, so a scroll load never toggles it.
     */
    private void showResult(boolean isSearch) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isSearch) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Throws away cached view holders, so every row is bound again from the new list
            // rather than reused from an old layout.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isSearch) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);

        // The column count comes from UIUtils.calcNumOfItemsFavourite for this screen.
        int numPerRow = UIUtils.calcNumOfItemsFavourite(this);
        RecyclerView.LayoutManager mLayoutManager = new NoCrashGridLayoutManager(this, numPerRow);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerViewAdapter = new FavouriteSelectionAdapter(this, dataList, ListItemSizeTypeEnum.SCREEN_1_3);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // The no-argument Handler binds to the looper of the thread that creates it. Because
        // initDataList runs on the main thread, the worker's finally block can hide
        // progressLoadMore through it.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the bottom is reached, so each scroll-state
                // change at the end starts another page load unless a load is already running.
                if (!recyclerView.canScrollVertically(1) && !loading)
                {
                    // loading more
                    loading = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    Thread loadMoreThread = new Thread() {
                        public void run() {
                            try {
                                // Continues from the page fetchDataList left. Example with a page
                                // size of 10 and 25 collection books: the first load used page 0,
                                // then scrolling asks getAll for page 1 (rows 10–19) and page 2
                                // (rows 20–24). Page 3 starts at 30, which is past 25, so the
                                // branch below moves to favourites.
                                page++;
                                List<Book> nextDataList = new ArrayList<>();
                                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                if (user != null) {
                                    Page<UserCollectionBook> userCollectionBooks = getAll(page, Const.PAGE_SIZE_10);
                                    // An empty page means the collection's books are used up. This
                                    // also holds when the start index equals the size, for example
                                    // page 2 of 20 books.
                                    if (!CollectionUtils.isEmpty(userCollectionBooks.getRows())) {
                                        nextDataList = convertBookIdsToBook(userCollectionBooks.getRows());
                                        addDataItem(nextDataList, false);
                                    } else {
                                        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                        Page<UserFavouriteBook> searchResult = service.searchFavouriteBook(null, FirebaseAuth.getInstance().getUid(), page, getPageSize(), lastDocument);
                                        nextDataList = convertFavouriteBookToBook(searchResult.getRows());
                                        if (searchResult.getRows().size() > 0) {
                                            lastDocument = searchResult.getLast();
                                        }
                                    }

                                }
                                // Whatever list this pass produced is queued for the main thread.
                                // Books already in dataList are skipped by addDataItem's contains
                                // check.
                                addDataItem(nextDataList, false);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " +  e.getMessage(), e);
                            } finally {
                                // Runs whether the load succeeded or threw, so the spinner is
                                // always hidden and loading is cleared for the next scroll.
                                loadMoreHandler.sendEmptyMessage(0);
                                loading = false;
                            }
                        }
                    };
                    loadMoreThread.start();
                }
            }
        });

        // Starts the first load, then restores any saved scroll state.
        this.fetchDataList();
        try {
            if (this.recyclerViewState != null) {
                this.recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " +  e.getMessage(), e);
        }
    }

    /**
     * The count is the size of the collection's book set, not the number of rows shown in the
     * grid.
     */
    private int countSelected() {
        return collection.getCollectionBooks().size();
    }

    private void checkSelectedCount() {
        updateSelectedCount(countSelected());
    }

    private void updateSelectedCount(int count) {
        txtSelectedCount.setText(count + "/" + Const.MAX_COLLECTION_SIZE);
        // Three conditions enable the save button: at least one book is chosen, the count is at
        // most MAX_COLLECTION_SIZE, and the set differs from beginCollectionBooks. Example: begin
        // {A,B}, now {A,C}. The sizes match, but containsAll fails, so the sets count as changed
        // and the button turns orange.
        if (!CollectionUtils.isEmpty(this.collection.getCollectionBooks()) && this.collection.getCollectionBooks().size() <= Const.MAX_COLLECTION_SIZE && !compareSets(collection.getCollectionBooks(), beginCollectionBooks)) {
            layoutAddCollectionBook.setEnabled(true);
            layoutAddCollectionBook.setClickable(true);
            layoutAddCollectionBook.setBackgroundResource(R.drawable.background_button_organe);
        } else {
            layoutAddCollectionBook.setEnabled(false);
            layoutAddCollectionBook.setClickable(false);
            layoutAddCollectionBook.setBackgroundResource(R.drawable.background_button_gray);
        }
    }

    /**
     * Two sets of the same size where the first contains every element of the second have the same
     * contents. Either argument being null counts as "not equal".
     */
    public static boolean compareSets(Set<?> set1, Set<?> set2) {
        if (set1 == null || set2 == null || set1.size() != set2.size())
            return false;

        return set1.containsAll(set2);
    }

    private void checkAddCollectionBook() {
        layoutAddCollectionBook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                // With nothing selected, the click only plays the animation.
                if (UserCollectionDetailActivity.this.countSelected() <= 0) {
                    return;
                }
                INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                Thread addThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The activity finishes only after addUserCollection returns. If the
                            // call throws, the screen stays open and an error toast event is
                            // posted instead.
                            service.addUserCollection(collection);
                            activity.finish();

                            Timer timer = new Timer();
                            // After a one-second delay an update or create event is posted,
                            // depending on editMode, so listeners elsewhere can refresh with the
                            // saved collection.
                            timer.schedule(new TimerTask()  {
                                @Override
                                public void run() {
                                    if (UserCollectionDetailActivity.this.editMode) {
                                        EventBusUtils.post(new OnUpdateCollectionEvent(collection));
                                    } else {
                                        EventBusUtils.post(new OnCreatedCollectionEvent(collection));
                                    }
                                }
                            }, 1000);
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " +  e.getMessage(), e);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        }
                    }
                });
                addThread.start();
            }
        });
    }

    private void checkSettingButton() {
        // The rename area appears only in edit mode.
        if (this.editMode) {
            layoutSetting.setVisibility(View.VISIBLE);
        } else {
            layoutSetting.setVisibility(View.GONE);
        }
        layoutSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                // Opens the name dialog on the current collection. It cannot be cancelled, so it
                // must be closed through its own controls.
                CollectionNameDialog collectionNameDialog = new CollectionNameDialog(activity, collection);
                collectionNameDialog.setCancelable(false);
                collectionNameDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "collectionNameEditDialog");
            }
        });        
    }

    private void checkAddButton() {
        if (this.editMode) {
            txtAddCollectionBook.setText(R.string.title_collection_update_book);
        } else {
            txtAddCollectionBook.setText(R.string.title_collection_add_book);
        }
    }

    /**
     * Returns the active network, or null when the device has none. fetchDataList reads null as
     * offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager conMan = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        return netInfo;
    }

    public void onPause() {
        super.onPause();
        try {
            if (this.recyclerViewLayoutManager != null) {
                this.recyclerViewState = this.recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " +  e.getMessage(), e);
        }
    }

    public void onResume() {
        super.onResume();
    }

    private void fetchDataList() {
        // Returns early if dataList is already filled, so init never reloads over existing rows.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        this.progressDialog = new SpotsDialog(this, R.style.Custom);
        this.progressSearchResult.setVisibility(View.VISIBLE);
        // Set before the thread starts, so the scroll listener cannot begin a parallel load during
        // the first fetch.
        loading = true;
        new Thread() {
            public void run() {
                try {
                    NetworkInfo netInfo = getNetwork(activity);
                    // Offline: an error dialog is shown and nothing is loaded. The finally block
                    // still clears the spinner and the loading flag.
                    if (netInfo == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // The first load always begins at page 0 of the collection's books.
                        page = 0;
                        List<Book> nextDataList = new ArrayList<>();
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        if (user != null) {
                            Page<UserCollectionBook> userCollectionBooks = getAll(page, Const.PAGE_SIZE_10);
                            nextDataList = convertBookIdsToBook(userCollectionBooks.getRows());
                            // runOnUiThread from a worker posts in call order, so these additions
                            // reach the main thread before the refresh runnable queued below.
                            addDataItem(nextDataList, false);

                            // Favourites are added on the first load only when the whole
                            // collection fits in the first page. Otherwise page stays 0 and
                            // scrolling continues through the collection.
                            if (collection.getCollectionBooks().size() <= Const.PAGE_SIZE_10) {
                                page++;
                                INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                Page<UserFavouriteBook> searchResult = service.searchFavouriteBook(null, FirebaseAuth.getInstance().getUid(), page, getPageSize(), lastDocument);
                                nextDataList = convertFavouriteBookToBook(searchResult.getRows());
                                if (searchResult.getRows().size() > 0) {
                                    lastDocument = searchResult.getLast();
                                }
                            }
                            addDataItem(nextDataList, false);
                        }

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                recyclerViewAdapter.notifyDataSetChanged();
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " +  e.getMessage(), e);
                } finally {
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                    loading = false;
                }
            }
        }.start();
    }

    /**
     * Skips items already in the list (by Book.equals) and items with a null book or id. The null
     * case covers the null entries that convertBookIdsToBook leaves for ids the service did not
     * return.
     */
    private void addDataItem(Book item, boolean insertFirst) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(item)) {
            return;
        }
        if (item == null || item.getId() == null) {
            return;
        }
        // A book already in the collection is marked selected, so the grid shows it checked.
        if (collection.getCollectionBooksMap().containsKey(item.getId())) {
            // The flag is set on the Book object itself, before it is added.
            item.setSelected(true);
        }
        if (insertFirst) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    private void addDataItem(final List<Book> items, final boolean insertFirst) {
        // dataList backs the adapter, so it is changed only on the main thread.
        runOnUiThread(new Runnable() {
            public void run() {
                for (Book book : items) {
                    addDataItem(book, insertFirst);
                }
            }
        });
    }

    /**
     * Pages over a list copied from the collection's book set, so page order follows the set's
     * iteration order. Example with 25 books and size 10: page 2 covers indices 20–24 and reports
     * a total of 25. Page 3 starts at 30 > 25 and returns an empty page with a total of 0.
     */
    public Page<UserCollectionBook> getAll(int page, int size) {
        Set<UserCollectionBook> set = collection.getCollectionBooks();
        List<UserCollectionBook> list = new ArrayList<>(set);

        long totalElements = collection.getCollectionBooks().size();
        int startIndex = page * size;
        int endExclusive = (int) Math.min(totalElements, startIndex + size);

        if (startIndex > list.size()) {
            return new Page<>(new ArrayList<>(), page, size, 0);
        }

        // subList is a view backed by the local copy, not by the collection's set.
        List<UserCollectionBook> content = list.subList(startIndex, endExclusive);
        return new Page<>(content, page, size, totalElements);
    }

    /**
     * Keeps the row order of the collection page. An id the service did not return becomes a null
     * entry, which addDataItem drops later.
     */
    private List<Book> convertBookIdsToBook(List<UserCollectionBook> userCollectionBooks) throws Exception {
        if (CollectionUtils.isEmpty(userCollectionBooks)) {
            return new ArrayList<Book>();
        }
        List<String> bookIds = new ArrayList<>();
        for (UserCollectionBook item: userCollectionBooks) {
            bookIds.add(item.getId());
        }
        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        List<Book> books = service.getBooks(bookIds);

        Map<String, Book> bookMap = new HashMap<>();
        for (Book book: books) {
            bookMap.put(book.getId(), book);
        }
        List<Book> result = new ArrayList<>();
        for (UserCollectionBook item: userCollectionBooks) {
            result.add(bookMap.get(item.getId()));
        }
        return result;
    }

    private List<Book> convertFavouriteBookToBook(List<UserFavouriteBook> userFavouriteBooks) throws Exception {
        if (CollectionUtils.isEmpty(userFavouriteBooks)) {
            return new ArrayList<Book>();
        }
        List<String> bookIds = new ArrayList<>();
        for (UserFavouriteBook item: userFavouriteBooks) {
            bookIds.add(item.getBookId());
        }
        return convertBookIdToBook(bookIds);
    }

    /**
     * Returns books in the order of bookIds, leaving out any id that getBooks did not return.
     */
    private List<Book> convertBookIdToBook(List<String> bookIds) throws Exception {
        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        List<Book> books = service.getBooks(bookIds);

        Map<String, Book> bookMap = new HashMap<>();
        for (Book book: books) {
            bookMap.put(book.getId(), book);
        }
        List<Book> result = new ArrayList<>();
        for (String id: bookIds) {
            if (MapUtils.getObject(bookMap, id) == null) {
                continue;
            }
            result.add(bookMap.get(id));
        }
        return result;
    }

    /**
     * Hiding is posted to the main thread so worker threads can call this. Any exception from
     * posting is ignored.
     */
    private void hideProgressBar(final ProgressBar progressBar) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Every branch returns PAGE_SIZE_10, including when the isTablet resource cannot be read.
     */
    private int getPageSize() {
        int pageSize;
        try {
            boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);
            if (!isTablet) {
                pageSize = Const.PAGE_SIZE_10;
            } else {
                pageSize = Const.PAGE_SIZE_10;
            }
        } catch (Exception e) {
            pageSize = Const.PAGE_SIZE_10;
        }
        return pageSize;
    }    
    
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSelectBookEvent event) {
        try {
            // Changes the collection's own set, which countSelected and the save-button check then
            // read.
            Set<UserCollectionBook> set = collection.getCollectionBooks();
            // A new entry with the current time is built for every event. set.remove finds the
            // stored entry through UserCollectionBook's equals and hashCode.
            UserCollectionBook collectionBook = new UserCollectionBook();
            collectionBook.setId(event.getBook().getId());
            collectionBook.setTime(System.currentTimeMillis());

            if (event.isSelected()) {
                set.add(collectionBook);
            } else {
                set.remove(collectionBook);
            }

            // At most four cover URLs are kept. Covers are added on selection and removed on deselection.
            if (event.isSelected() && this.collection.getCovers().size() < 4 && !this.collection.getCovers().contains(event.getBook().getCover().getUrl())) {
                this.collection.getCovers().add(event.getBook().getCover().getUrl());
            } else if (!event.isSelected()) {
                // A deselected book's cover URL is removed whether or not it was one of the stored
                // covers.
                this.collection.getCovers().remove(event.getBook().getCover().getUrl());
            }
            // Refreshes the counter and the save button after every toggle.
            checkSelectedCount();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " +  e.getMessage(), e);
        }
    }

	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCollectionEvent event) {
        try {
            this.txtTitle.setText(event.getCollection().getName());
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_collection_update_success", CuteToast.SUCCESS));
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " +  e.getMessage(), e);
        }
    }    

	/**
	 * The subscriber methods above receive events only between this registration and the
	 * unregistration in onStop.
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
}
