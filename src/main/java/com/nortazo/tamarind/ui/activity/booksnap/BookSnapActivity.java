/*
 * Shows a swipeable pager of book cards over a randomly tinted background, and fills it on worker
 * threads from a search service that pages with a Firestore document cursor. Each request
 * alternates between newest and most-starred ordering, and may be narrowed to one or two random
 * favourite categories. The book list, cursor, selected index, adapter and load flags are static,
 * so they outlive the activity, and a recreated screen reuses the books already loaded instead of
 * fetching them again. onResume builds the pager, and its page-change callback asks for more books
 * near the end. EventBus events, delivered only between onStart and onStop, drive retry loads, the
 * load-more spinner and background colour changes.
 */
package com.nortazo.tamarind.ui.activity.booksnap;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.ColorSettingInReel;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RealmFavouriteCategory;
import com.nortazo.tamarind.model.SearchMode;
import com.nortazo.tamarind.model.event.OnChangeSnapBackgroundColorEvent;
import com.nortazo.tamarind.model.event.OnLoadMoreDoneEvent;
import com.nortazo.tamarind.model.event.OnLoadMoreEvent;
import com.nortazo.tamarind.repository.FavouriteCategoryRepository;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.activity.booksnap.listview.BookSnapAdapter;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookSnapActivity extends NoInternetBarActivity {

    private Activity activity;

    /**
     * Computed once per process by adjustMarginBottom; once present, later instances skip the
     * measurement.
     */
    public static Optional<Integer> marginBottom = Optional.empty();

    /**
     * Search cursor holding the last document of the most recent non-empty result, passed to the
     * next search so it continues after it; static, so it persists together with the list.
     */
    private static DocumentSnapshot lastDocument = null;
    /**
     * Shared by every instance of this activity. The adapter is handed this same list, and
     * addDataItem changes it only on the UI thread.
     */
    private static List<Book> dataListBookSnap = new ArrayList<>();
    /**
     * Saved on every page change and restored in onResume, so a returning user lands on the same
     * card.
     */
    private static int lastBookSnapIdx = 0;
    /**
     * Static, so onDestroy can tell whether the adapter still belongs to the pager of the instance
     * being destroyed.
     */
    private static BookSnapAdapter bookSnapAdapter;
    private static String lastBookSnapCover = null;

    /**
     * Gradient settings keyed 0 to COLOR_SIZE-1, rebuilt by randomColor on every onCreate.
     */
    public static Map<Integer, ColorSettingInReel> colorCache = new ConcurrentHashMap<>();
    public static int COLOR_SIZE = 1000;
    public static Map<String, Integer> categoryHeightCache = new ConcurrentHashMap<>();
    public static Optional<Integer> categoryHeightOneLine = Optional.empty();

    /**
     * Reset to 1 by the first fetch and pre-incremented by each load-more, so the first load-more
     * asks for page 2.
     */
    private int page = 1;

    /**
     * Lets only one load-more run at a time; each exit path of that thread sets it back to false,
     * otherwise no further page could load.
     */
    private static AtomicBoolean isLoadingMore = new AtomicBoolean(false);
    /**
     * Selects the ordering of the next search; every request flips it, so consecutive requests
     * alternate between newest and most-starred. onCreate seeds it randomly.
     */
    private static AtomicBoolean isLoadNewest =  new AtomicBoolean(true);
    /**
     * True after a load-more that returned nothing; it stops a second automatic retry in a row.
     */
    private boolean lastLoadMoreEmpty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_book_snap);

        activity = this;

        // colorCache must be filled before doSnapChangeHomeCover reads entry 0 below.
        randomColor();

        adjustOrientation();
        setAdjustLightStatusBar(false);

        setAdjustMarginBottom(false);
        adjustMarginBottom();
        doSnapChangeHomeCover();
        isLoadNewest.set(new Random().nextBoolean());
    }

    private void initView() {
        // The callback returns false and does nothing, so the completion messages sent by
        // fetchDataListBookSnap have no further effect.
        initBookSnap(activity, new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                return false;
            }
        }));
    }

    private NetworkInfo getNetwork(Activity activity) {
        // A null active network is treated as offline by both fetch paths.
        return  ((ConnectivityManager) activity.getSystemService(activity.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    private void adjustOrientation() { }

    private ProgressBar progressBookSnap;
    private ProgressBar progressLoadMore;
    private LinearLayout layoutBookSnap;
    private ViewPager2 viewPagerBookSnap;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;

    private void initBookSnap(final Activity activity, final Handler whenDone) {
        // These views must be found before showResultBookSnap runs, because it toggles
        // layoutBookSnap.
        progressBookSnap = activity.findViewById(R.id.progressBookSnap);
        layoutBookSnap = activity.findViewById(R.id.layoutBookSnap);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);

        // Show already loaded results first
        showResultBookSnap();

        initDataListBookSnap(activity, whenDone);

    }

    private void initDataListBookSnap(Activity activity, final Handler whenDone) {
        viewPagerBookSnap = activity.findViewById(R.id.bookSnapContainer);

        // A new adapter over the same static list is built on every resume and replaces the static
        // reference.
        bookSnapAdapter = new BookSnapAdapter(this, this.activity, dataListBookSnap, viewPagerBookSnap);
        viewPagerBookSnap.setAdapter(bookSnapAdapter);
        // Keeps three cards on each side of the current one laid out, so neighbours are ready
        // while swiping.
        viewPagerBookSnap.setOffscreenPageLimit(3);
        viewPagerBookSnap.setClipChildren(false);
        viewPagerBookSnap.setClipToPadding(false);

        // ViewPager2's first child is its internal RecyclerView; turning overscroll off there
        // removes the edge glow at the first and last card.
        viewPagerBookSnap.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);

        viewPagerBookSnap.setCurrentItem(lastBookSnapIdx);

        // This runs on every resume against the same pager, so the old callback is removed first;
        // otherwise callbacks would pile up and each page change would trigger several loads.
        if (pageChangeCallback != null) {
            viewPagerBookSnap.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                try {
                    lastBookSnapIdx = viewPagerBookSnap.getCurrentItem();

                    // Loads more once the selection is within half a page of the end. For example,
                    // with 20 books and Const.PAGE_SIZE_10 / 2 equal to 5, index 16 triggers a
                    // load and index 15 does not.
                    if (lastBookSnapIdx > dataListBookSnap.size() - Const.PAGE_SIZE_10 / 2) {
                        // Repeated triggers while a load is running are ignored by the
                        // isLoadingMore guard.
                        loadMorePage();
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        };
        viewPagerBookSnap.registerOnPageChangeCallback(pageChangeCallback);

        fetchDataListBookSnap(whenDone);

    }

    private void showResultBookSnap() {

        // CollectionUtils.isEmpty also treats a null list as empty.
        if (CollectionUtils.isEmpty(dataListBookSnap)) {
            layoutBookSnap.setVisibility(View.GONE);
        } else {
            // Null before the first initDataListBookSnap and after onDestroy; in that case only
            // the visibility changes.
            if (bookSnapAdapter != null) {
                bookSnapAdapter.setDataList(dataListBookSnap);
                bookSnapAdapter.notifyDataSetChanged();
            }

            layoutBookSnap.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Fetches the first page on a worker thread, but only while the list is empty, and messages
     * whenDone when it finishes.
     */
    private void fetchDataListBookSnap(final Handler whenDone) {

        // Skip fetching when data is already loaded
        if (!CollectionUtils.isEmpty(dataListBookSnap)) {
            whenDone.sendMessage(new Message());
            return;
        }

        // Shown on the UI thread; the worker hides it again in its UI update and in finally.
        progressBookSnap.setVisibility(View.VISIBLE);

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {

                    // When offline, shows the error dialog on the UI thread and stops; the list
                    // stays empty, so the next resume tries again.
                    if (getNetwork(activity) == null) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        whenDone.sendMessage(new Message());
                        return;
                    }

                    // Restarts page numbering; lastDocument is not reset, so the search still
                    // receives whatever cursor is held from earlier results.
                    page = 1;
                    // Pick up to two random favourite categories
                    Set<String> categoryIds = new HashSet<>();

                    try {
                        FavouriteCategoryRepository favouriteCategoryRepository = new FavouriteCategoryRepository(MyApplication.getAppContext().getApplicationContext());
                        // Only the first Const.PAGE_SIZE_10 favourites can be picked.
                        Page<RealmFavouriteCategory> resultCategories = favouriteCategoryRepository.getAll(0, Const.PAGE_SIZE_10);
                        List<String> resultIds = new ArrayList<>();
                        for (RealmFavouriteCategory realmFavouriteCategory : resultCategories.getRows()) {
                            resultIds.add(realmFavouriteCategory.getId());
                        }
                        int sizeA = resultIds.size();
                        Random r = new Random();
                        // With no favourites, nextInt(0) throws IllegalArgumentException; the
                        // catch leaves the set empty, and the search is then called with null
                        // categories.
                        int randomIndex1 = r.nextInt(sizeA);
                        int randomIndex2 = r.nextInt(sizeA);
                        categoryIds.add(resultIds.get(randomIndex1));
                        categoryIds.add(resultIds.get(randomIndex2));
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
                    }

                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    Page pageable = new Page(0, Const.PAGE_SIZE_10);

                    Page<Book> result = null;

                    if (isLoadNewest.get()) {
                        // The first page asks for Const.PAGE_SIZE_3 books, while load-more pages
                        // ask for Const.PAGE_SIZE_10.
                        result = newsSearchService.searchBookNewest(null, null, (categoryIds.size() > 0) ? new ArrayList<>(categoryIds) : null, null, null, page, Const.PAGE_SIZE_3, lastDocument, SearchMode.ALMOST);
                    } else {
                        result = newsSearchService.searchBookMostStar(null, null, (categoryIds.size() > 0) ? new ArrayList<>(categoryIds) : null, null, null, page, Const.PAGE_SIZE_3, lastDocument, SearchMode.ALMOST);
                    }

                    // Flipped so the next request, first or load-more, uses the other ordering.
                    isLoadNewest.set(!isLoadNewest.get());

                    final Page<Book> fetched = result;

                    // Only a non-empty result moves the cursor. An empty one keeps it and posts
                    // OnLoadMoreEvent, which the subscriber turns into a loadMorePage call that
                    // uses the flipped ordering.
                    if (result.getRows().size() > 0) {
                        lastDocument = result.getLast();
                    } else {
                        EventBusUtils.post(new OnLoadMoreEvent());
                    }

                    // The list and views change only on the UI thread, because the adapter reads
                    // the same list.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            addDataItem(fetched.getRows(), false);
                            showResultBookSnap();
                            progressBookSnap.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs on every path, including the offline return and exceptions, so the
                    // spinner is hidden even after a failure.
                    hideProgressBar(progressBookSnap);
                    whenDone.sendMessage(new Message());
                }
            }
        };
        thread.start();
    }


    /**
     * Appends the next page on a worker thread. It picks categories and flips the ordering the
     * same way as the first fetch, but uses the full page size, the next page number and the
     * stored cursor.
     */
    private void loadMorePage() {

        // Atomic test-and-set: if a load is already running the call returns at once; otherwise
        // this thread owns the flag until it resets it.
        if (!isLoadingMore.compareAndSet(false, true)) {
            return;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    isLoadingMore.set(true);
                    // Posted while the flag is true, so the subscriber shows the load-more
                    // spinner.
                    EventBusUtils.post(new OnLoadMoreDoneEvent());

                    if (getNetwork(activity) == null) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        // Cleared before the event is posted, so the subscriber hides the spinner.
                        isLoadingMore.set(false);
                        EventBusUtils.post(new OnLoadMoreDoneEvent());
                        return;
                    }

                    // Pick up to two random favourite categories
                    Set<String> categoryIds = new HashSet<>();

                    try {
                        FavouriteCategoryRepository favouriteCategoryRepository = new FavouriteCategoryRepository(MyApplication.getAppContext().getApplicationContext());
                        Page<RealmFavouriteCategory> resultCategories = favouriteCategoryRepository.getAll(0, Const.PAGE_SIZE_10);
                        List<String> resultIds = new ArrayList<>();
                        for (RealmFavouriteCategory realmFavouriteCategory : resultCategories.getRows()) {
                            resultIds.add(realmFavouriteCategory.getId());
                        }
                        int sizeA = resultIds.size();
                        Random r = new Random();
                        int randomIndex1 = r.nextInt(sizeA);
                        int randomIndex2 = r.nextInt(sizeA);
                        categoryIds.add(resultIds.get(randomIndex1));
                        categoryIds.add(resultIds.get(randomIndex2));

                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
                    }

                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    Page pageable = new Page(0, Const.PAGE_SIZE_10);

                    Page<Book> result = null;

                    if (isLoadNewest.get()) {
                        // page is incremented before the call, so it rises by one on every
                        // attempt, whether or not the request succeeds.
                        result = newsSearchService.searchBookNewest(null, null, (categoryIds.size() > 0) ? new ArrayList<>(categoryIds) : null, null, null, ++page, Const.PAGE_SIZE_10, lastDocument, SearchMode.ALMOST);
                    } else {
                        result = newsSearchService.searchBookMostStar(null, null, (categoryIds.size() > 0) ? new ArrayList<>(categoryIds) : null, null, null, ++page, Const.PAGE_SIZE_10, lastDocument, SearchMode.ALMOST);
                    }

                    isLoadNewest.set(!isLoadNewest.get());
                    final Page<Book> fetched = result;

                    if (result.getRows().size() > 0) {
                        lastDocument = result.getLast();
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(fetched.getRows(), false);
                            showResultBookSnap();
                            // Cleared only after the books are added. Until this runnable runs,
                            // page changes still see the flag set and cannot start an overlapping
                            // load.
                            isLoadingMore.set(false);
                            EventBusUtils.post(new OnLoadMoreDoneEvent());
                            // An empty page asks once for another page, which uses the other
                            // ordering; a second empty page in a row asks no more.
                            if (fetched.getRows().size() == 0 && !lastLoadMoreEmpty) {
                                EventBusUtils.post(new OnLoadMoreEvent());
                            }
                            // Remembered for the next completion; a non-empty page allows the
                            // single retry again.
                            lastLoadMoreEmpty = fetched.getRows().size() == 0;
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    // Cleared on failure too, otherwise no later load could start.
                    isLoadingMore.set(false);
                    EventBusUtils.post(new OnLoadMoreDoneEvent());
                }
            }
        };
        thread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Rebuilds the pager on every resume, the first included; books loaded earlier appear
            // at once, and only an empty list leads to a network fetch.
            initView();

            try {
                // Restores the saved card without animation.
                viewPagerBookSnap.setCurrentItem(lastBookSnapIdx,false);
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so this activity does not receive events posted while it
        // is stopped.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Clears the static adapter only if this activity's pager still uses it; a newer instance
        // that built its own adapter keeps it.
        if (viewPagerBookSnap != null && viewPagerBookSnap.getAdapter() == bookSnapAdapter) {
            bookSnapAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            Animatoo.INSTANCE.animateSlideRight(activity);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLoadMoreDoneEvent event) {
        try {
            if (isLoadingMore.get()) {
                progressLoadMore.setVisibility(View.VISIBLE);
            } else {
                progressLoadMore.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLoadMoreEvent event) {
        try {
            loadMorePage();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChangeSnapBackgroundColorEvent event) {
        try {
            // A window height of 0 is passed on to the gradient orientation helper.
            changeBackgroundColor(event.getColor(), 0);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }







    /**
     * Skips a book that the list already contains, as judged by Book.equals, so overlapping pages
     * do not repeat cards. Every call here passes false, so books are appended.
     */
    private void addDataItem(Book book, boolean isAddAtTop) {
        if (dataListBookSnap == null) {
            return;
        }
        if (dataListBookSnap.contains(book)) {
            return;
        }
        if (isAddAtTop) {
            dataListBookSnap.add(0, book);
        }  else {
            dataListBookSnap.add(book);
        }
    }

    private void addDataItem(List<Book> books, boolean isAddAtTop) {
        for (Book book : books) {
            addDataItem(book, isAddAtTop);
        }
    }




    private void hideProgressBar(final ProgressBar progress) {
        try {
            // Posts the change to the UI thread, so worker threads can call this method.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) { }
    }

    private ConstraintLayout mainContainer;
    @Override
    public void adjustMarginBottom() {
        try {
            // Static, so only the first instance since process start measures.
            if (marginBottom.isPresent()) {
                return;
            }
            mainContainer = activity.findViewById(R.id.mainContainer);
            final View rootView = mainContainer.getRootView();
            // Initial value taken before layout; the listener below may replace it once real sizes
            // are known.
            marginBottom = Optional.of((int) UIUtils.getNavigationBarHeight(activity, rootView, 26));

            mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                // Removed on the first layout, so the check runs once.
                                mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // Only phones in portrait are re-checked, and the screen values
                                // come from MainActivity.mainActivityInstance rather than from
                                // this activity.
                                if (!UIUtils.isTablet(MainActivity.mainActivityInstance)
                                        && !UIUtils.isLandscape(MainActivity.mainActivityInstance)) {

                                    int screenHeight = UIUtils.getScreenShowHeight(MainActivity.mainActivityInstance);

                                    int currentNavigationBarHeight = UIUtils.getNavigationBarHeight(rootView);

                                    // If the visible screen is taller than the container minus the
                                    // status and navigation bars, the margin is replaced with the
                                    // alternative navigation bar height that UIUtils reports.
                                    if (screenHeight > mainContainer.getHeight() - UIUtils.getStatusBarHeight(MainActivity.mainActivityInstance) - currentNavigationBarHeight) {
                                        float navigationXiaomi = UIUtils.getNavigationBarHeightXiaomi(MainActivity.mainActivityInstance);
                                        if (marginBottom.get() != (int) navigationXiaomi) {
                                            marginBottom = Optional.of((int) navigationXiaomi);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }



    private LinearLayout layoutBackground;

    private void doSnapChangeHomeCover() {
        // Entry 0 of the shuffled cache colours the background at start.
        ColorSettingInReel colorSettingInReel = colorCache.get(0);
        changeBackgroundColor(colorSettingInReel, 0);
    }

    private void randomColor() {
        // Math.random() * 16777215.0 gives a value from 0 to 16777214, and the OR with 0xFF000000
        // sets the alpha byte to full, e.g. 0x00123456 becomes 0xFF123456.
        for (int i = 0; i < COLOR_SIZE; i++){
            int color1,color2,color3,color4;
            // Random opaque RGB colors
            color1 = (int) (Math.random() * 16777215.0) | 0xFF000000;
            color2 = (int) (Math.random() * 16777215.0) | 0xFF000000;
            color3 = (int) (Math.random() * 16777215.0) | 0xFF000000;
            color4 = 0xFF000000 | (int) (Math.random() * 16777215.0);
            ColorSettingInReel setting = new ColorSettingInReel(color1);
            setting.setColor1(color1);
            setting.setColor2(color2);
            setting.setColor3(color3);
            setting.setColor4(color4);
            setting.setColorGradient(true);
            colorCache.put(i, setting);
        }

        // Copies the values, shuffles them and writes them back under keys 0 to COLOR_SIZE-1, so
        // each key gets another randomly generated entry.
        List<ColorSettingInReel> values = new ArrayList<>(colorCache.values());
        Collections.shuffle(values);
        for (int i = 0; i < COLOR_SIZE; i++){
            colorCache.put(i, values.get(i));
        }

    }

    private void changeBackgroundColor(ColorSettingInReel colorSettingInReel, int windowHeight) {
        try {
            // Looked up on each call, so this works from onCreate before any other view field is
            // set.
            layoutBackground = activity.findViewById(R.id.layoutBackground);

            if (colorSettingInReel.isColorGradient()) {
                int[] colors = {colorSettingInReel.getColor1(), colorSettingInReel.getColor2(), colorSettingInReel.getColor3(), colorSettingInReel.getColor4()};
                GradientDrawable layoutBackgroundGradient = new GradientDrawable(BookSnapAdapter.randomGradientOrientation(windowHeight), colors);
                float[] radii = new float[8];
                float cornerRadius = 30f;
                for (int i = 0; i < 8; i++) {
                    radii[i] = cornerRadius;
                }
                layoutBackgroundGradient.setCornerRadii(radii);
                layoutBackgroundGradient.setCornerRadius(0f);
                layoutBackground.setBackground(layoutBackgroundGradient);
            } else {
                // Settings without a gradient repeat color1, which gives a solid fill through the
                // same drawable type.
                int[] colors = {colorSettingInReel.getColor1(), colorSettingInReel.getColor1()};
                GradientDrawable layoutBackgroundGradient = new GradientDrawable(BookSnapAdapter.randomGradientOrientation(windowHeight), colors);
                layoutBackground.setBackground(layoutBackgroundGradient);
            }

            // The alpha of 0.33 keeps the tint faint behind the cards.
            layoutBackground.setAlpha(0.33f);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
