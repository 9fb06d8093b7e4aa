/*
 * Shows a grid of books drawn from a fixed set of category ids and ranked by star count, with four
 * navigation tiles that each open CategoryDetailActivity for one parent category, an
 * endless-scroll loader, a move-to-top button and a bottom banner ad. Each onResume runs initView,
 * which sets up ads and the close button, then loadData wires the tiles and, after a 500 ms timer,
 * builds the list on the UI thread; checkMoveToTopBtn is wired last. The book list, the paging
 * cursor and the saved scroll position are static, so they outlive one instance, and a later visit
 * reuses the loaded books instead of fetching them again.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.ListItemSizeTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.SearchMode;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StudyEnglishActivity extends NoInternetBarActivity {

    /**
     * Set to this instance in onCreate and used as the Context for view lookups, intents and
     * runOnUiThread calls; it is null until onCreate has run.
     */
    private Activity activity;

    private FloatingActionButton btnClose;

    /**
     * Category ids used by the navigation tiles; each becomes the id of the Category handed to
     * CategoryDetailActivity. They are public, static and not final, so other code can reassign
     * them.
     */
    public static String CATEGORY_TOEIC = "206c7a23c32f5ce18f4fc86c96217612";

    public static String CATEGORY_TOELF = "3da6dbe03fab4a91254acacb50d66548";

    public static String CATEGORY_EXAM = "60e1497ae9f167181e4a70763181580e";

    public static String CATEGORY_OTHER = "f15e27a2ba39b007ba94e402032f6377";

    /**
     * Built once at class initialisation from the four ids as they were then; Arrays.asList gives
     * a fixed-size list, so add or remove throws UnsupportedOperationException.
     */
    public static List<String> ALL_CATEGORIES = Arrays.asList(CATEGORY_TOEIC, CATEGORY_TOELF, CATEGORY_EXAM, CATEGORY_OTHER);

    /**
     * Category ids passed to every searchBookMostStar call in this activity, for the first page
     * and for every later page.
     */
    public static List<String> CATEGORY_TODAY = Arrays.asList("b93063d637628aefebb6fb4266bf8c1c", "499b21668d4d742b124c836aa1a2704c", "f235e67fd49555a0a340bff194b4746e", "d7fa40e1a41184df2ebf768c2cfb486f", "bccc2d508c7d896891f1812f5c4787dc", "638603ebab73a2b8ac204327d3dc780a", "4bd98144f90a8f0ba366b5ea3f02b8be", "315fde2f67cf3669703af33a03473497", "364e00d208e0dbca9fea093aa7c11c3d");

    private ProgressBar progressToday;

    /**
     * Shown while a scroll-triggered page load runs and hidden by the local handler when that load
     * thread ends.
     */
    private ProgressBar progressLoadMore;

    /**
     * Page number of the last page requested: set to 1 before the first network fetch and
     * pre-incremented before each scroll load, so the first scroll load asks for page 2.
     */
    private int pageToday = 1;


    private LinearLayout layoutToday;

    public String lastCacheCoverUrl = null;

    private RecyclerView.LayoutManager recyclerViewLayoutManagerToday;
    /**
     * Static so the position saved in onPause survives the activity being recreated; it is
     * restored after the adapter and layout manager are in place.
     */
    private static Parcelable recyclerViewStateToday;
    private RecyclerView recyclerViewToday;
    private FavouriteAdapter recyclerViewTodayAdapter;

    /**
     * Cursor to the last document of the most recent non-empty page, passed to the next search so
     * it continues after it; an empty page leaves it unchanged.
     */
    private static DocumentSnapshot lastToday = null;

    /**
     * Shared by every instance; the adapter is given this same list object, and items are only
     * appended, with duplicates skipped by addDataItem.
     */
    private static List<Book> dataListToday = new ArrayList<>();

    private Gson gson = new Gson();

    private final Handler loadMoreHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    private FloatingActionButton btnMoveToTop;


    /**
     * Only the action bar, layout and activity field are set here; all view wiring happens in
     * onResume, so it is redone on each return to the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_study_english);
        setCheckBookQuickView(true);
        activity = StudyEnglishActivity.this;
    }


    /**
     * Runs on every onResume, so the ad setup, the click listeners and the list are rebuilt each
     * time the activity comes to the front.
     */
    private void initView() {
        checkShowAds(activity);

        btnClose = activity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        loadData();
        // The move-to-top click uses recyclerViewToday, which is assigned only once the delayed
        // list setup has run; a click before then throws inside the listener and is logged.
        checkMoveToTopBtn();
    }

    private void loadData() {
        try {
            checkNavigation();
            doOnChangeHomeCover();
            // The Timer fires once after 500 ms on its own background thread; the task cancels the
            // timer to end that thread and hops to the UI thread because initToday touches views.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   timer.cancel();
                                   activity.runOnUiThread(() -> {
                                       try {
                                           // Created on the UI thread, so it is bound to the main
                                           // looper; fetchDataListToday sends it empty messages
                                           // when loading ends, and a plain Handler's
                                           // handleMessage does nothing with them.
                                           Handler todayHandler = new Handler();
                                           initToday(StudyEnglishActivity.this.activity, todayHandler);
                                       } catch (Exception e) {
                                           Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                       }
                                   });
                               }
                           }
                    , 500);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Each tile builds a Category from one of the category ids and a localized title looked up by
     * resource name through MainActivity's static instance, serialises it with Gson under the key
     * parentCategory and starts CategoryDetailActivity; any exception while building the intent is
     * logged and nothing opens.
     */
    private void checkNavigation() {
        LinearLayout layoutNavToeic = activity.findViewById(R.id.layoutNavToeic);
        LinearLayout layoutNavToelf = activity.findViewById(R.id.layoutNavToelf);
        LinearLayout layoutNavExam = activity.findViewById(R.id.layoutNavExam);
        LinearLayout layoutNavReference = activity.findViewById(R.id.layoutNavReference);

        layoutNavToeic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bundle = new Bundle();
                    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                    String categoryName = langUtils.getStringResourceByName("title_english_book_toeic");
                    Category category = new Category(StudyEnglishActivity.CATEGORY_TOEIC, categoryName);
                    // CategoryDetailActivity receives the Category as a JSON string, not as a
                    // Parcelable.
                    bundle.putString("parentCategory", new Gson().toJson(category));
                    Intent intent = new Intent(StudyEnglishActivity.this.activity, CategoryDetailActivity.class);
                    intent.putExtras(bundle);
                    StudyEnglishActivity.this.activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        layoutNavToelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bundle = new Bundle();
                    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                    String categoryName = langUtils.getStringResourceByName("title_english_book_toelf");
                    Category category = new Category(StudyEnglishActivity.CATEGORY_TOELF, categoryName);
                    bundle.putString("parentCategory", new Gson().toJson(category));
                    Intent intent = new Intent(StudyEnglishActivity.this.activity, CategoryDetailActivity.class);
                    intent.putExtras(bundle);
                    StudyEnglishActivity.this.activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        layoutNavExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bundle = new Bundle();
                    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                    String categoryName = langUtils.getStringResourceByName("title_english_book_exam");
                    Category category = new Category(StudyEnglishActivity.CATEGORY_EXAM, categoryName);
                    bundle.putString("parentCategory", new Gson().toJson(category));
                    Intent intent = new Intent(StudyEnglishActivity.this.activity, CategoryDetailActivity.class);
                    intent.putExtras(bundle);
                    StudyEnglishActivity.this.activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        layoutNavReference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bundle = new Bundle();
                    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                    String categoryName = langUtils.getStringResourceByName("title_english_book_other");
                    Category category = new Category(StudyEnglishActivity.CATEGORY_OTHER, categoryName);
                    bundle.putString("parentCategory", new Gson().toJson(category));
                    Intent intent = new Intent(StudyEnglishActivity.this.activity, CategoryDetailActivity.class);
                    intent.putExtras(bundle);
                    StudyEnglishActivity.this.activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Scrolls straight to the first item, then hides the button 2 s later on the main looper,
     * giving the scroll time to settle; onMessageEvent can show it again on the next scroll-state
     * change.
     */
    private void checkMoveToTopBtn() {
        this.btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    recyclerViewToday.scrollToPosition(0);
                    new Handler(Looper.getMainLooper())
                            .postDelayed(new Runnable() {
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
     * Returns null when there is no active network; fetchDataListToday treats null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo;
    }

    /**
     * showResultToday runs as soon as initDataListToday returns, before any background fetch ends,
     * so on a first visit it hides the section until the fetch thread calls it again with rows.
     */
    private void initToday(Activity activity, Handler handler) {
        layoutToday = activity.findViewById(R.id.layoutToday);
        progressToday = activity.findViewById(R.id.progressToday);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);

        initDataListToday(activity, handler);

        showResultToday();
    }

    /**
     * Hides the whole section when the shared list is empty; otherwise hands that same list to the
     * adapter and refreshes it.
     */
    private void showResultToday() {
        if (CollectionUtils.isEmpty(dataListToday)) {
            layoutToday.setVisibility(View.GONE);
        } else {
            recyclerViewTodayAdapter.setDataList(dataListToday);
            recyclerViewTodayAdapter.notifyDataSetChanged();
            layoutToday.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the grid with a column count from UIUtils, binds the adapter to the static list,
     * installs the endless-scroll listener, starts the first fetch and finally restores any saved
     * scroll position.
     */
    private void initDataListToday(Activity activity, Handler handler) {

        recyclerViewToday = activity.findViewById(R.id.recyclerViewToday);
        int numOfItems = UIUtils.calcNumOfItemsFavourite(this.activity);

        final NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(this.activity, numOfItems);
        recyclerViewToday.setLayoutManager(layoutManager);
        // Declares that the RecyclerView's own size does not depend on its content, so adapter
        // changes do not relayout the view itself.
        recyclerViewToday.setHasFixedSize(true);

        recyclerViewTodayAdapter = new FavouriteAdapter(this.activity, dataListToday, ListItemSizeTypeEnum.SCREEN_2_7_10);
        recyclerViewToday.setAdapter(recyclerViewTodayAdapter);

        // Read back from the RecyclerView so onPause saves state from the layout manager actually
        // in use.
        recyclerViewLayoutManagerToday = recyclerViewToday.getLayoutManager();

        // This local handler, not the field of the same name, is the one the load thread signals;
        // it is created on the UI thread, so handleMessage hides the load-more spinner there.
        final Handler loadMoreHandler = new Handler() {
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
            }
        };

        // load the next page once the list cannot scroll further down
        recyclerViewToday.clearOnScrollListeners();
        // The listeners were cleared just above, so repeated onResume calls leave one loader on
        // the same RecyclerView rather than stacking several.
        recyclerViewToday.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false at the bottom edge and also when all content
                // fits on screen; each such scroll-state change starts its own load thread.
                if (!recyclerView.canScrollVertically(1)) {
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                // pageToday is incremented before the call, so with pageToday at 1
                                // after the first fetch this requests page 2, and lastToday
                                // carries the cursor from the previous page.
                                Page<Book> page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null, null, StudyEnglishActivity.CATEGORY_TODAY, null, null, ++StudyEnglishActivity.this.pageToday, StudyEnglishActivity.this.getPageSize(), lastToday, SearchMode.ALMOST);

                                // An empty page leaves the cursor where it was, so a further
                                // scroll asks again after the same document.
                                if (page.getRows().size() > 0) {
                                    StudyEnglishActivity.lastToday = page.getLast();
                                }
                                StudyEnglishActivity.this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Appended on the UI thread because the adapter reads this
                                        // same list; books already shown are skipped.
                                        addDataItem(dataListToday, page.getRows(), false);
                                        recyclerViewTodayAdapter.notifyDataSetChanged();
                                        showResultToday();
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Sent after success or failure, so the load-more spinner is
                                // hidden either way; it may be handled before the runnable above
                                // has appended the rows.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // Posted on every scroll-state change, not only at the end; onMessageEvent
                // receives it on the main thread and toggles the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });
        fetchDataListToday(handler);
        try {
            // Restoring after the adapter and layout manager are set lets a reused list return to
            // the position saved in onPause.
            if (StudyEnglishActivity.recyclerViewStateToday != null) {
                recyclerViewLayoutManagerToday.onRestoreInstanceState(StudyEnglishActivity.recyclerViewStateToday);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * When the shared list already holds books it only signals the handler and returns, so later
     * visits show them without a network call. Otherwise a new thread loads page 1: offline shows
     * an error dialog, else the page comes from BookCacheService if it returns one, else from the
     * search, whose rows are then saved.
     */
    private void fetchDataListToday(final Handler handler) {
        if (!CollectionUtils.isEmpty(dataListToday)) {
            Message msg = new Message();
            handler.sendMessage(msg);
            return;
        }

        progressToday.setVisibility(View.VISIBLE);

        new Thread() {

            public void run() {
                try {
                    // The offline check comes before the cache read, so with no network even
                    // cached books are not shown on a first visit.
                    if (getNetwork(activity) == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        Message msg = new Message();
                        handler.sendMessage(msg);
                        // Returning inside try still runs finally, so the spinner is hidden and
                        // the handler gets a second message.
                        return;
                    }

                    pageToday = 1;

                    // The TypeToken tells the cache service the element type of the stored list; a
                    // null page is handled as a cache miss and falls through to the search.
                    Page<Book> page = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_MOST_STAR_STUDY_ENGLISH_", Const._1_HOUR, new TypeToken<List<Book>>() {
                    });
                    if (page == null) {
                        page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null, null, StudyEnglishActivity.CATEGORY_TODAY, null, null, StudyEnglishActivity.this.pageToday, StudyEnglishActivity.this.getPageSize(), lastToday, SearchMode.ALMOST);
                        // Only the rows are saved under this key.
                        BookCacheService.getInstance().saveCacheData(StudyEnglishActivity.this.activity, "LAST_DATA_MOST_STAR_STUDY_ENGLISH_", page.getRows());
                    }


                    final List<Book> rows = page.getRows();

                    if (page.getRows().size() > 0) {
                        StudyEnglishActivity.lastToday = page.getLast();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(dataListToday, rows, false);
                            recyclerViewTodayAdapter.notifyDataSetChanged();
                            showResultToday();
                            progressToday.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Hidden again from finally, so the spinner goes away even when the load
                    // throws before the UI runnable is posted.
                    hideProgressBar(progressToday);
                    Message msg = new Message();
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Saves the list's scroll position into the static field so the next initDataListToday can
     * restore it, even in a new instance.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            // get recycle view state
            if (recyclerViewLayoutManagerToday != null) {
                StudyEnglishActivity.recyclerViewStateToday = recyclerViewLayoutManagerToday.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * All view setup runs here, so listeners, ads and the list are rebuilt each time the activity
     * resumes; any exception is logged instead of ending the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            initView();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }


    /**
     * Registers for OnScrollAtEndEvent while started; onStop unregisters, so events posted while
     * stopped are not delivered here.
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
     * Skips a null list and any book already present by equals, so reloading the same page adds
     * nothing; addTop true inserts at index 0, false appends. Each contains call scans the whole
     * list, so adding m books to n costs about n times m comparisons.
     */
    private void addDataItem(List<Book> dataList, Book item, boolean addTop) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(item)) {
            return;
        }

        if (addTop) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    /**
     * Adds each item in order through the single-item version. Example: list [A, B] with items [B,
     * C] and addTop false gives [A, B, C]; with addTop true it gives [C, A, B], since each insert
     * goes to index 0.
     */
    private void addDataItem(List<Book> dataList, List<Book> items, boolean addTop) {
        for (Book item : items) {
            addDataItem(dataList, item, addTop);
        }
    }


    /**
     * Same rule as the Book version, applied to categories by equals.
     */
    private void addDataItemCategory(List<Category> dataList, Category item, boolean addTop) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(item)) {
            return;
        }

        if (addTop) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    private void addDataItemCategory(List<Category> dataList, List<Category> items, boolean addTop) {
        for (Category item : items) {
            addDataItemCategory(dataList, item, addTop);
        }
    }

    /**
     * Posts the hide to the UI thread, so the background fetch thread can call it.
     */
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
     * Devices whose isTablet boolean resource is true get PAGE_SIZE_25, others PAGE_SIZE_15; if
     * the resource lookup throws, PAGE_SIZE_15 is used.
     */
    private int getPageSize() {
        try {
            return this.getResources().getBoolean(R.bool.isTablet) ? Const.PAGE_SIZE_25 : Const.PAGE_SIZE_15;
        } catch (Exception e) {
            return Const.PAGE_SIZE_15;
        }
    }

    /**
     * canScrollVertically(-1) is false only at the top, so the button hides there and shows once
     * the list has moved down from its first row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            if (!recyclerViewToday.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkShowAds(Activity activity) {
        String version = AppUtils.getVersion();
        boolean isFilterCopyright = ConfigCacheService.isFilterCopyright(version);
        if (isFilterCopyright) {
            return;
        }


        boolean isPremium = SubscriptionPlanService.hasRegistered();
        if (!isPremium) {
            FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this.activity, adViewContainerBottom, R.string.tamarind_home_top_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

}
