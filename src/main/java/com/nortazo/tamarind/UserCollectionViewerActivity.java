/*
 * Shows the books of one user collection, passed in as a JSON extra, in a grid that loads more
 * books when the user scrolls to the bottom. onCreate parses the collection, then init wires up
 * the close, favourite and share controls and the grid. onResume calls fetchDataList, which loads
 * page 0 while the list is still empty. Each page is a slice of the collection's book entries from
 * getAll, turned into Book objects by convertBookIdsToBook and appended through addDataItem on the
 * UI thread. Network and Firestore work runs on plain background threads, which share the page
 * counter, the loading flag and favouriteId with the UI thread.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.ListItemSizeTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.model.UserCollectionBook;
import com.nortazo.tamarind.model.UserFavouriteCollection;
import com.nortazo.tamarind.model.dynamiclinks.PathEnum;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.MyFirebaseDynamicLinksService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.Normalizer;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 收藏集用户展示图书页面
 *
 */
public class UserCollectionViewerActivity extends NoInternetBarActivity {

    /**
     * Waiting dialog used by fetchDataList and the share action; each of them replaces it with a
     * new SpotsDialog and dismisses it in its worker thread's finally block.
     */
    private AlertDialog progressDialog;

    /**
     * Same object as this, set in onCreate; the background threads use it to post work back with
     * runOnUiThread.
     */
    private Activity activity;
    private FloatingActionButton btnClose;
    public LinearLayout layoutShare;
    public ImageView btnShare;

    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private FavouriteAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private TextView txtNoData;
    private TextView txtTitle;

    /**
     * Index of the last page requested from getAll. fetchDataList resets it to 0 and each
     * load-more pre-increments it, so the first scroll to the bottom asks for page 1.
     */
    private int page = 0;

    /**
     * True from the start of a load-more until loadMoreHandler runs, so another scroll at the
     * bottom does not start a second thread for the same page.
     */
    private boolean loadingMore = false;

    private DocumentSnapshot lastDocument = null;
    /**
     * Collection parsed from the intent extra. Its book entries are the only source of pages, and
     * its id, name, covers and statistic feed the favourite and share actions.
     */
    private UserCollection collection;
    /**
     * Books shown in the grid, in load order; the adapter is built on this list, and showResult
     * hands it to the adapter again after each change.
     */
    private List<Book> dataList = new ArrayList<>();
    private View root;
    /**
     * Layout manager state saved by onPause and restored in initDataList when one is held.
     */
    private Parcelable recyclerViewState;
    /**
     * Id of the current user's favourite record for this collection, blank or null when it is not
     * favourited. Background threads write it and the favourite click handler reads it on the UI
     * thread, hence volatile.
     */
    private volatile String favouriteId;

    public String lastCacheCoverUrl = null;

    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_user_collection_viewer);
        setCheckBookQuickView(true);
        this.activity = this;
        // The collection must arrive as a JSON string under the extra key collection. init reads
        // its name straight away, so it is parsed before init runs.
        collection = JsonUtils.jsonToObject((String) getIntent().getExtras().get("collection"), new TypeToken<UserCollection>() {});
        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        txtTitle.setText(collection.getName());

        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });
        layoutShare = activity.findViewById(R.id.layoutShare);
        btnShare = activity.findViewById(R.id.btnShare);

        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);

        // Must run before showResult, because it creates the recyclerView and adapter that
        // showResult uses once the list has items.
        initDataList(activity);
        // The list is still empty here, so this only hides the result layout; the no-data text is
        // left alone until the first fetch finishes.
        showResult(false);
        checkFavouriteButton();
        doOnChangeHomeCover();
        checkShare();
    }

    /**
     * Shows the grid when dataList has items and hides it otherwise. showNoData is true only after
     * the first fetch, so only that call switches the no-data text and load-more calls leave it as
     * it is. Clearing the recycled view pool before notifying makes the grid bind fresh views for
     * every item.
     */
    private void showResult(boolean showNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            this.layoutSearchResult.setVisibility(View.GONE);
            if (showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            this.layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        // use a grid layout manager
        this.recyclerView = activity.findViewById(R.id.recyclerView);
        // Column count computed by UIUtils for this screen; the grid uses it as its span count.
        int numOfItems = UIUtils.calcNumOfItemsFavourite(this);
        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(this, numOfItems);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerViewAdapter = new FavouriteAdapter(this, dataList, ListItemSizeTypeEnum.SCREEN_1_3);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Created on the UI thread during onCreate, so handleMessage also runs there; after each
        // load-more attempt it hides the spinner and clears loadingMore.
        Handler loadMoreHandler = new Handler() {
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        // attach recyclerView onScrollListener to loading infinite scroller
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list cannot scroll further down. A
                // scroll state change at the bottom starts a load thread unless one is running.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                // Pre-increments the shared page field before slicing. For
                                // example, page is 0 after the first fetch, so the first load-more
                                // asks getAll for page 1 and the next one for page 2.
                                Page<UserCollectionBook> page = getAll(++UserCollectionViewerActivity.this.page, Const.PAGE_SIZE_10);
                                List<Book> books = convertBookIdsToBook(page.getRows());
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // dataList is changed inside runOnUiThread, the same
                                        // thread the adapter reads it on.
                                        addDataItem(books, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Sent in finally, so loadingMore is reset even when the slice or
                                // the book lookup throws; without this, later scrolls to the
                                // bottom would never load again.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });
        try {
            // Restores the scroll position that onPause saved, if any; a failure only logs.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Sets up the favourite toggle. A background lookup finds any existing favourite record and
     * picks the filled or outlined icon. The click handler then either deletes that record, or
     * creates one and bumps the collection's star count.
     */
    private void checkFavouriteButton() {
        LinearLayout layoutFavourite = findViewById(R.id.layoutFavourite);
        ImageButton btnFavourite = findViewById(R.id.btnFavourite);
        final INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Owners cannot favourite their own collection: the button is hidden when the signed-in
        // uid equals the collection's user id.
        if (user != null && user.getUid().equals(collection.getUser().getId())) {
            btnFavourite.setVisibility(View.GONE);
        } else {
            btnFavourite.setVisibility(View.VISIBLE);
        }
        // Kept unclickable until the lookup below finishes, so a tap cannot act before favouriteId
        // is known.
        btnFavourite.setClickable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A non-blank result is treated as an existing favourite record and gets the
                    // filled icon; anything else gets the outlined icon.
                    String favouriteId = searchService.isFavouriteCollection(collection.getId(), FirebaseAuth.getInstance().getUid());
                    UserCollectionViewerActivity.this.favouriteId = favouriteId;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (StringUtils.isNotBlank(favouriteId)) {
                                btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_24_gray);
                            } else {
                                btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_24);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    btnFavourite.setClickable(true);
                }
            }
        }).start();

        btnFavourite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(layoutFavourite);
                try {
                    FirebaseAuth auth = FirebaseAuth.getInstance();
                    // Favouriting needs a signed-in user. Without one, a toast is posted, the
                    // login screen opens and nothing else happens.
                    if (auth.getCurrentUser() == null) {
                        try {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                            Bundle bundle = new Bundle();
                            Intent intent = new Intent(UserCollectionViewerActivity.this.activity, LoginActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                        }
                        return;
                    }
                    // Disabled while the background write runs; the write's finally block turns it
                    // back on.
                    btnFavourite.setClickable(false);
                    // A non-blank favouriteId means the collection is already favourited, so the
                    // tap removes it; otherwise the tap adds it.
                    if (StringUtils.isNotBlank(favouriteId)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // After a successful delete favouriteId is cleared, so the
                                    // next tap adds again. If the delete throws, the old id and
                                    // the filled icon stay.
                                    searchService.deleteFavouriteCollection(favouriteId);
                                    favouriteId = null;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_24);
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                } finally {
                                    btnFavourite.setClickable(true);
                                }
                            }
                        }).start();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A missing favourite count is treated as 0. addCollectionStar
                                    // gets that last count and an increment of 1, and the count it
                                    // returns replaces the local one.
                                    Long lastCount = collection.getStatistic().getFavoriteCount() == null ? 0 : collection.getStatistic().getFavoriteCount();
                                    long wantCount = searchService.addCollectionStar(collection.getId(), lastCount, 1);
                                    collection.getStatistic().setFavoriteCount(wantCount);
                                } catch (Exception e) {
                                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        }).start();
                        // Runs alongside the star update. Only this thread sets favouriteId and
                        // re-enables the button, so a later tap deletes the record created here.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UserFavouriteCollection userFavoriteCollection = new UserFavouriteCollection();
                                    userFavoriteCollection.setId(UUID.randomUUID().toString());
                                    userFavoriteCollection.setCollectionId(collection.getId());
                                    // Search keywords for the record are built from the collection
                                    // name in sequence and exact forms, each wrapped as a list.
                                    userFavoriteCollection.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(collection.getName())));
                                    userFavoriteCollection.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(collection.getName())));
                                    userFavoriteCollection.setUser(UserService.getInstance().getCurrentUser());
                                    userFavoriteCollection.setTime(System.currentTimeMillis());
                                    favouriteId = searchService.addFavouriteCollection(userFavoriteCollection);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_24_gray);
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                } finally {
                                    btnFavourite.setClickable(true);
                                }
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * The share action builds a dynamic link to this collection on a background thread. It then
     * opens the system share chooser with a text made of the title, the collection name, the app
     * name and description, and the link.
     */
    private void checkShare() {

        layoutShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    progressDialog = new SpotsDialog(UserCollectionViewerActivity.this.activity, R.style.CustomWaiting);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The link is the dynamic_links_uri string, then /collections/,
                                // then the collection id; PathEnum.collections.name() yields
                                // exactly collections.
                                Uri dynamicUri = Uri.parse(
                                        new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("dynamic_links_uri") + "/"
                                        + PathEnum.collections.name() + "/"
                                        + collection.getId());
                                String appTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name");
                                String appDescription = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name_description");
                                String shareTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_collection");
                                String description = collection.getName();
                                // Names over 200 characters are cut: a 250-character name becomes
                                // its first 200 characters plus ..., 203 characters in all.
                                int maxTextLimit = 200;
                                if (description.length() > maxTextLimit) {
                                    description = description.substring(0, maxTextLimit) + "...";
                                }
                                String imageUrl = null;
                                // The collection's first cover is the share image. A missing or
                                // empty cover set throws here and the error is swallowed, leaving
                                // imageUrl null, so the app icon URL from ConfigCacheService is
                                // used below.
                                try {
                                    imageUrl = collection.getCovers().iterator().next();
                                } catch (Exception e) {
                                }
                                if (!StringUtils.isNotBlank(imageUrl)) {
                                    imageUrl = ConfigCacheService.getSettingAppIconUrl();
                                }
                                Uri icon = Uri.parse(imageUrl);
                                Uri shareLink = MyFirebaseDynamicLinksService.getInstance().generateSharingLink(dynamicUri, shareTitle, "", icon);
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle + "\n\n" + description + "\n\n" + appTitle + "\n\n" + appDescription + "\n\n" + shareLink);
                                try {
                                    startActivity(Intent.createChooser(shareIntent, "Share"));
                                } catch (ActivityNotFoundException e) {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                                }
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Dismissed whether or not the link was built, so the
                                // non-cancelable dialog never stays on screen after the worker
                                // ends.
                                progressDialog.dismiss();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                }
            }
        });
    }

    /**
     * Returns the active network, or null when the device has none; fetchDataList treats null as
     * offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork;
    }

    /**
     * Saves the grid's scroll state so initDataList can restore it.
     */
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once once books are loaded, so
        // returning to this screen keeps the list and scroll position.
        fetchDataList();
    }

    /**
     * Loads the first page on a background thread when nothing is shown yet. It checks
     * connectivity, resets page to 0, slices and resolves the books, then appends them and shows
     * the result on the UI thread.
     */
    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        this.progressDialog = new SpotsDialog(this, R.style.Custom);
        this.progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    NetworkInfo activeNetwork = getNetwork(activity);
                    if (activeNetwork != null) {
                        UserCollectionViewerActivity.this.page = 0;
                        Page<UserCollectionBook> page = getAll(UserCollectionViewerActivity.this.page, Const.PAGE_SIZE_10);
                        List<Book> books = convertBookIdsToBook(page.getRows());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(books, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // Only this call passes true, so an empty collection shows the
                                // no-data text after the first fetch.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        UserCollectionViewerActivity.this.progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // With no active network an error dialog is shown on the UI thread
                                // and no data is requested.
                                AppDialog.showDialog(UserCollectionViewerActivity.this.activity, "title_error_no_internet");
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs whether the load succeeded or failed; hideProgressBar posts the spinner
                    // change to the UI thread because this is the worker thread.
                    UserCollectionViewerActivity.this.progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Adds one book unless the list is null or already contains an equal book, so books that are
     * delivered again are not duplicated. A book whose id is a key of the collection's book map is
     * marked selected first. first=true inserts at the top and false appends; every caller here
     * passes false.
     */
    private void addDataItem(Book book, boolean first) {
        if (this.dataList == null) {
            return;
        }
        if (this.dataList.contains(book)) {
            return;
        }
        if (this.collection.getCollectionBooksMap().containsKey(book.getId())) {
            book.setSelected(Boolean.TRUE);
        }
        if (first) {
            this.dataList.add(0, book);
        } else {
            this.dataList.add(book);
        }
    }

    /**
     * Applies the single-book rules to each book in turn; with first=true, books A, B, C would end
     * up as C, B, A, since each goes to index 0.
     */
    private void addDataItem(List<Book> books, boolean first) {
        for (Book book : books) {
            addDataItem(book, first);
        }
    }

    private void hideProgressBar(ProgressBar progress) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Returns one page of the collection's book entries as a sublist of a list copied from the
     * set, so paging relies on the set iterating in the same order on each call. For 25 entries
     * and a page size of 10, page 0 covers 0 to 10, page 1 covers 10 to 20, and page 2 covers 20
     * to 25. The end index is capped at the total, which makes the last page short.
     */
    public Page<UserCollectionBook> getAll(int page, int pageSize) {
        Set<UserCollectionBook> set = this.collection.getCollectionBooks();
        List<UserCollectionBook> collectionBooks = new ArrayList<>(set);
        long totalCount = this.collection.getCollectionBooks().size();
        List<UserCollectionBook> rows = collectionBooks.subList(page * pageSize, (int) Math.min(totalCount, (page * pageSize) + pageSize));
        return new Page<>(rows, page, pageSize, totalCount);
    }

    /**
     * Resolves a page of entries with one getBooks call on the Firebase-backed search service and
     * indexes the results by id. An empty or null input returns an empty list without calling the
     * service.
     */
    private List<Book> convertBookIdsToBook(List<UserCollectionBook> collectionBooks) throws Exception {
        if (CollectionUtils.isEmpty(collectionBooks)) {
            return new ArrayList<Book>();
        }
        List<String> bookIds = new ArrayList<String>();
        for (UserCollectionBook userCollectionBook : collectionBooks) {
            bookIds.add(userCollectionBook.getId());
        }
        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        List<Book> books = searchService.getBooks(bookIds);
        Map<String, Book> bookMap = new HashMap<>();
        for (Book book : books) {
            bookMap.put(book.getId(), book);
        }
        List<Book> sortedBooks = new ArrayList<>();
        // The result follows the order of the collection's entries, not the order getBooks
        // returns. An id that getBooks does not return is skipped.
        for (UserCollectionBook userCollectionBook : collectionBooks) {
            Book book = bookMap.get(userCollectionBook.getId());
            if (book != null) {
                sortedBooks.add(book);
            }
        }
        return sortedBooks;
    }

    /**
     * Shows no ad and leaves the containers as they are when ConfigCacheService filters this app
     * version. Otherwise, users without a registered subscription get a bottom banner, and
     * subscribers get the bottom ad layout hidden.
     */
    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainer = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this, adViewContainer, R.string.tamarind_book_related_bottom).setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }
}
