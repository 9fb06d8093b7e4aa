package com.nortazo.tamarind.ui.home.all;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.nortazo.tamarind.BookChartActivity;
import com.nortazo.tamarind.BookRelatedActivity;
import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.ExtendBookActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.StudyEnglishActivity;
import com.nortazo.tamarind.UserCollectionActivity;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Collection;
import com.nortazo.tamarind.model.ListItemSizeTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RealmFavouriteCategory;
import com.nortazo.tamarind.model.RealmReadingBook;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.RealmSuggestionBook;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.model.TopTypeEnum;
import com.nortazo.tamarind.model.event.OnChangeHighlightImageEvent;
import com.nortazo.tamarind.model.event.OnDownloadingFileReadyEvent;
import com.nortazo.tamarind.model.event.OnFetchRecentBookEvent;
import com.nortazo.tamarind.model.event.OnFetchSuggestionBookEvent;
import com.nortazo.tamarind.model.event.OnSaveSuggestionBookEvent;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.repository.FavouriteCategoryRepository;
import com.nortazo.tamarind.repository.ReadingBookRepository;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.repository.SuggestionBookRepository;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.HomeSettingService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.activity.bookdetail.DownloadItemBottomDialog;
import com.nortazo.tamarind.ui.activity.booksnap.BookSnapActivity;
import com.nortazo.tamarind.ui.common.AppShareData;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.community.CommunityActivity;
import com.nortazo.tamarind.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.tamarind.ui.home.all.highlight.HighlightAdapter;
import com.nortazo.tamarind.ui.home.continuousreading.BookReadingHistoryActivity;
import com.nortazo.tamarind.ui.home.continuousreading.listview.ContinuousReadingAdapter;
import com.nortazo.tamarind.ui.quotations.activity.home.QuotationsSlideShowActivity;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.BookTokUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home tab with a highlight carousel, a continuous-reading row, a "today" row and five category
 * rows. Book lists, paging cursors and saved scroll states are static, so they outlive a
 * rebuilt view. A fetch method that finds its list already filled only signals completion and
 * leaves the data as it is. Data is loaded from onResume, not onCreateView, so rows stay hidden
 * until the chain in initChildViewData fills them.
 */
public class AllFragment extends Fragment {

    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    private AllViewModel viewModel;
    private View root;
    private Activity activity;
    private FloatingActionButton btnTiktok;
    private FloatingActionButton btnPlay;
    private FloatingActionButton btnMoveToTop;
    private NestedScrollView scrollView;

    /**
     * Opaque category ids for the first category row. They are the category filter for
     * searchBookMostStar and, serialized to JSON, the relatedId extra when the row's see-all link
     * opens BookRelatedActivity. Arrays.asList returns a fixed-size list, so add or remove on it
     * throws UnsupportedOperationException.
     */
    public static List<String> CATEGORY_TRUYEN = Arrays.asList("72d0270c218ed19fd01569969eede61c"
            , "19959ffcb44d6148e7de73cc7a681e2c"
            , "b44e54ed97958c63d1fb7dec04cb48a2"
            , "74b5cdfb0fbdb522f4cfe494f16808c4"
            , "b0d40f6278264802f8ef319f1f5d0073");

    /**
     * Category ids for the second row, used the same way as CATEGORY_TRUYEN: as the
     * searchBookMostStar filter and as the JSON relatedId for its see-all screen.
     */
    public static List<String> CATEGORY_KINHTE = Arrays.asList("18e15d05c0a5217564f65a6972bc794b"
            , "19cd7e99d9dafb5ec74550db1bb3c285"
            , "2896e148f3011a173a1371898b8a2ebc"
            , "392b6589219e9198c080988543775caf"
            , "3f05d89cac1682092a41c67378d8cb45"
            , "6714ba5e09bb23cf47b9deb4f0b089b9"
            , "7ec475daee008b9396bff56e1580d3a9"
            , "8086ae3ed3f650970a2b905a3ddfba62"
            , "8c3ff6835bbc3bfce3b22757fefbad4e"
            , "8fea275db0e74b560434fe035e55e7fb"
            );

    /**
     * Category ids for the third row. They are the filter for its most-starred query and the
     * relatedId of its see-all screen.
     */
    public static List<String> CATEGORY_YHOC = Arrays.asList("9f54432b4cf4fddb8268d369d33bf806"
            , "a02b7b623fb62394f3994652d587e955"
            , "b2e04e7ec5584684c5b80fc30fcf4749"
            , "f2d4271de089ff9edc829acbdab26054");

    /**
     * Category ids for the fourth row. They are the filter for its most-starred query and the
     * relatedId of its see-all screen.
     */
    public static List<String> CATEGORY_VANHOCTRONGNUOC = Arrays.asList("0f043256d396aad7946782e74fa093f4"
            , "26e2900d08d71f78719396522fb50fe1"
            , "28b704879e9bb69d349e6f6794bf73d2"
            , "3df81196bd96f58b08870bff5abb42b7"
            , "41c43fe6eb774e62625da40056a49785"
            , "4962cd44dc5349cde65a57e833ff8c0b"
            , "77a0772426cec974384e728f32de9af3"
            , "8d32cb714d84814b4090ea61cdca6435"
            , "92dc9c2d65bc0e6e2e9eafbf49f5ae2a"
            , "bdd11b711d8d43f93e493ff357df52ab");

    /**
     * Category ids for the fifth row. They are the filter for its most-starred query and the
     * relatedId of its see-all screen.
     */
    public static List<String> CATEGORY_VANHOCNUOCNGOAI = Arrays.asList("3b5bb4b0730ef920f3db42a46e802d79"
            , "468bd9e22583ad0e708e8d2c8c67dd37"
            , "5fc28d160b3600a64ae81049c8050ffd"
            , "75fd0db66fa4caf904b3858346aa418b"
            , "8b1c83359a19efacdac02d3ea681929e"
            , "8d3326360fb2468f0aff49fa3f7facb0"
            , "99ad9a3efb69b5a7a15c80d786f82fb5"
            , "9d045ec249568db851d8bce77a9eaac3"
            , "a1cda8aeedb5c378cdce188a7e7eb987"
            , "a23904bb74dc6a1e57fb8e7c161460c6");

    public static List<String> CATEGORY_SGK = Arrays.asList("22f08a4bba10554a7f59f5225f267737"
            , "0521a28bad26ead158e2b52c6cefb8f1"
            , "d11d6ad8401127d555a1da23b19f44bd"
    );

    public static List<String> CATEGORY_TRUYENMA = Arrays.asList("3345f668a3af46ebe92dd989032ffd5e"
            , "c4236ae1169f825f209580f220e82072"
            , "17f9b9a4695c0ac2bbd1bb1613a5f399"
            , "777b44351745a7e94835ab31b76bfd3a"
            , "0bf577576046133c571ca19d78ecdd0c"
            , "35f578b3cf9afcae2932b3c357a58ec9"
            , "f1b5f1feb73c875b447a58ae96ea4779"
            , "d4906e87599cae6ef516c815dddd4eb8"
            , "57a0b66cdce03aba874b725c9951ee20"
    );

    /**
     * Reading-history books shown in the continuous-reading row. The adapter is built around this
     * same list object, so the list is cleared and refilled in place rather than replaced.
     */
    private static List<Book> dataListContinuousReading = new ArrayList<>();
    /**
     * First-row time of the last reading-history load. A fetch that finds the same time returns
     * without touching the UI. It starts at 0, so the first fetch always updates, including one
     * with no rows, whose time is -1.
     */
    public static long lastTimeContinuousReading = 0;
    /**
     * Reset to 0 on every fetch and passed to ReadingBookRepository as the page index, so only the
     * first page of history is ever read.
     */
    private int pageContinuousReading = 0;
    private RecyclerView recyclerViewContinuousReading;
    private LinearLayout layoutContinuousReadingParent;
    private LinearLayout layoutContinuousReading;
    private LinearLayout layoutTatCaLichSuDoc;
    private ContinuousReadingAdapter recyclerViewContinuousReadingAdapter;


    /**
     * Books for the highlight carousel. The list is static so a rebuilt view reuses it, and it is
     * only filled while it is empty.
     */
    private static List<Book> dataListHighlight = new ArrayList<>();
    private HighlightAdapter highlightAdapter;
    private LinearLayout layoutHighlight;
    /**
     * Static so that sliderRunnable and the page callback always reach the pager of the most
     * recently built view.
     */
    private static ViewPager2 viewPagerHighlight;
    private ProgressBar progressHighlight;
    /**
     * Last selected carousel page. onPageSelected updates it, and the next initDataListHighlight
     * and sliderRunnable read it back, so the carousel resumes where it stopped.
     */
    private static int lastHighlightIdx = 0;

    /**
     * Paging cursor passed to searchBookNewest as the document to start after. It is replaced only
     * when a page comes back with rows, so an empty page keeps the previous cursor.
     */
    private static DocumentSnapshot lastToday = null;
    /**
     * Reset to 1 before every query, so the today row always requests the first page, with
     * lastToday as its cursor.
     */
    private int pageToday = 1;
    private static List<Book> dataListToday = new ArrayList<>();
    private RecyclerView recyclerViewToday;
    private RecyclerView.LayoutManager recyclerViewLayoutManagerToday;
    /**
     * Scroll position of the today row. onPause saves it and initDataListToday restores it into
     * the new layout manager, which keeps the position across view rebuilds.
     */
    private static Parcelable recyclerViewStateToday;
    private LinearLayout layoutToday;
    private ProgressBar progressToday;
    private FavouriteAdapter recyclerViewTodayAdapter;


    /**
     * Same set of fields as the today row: a static cursor, a page number reset to 1, a static
     * list and a static saved scroll state, plus per-view widgets. The four category rows below
     * repeat this pattern.
     */
    private static DocumentSnapshot lastTruyenHayNhat = null;
    private int pageTruyenHayNhat = 1;
    private static List<Book> dataListTruyenHayNhat = new ArrayList<>();
    private RecyclerView recyclerViewTruyenHayNhat;
    private RecyclerView.LayoutManager recyclerViewLayoutManagerTruyenHayNhat;
    private static Parcelable recyclerViewStateTruyenHayNhat;
    private LinearLayout layoutTatCaTruyen;
    private LinearLayout layoutTruyenHayNhat;
    private ProgressBar progressTruyenHayNhat;
    private LinearLayout layoutTruyenParent;
    private FavouriteAdapter recyclerViewTruyenHayNhatAdapter;

    private static DocumentSnapshot lastKinhTe = null;
    private int pageKinhTe = 1;
    private static List<Book> dataListKinhTe = new ArrayList<>();
    private RecyclerView recyclerViewKinhTe;
    private RecyclerView.LayoutManager recyclerViewLayoutManagerKinhTe;
    private static Parcelable recyclerViewStateKinhTe;
    private LinearLayout layoutTatCaKinhTe;
    private LinearLayout layoutKinhTe;
    private ProgressBar progressKinhTe;
    private LinearLayout layoutKinhTeParent;
    private FavouriteAdapter recyclerViewKinhTeAdapter;


    private static DocumentSnapshot lastYHoc = null;
    private int pageYHoc = 1;
    private static List<Book> dataListYHoc = new ArrayList<>();
    private RecyclerView recyclerViewYHoc;
    private RecyclerView.LayoutManager recyclerViewLayoutManagerYHoc;
    private static Parcelable recyclerViewStateYHoc;
    private LinearLayout layoutTatCaYHoc;
    private LinearLayout layoutYHoc;
    private ProgressBar progressYHoc;
    private LinearLayout layoutYHocParent;
    private FavouriteAdapter recyclerViewYHocAdapter;


    private static DocumentSnapshot lastVanHocTrongNuoc = null;
    private int pageVanHocTrongNuoc = 1;
    private static List<Book> dataListVanHocTrongNuoc = new ArrayList<>();
    private RecyclerView recyclerViewVanHocTrongNuoc;
    private RecyclerView.LayoutManager recyclerViewLayoutManagerVanHocTrongNuoc;
    private static Parcelable recyclerViewStateVanHocTrongNuoc;
    private LinearLayout layoutTatCaVanHocTrongNuoc;
    private LinearLayout layoutVanHocTrongNuoc;
    private ProgressBar progressVanHocTrongNuoc;
    private LinearLayout layoutVanHocTrongNuocParent;
    private FavouriteAdapter recyclerViewVanHocTrongNuocAdapter;


    private static DocumentSnapshot lastVanHocNuocNgoai = null;
    private int pageVanHocNuocNgoai = 1;
    private static List<Book> dataListVanHocNuocNgoai = new ArrayList<>();
    private RecyclerView recyclerViewVanHocNuocNgoai;
    private RecyclerView.LayoutManager recyclerViewLayoutManagerVanHocNuocNgoai;
    private static Parcelable recyclerViewStateVanHocNuocNgoai;
    private LinearLayout layoutTatCaVanHocNuocNgoai;
    private LinearLayout layoutVanHocNuocNgoai;
    private ProgressBar progressVanHocNuocNgoai;
    private LinearLayout layoutVanHocNuocNgoaiParent;
    private FavouriteAdapter recyclerViewVanHocNuocNgoaiAdapter;

    /**
     * Delay in milliseconds between automatic carousel advances. Every page selection restarts it,
     * so a manual swipe also delays the next automatic step by the full interval.
     */
    public static final int SLIDER_INTREVAL_MILLIS = 5000;

    private Gson gson = new Gson();

    // Messages sent to this handler are ignored
    private final Handler loadMoreHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment through the deprecated ViewModelProviders API.
        viewModel = ViewModelProviders.of(this).get(AllViewModel.class);
        root = inflater.inflate(R.layout.fragment_all, container, false);

        // Cached once per view creation. Click handlers, worker threads and runOnUiThread calls
        // read this field, while the network checks call getActivity again.
        activity = getActivity();

        initView();

        return root;
    }

    /**
     * Navigation and row views are set up synchronously. The extend tile, scroll listener,
     * floating buttons and ads are wired 500 ms later on the main thread, so until then those
     * views keep their layout-defined visibility and have no listeners.
     */
    private void initView(){
        checkNavigation();

        initChildView();

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            checkExtendBook();

            checkMoveToTopBtn();

            checkSupport(root);

            checkPlay(root);

            checkShowAds(root);
        }, 500L);
    }

    /**
     * Binds every row to its static list, so rows that were already fetched reappear at once on a
     * rebuilt view. One try block covers all calls, so an exception in an early init skips every
     * later one, including checkHomeSetting and initToday.
     */
    private void initChildView(){
        try {
            initHighlight(root, new Handler());

            initTruyenHayNhat(root);

            initKinhTe(root);

            initYHoc(root);

            initVanHocTrongNuoc(root);

            initVanHocNuocNgoai(root);

            checkHomeSetting();

            initToday(root, new Handler());
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * Runs the carousel fetch first and, when it signals, the five category fetches in a fixed
     * chain, each started from the previous one's handler callback. The today row starts on its
     * own timer in parallel. Each Handler here is created on the main thread, so every callback
     * runs there even though the fetch signals it from a worker thread.
     */
    private void initChildViewData(){
        try {
            // Queued on the view, so the chain starts on the main thread once the view has been
            // attached and laid out.
            layoutHighlight.post(() -> {
                try {
                    fetchDataListHighlight(new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // A zero-delay post runs the category chain as a separate main-thread
                            // message, after this callback has returned.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                try {
                                    fetchDataListTruyenHayNhat(new Handler(new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message msg) {
                                            try {
                                                fetchDataListKinhTe(new Handler(new Handler.Callback() {
                                                    @Override
                                                    public boolean handleMessage(Message msg) {
                                                        try {
                                                            fetchDataListYHoc(new Handler(new Handler.Callback() {
                                                                @Override
                                                                public boolean handleMessage(Message msg) {
                                                                    try {
                                                                        fetchDataListVanHocTrongNuoc(new Handler(new Handler.Callback() {
                                                                            @Override
                                                                            public boolean handleMessage(Message msg) {
                                                                                try {
                                                                                    fetchDataListVanHocNuocNgoai(new Handler());
                                                                                } catch (Exception ex) {
                                                                                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                                                                                }

                                                                                // Returning false also lets the Handler's own
                                                                                // handleMessage run, which for a plain Handler does
                                                                                // nothing.
                                                                                return false;
                                                                            }
                                                                        }));
                                                                    } catch (Exception ex) {
                                                                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                                                                    }

                                                                    return false;
                                                                }
                                                            }));
                                                        } catch (Exception ex) {
                                                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                                                        }

                                                        return false;
                                                    }
                                                }));
                                            } catch (Exception ex) {
                                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                                            }

                                            return false;
                                        }
                                    }));
                                } catch (Exception ex) {
                                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                                }
                            }, 0L);

                            // The reading-history row is built 500 ms after the carousel fetch
                            // signals, through the OnFetchRecentBookEvent subscriber. It is only
                            // delivered while the fragment is registered between onStart and
                            // onStop.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                EventBusUtils.post(new OnFetchRecentBookEvent());
                            }, 500);

                            return false;
                        }
                    }));
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                }
            });

            // The today fetch starts 200 ms after this call, no matter how the chain is going. Its
            // Handler has no callback, so its completion signal drives nothing.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                fetchDataListToday(new Handler());
            }, 200);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * Shows or hides each category row's parent from the home settings. Each fetchDataList method
     * checks the same getEnableHome flag, so a hidden row is also never fetched. It runs in
     * initChildView and again on every onResume, so a settings change takes effect when the user
     * returns to this tab.
     */
    private void checkHomeSetting(){
        layoutTruyenParent = root.findViewById(R.id.layoutTruyenParent);
        layoutKinhTeParent = root.findViewById(R.id.layoutKinhTeParent);
        layoutYHocParent = root.findViewById(R.id.layoutYHocParent);
        layoutVanHocTrongNuocParent = root.findViewById(R.id.layoutVanHocTrongNuocParent);
        layoutVanHocNuocNgoaiParent = root.findViewById(R.id.layoutVanHocNuocNgoaiParent);

        if (HomeSettingService.getEnableHome1()){
            layoutTruyenParent.setVisibility(View.VISIBLE);
        } else {
            layoutTruyenParent.setVisibility(View.GONE);
        }

        if (HomeSettingService.getEnableHome2()){
            layoutKinhTeParent.setVisibility(View.VISIBLE);
        } else {
            layoutKinhTeParent.setVisibility(View.GONE);
        }

        if (HomeSettingService.getEnableHome3()){
            layoutYHocParent.setVisibility(View.VISIBLE);
        } else {
            layoutYHocParent.setVisibility(View.GONE);
        }

        if (HomeSettingService.getEnableHome4()){
            layoutVanHocTrongNuocParent.setVisibility(View.VISIBLE);
        } else {
            layoutVanHocTrongNuocParent.setVisibility(View.GONE);
        }

        if (HomeSettingService.getEnableHome5()){
            layoutVanHocNuocNgoaiParent.setVisibility(View.VISIBLE);
        } else {
            layoutVanHocNuocNgoaiParent.setVisibility(View.GONE);
        }
    }

    /**
     * Wires 14 navigation tiles. Each click plays AlphaAnimationUtils and then opens a screen.
     * Tiles that open BookRelatedActivity pass relatedType, a JSON list in relatedId,
     * relatedPrefixEnable false and a title looked up by resource name through the main activity's
     * LangUtils. Some tiles start their activity from a new worker thread and others directly in
     * the click handler, and failures are only logged.
     */
    private void checkNavigation(){
        LinearLayout layoutNavReels = root.findViewById(R.id.layoutNavReels);
        LinearLayout layoutNavSach = root.findViewById(R.id.layoutNavSach);
        LinearLayout layoutNavSachNoi = root.findViewById(R.id.layoutNavSachNoi);
        LinearLayout layoutNavTruyen = root.findViewById(R.id.layoutNavTruyen);
        LinearLayout layoutNavTruyenTranh = root.findViewById(R.id.layoutNavTruyenTranh);
        LinearLayout layoutNavTho = root.findViewById(R.id.layoutNavTho);
        LinearLayout layoutNavNgoaiVan = root.findViewById(R.id.layoutNavNgoaiVan);
        LinearLayout layoutNavTuyenTap = root.findViewById(R.id.layoutNavTuyenTap);
        LinearLayout layoutNavBxh = root.findViewById(R.id.layoutNavBxh);
        LinearLayout layoutNavDanhNgon = root.findViewById(R.id.layoutNavDanhNgon);
        LinearLayout layoutNavSachTomTat = root.findViewById(R.id.layoutNavSachTomTat);
        LinearLayout layoutNavCongDong = root.findViewById(R.id.layoutNavCongDong);
        LinearLayout layoutNavHocTiengAnh = root.findViewById(R.id.layoutNavHocTiengAnh);
        LinearLayout layoutNavShowMore = root.findViewById(R.id.layoutNavShowMore);

        checkShowMoreMenu();

        layoutNavReels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle b = new Bundle();
                            Intent i = new Intent(activity, BookSnapActivity.class);
                            i.putExtras(b);
                            activity.startActivity(i);
                            Animatoo.INSTANCE.animateSlideLeft(activity);
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                }).start();
            }
        });

        layoutNavSach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle b = new Bundle();
                            // The filter is a one-element list holding the enum name, serialized
                            // to JSON because the extra is a String.
                            List<String> bookTypes = Arrays.asList(BookType.epub.name());
                            b.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                            b.putString("relatedId", JsonUtils.objectToJson(bookTypes));
                            b.putBoolean("relatedPrefixEnable", false);
                            b.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_book"));
                            Intent i = new Intent(activity, BookRelatedActivity.class);
                            i.putExtras(b);
                            activity.startActivity(i);
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                        }
                    }
                }).start();
            }
        });

        layoutNavSachNoi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle b = new Bundle();
                            List<String> bookTypes = Arrays.asList(BookType.audio.name());
                            b.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                            b.putString("relatedId", JsonUtils.objectToJson(bookTypes));
                            b.putBoolean("relatedPrefixEnable", false);
                            b.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_book_audio"));
                            Intent i = new Intent(activity, BookRelatedActivity.class);
                            i.putExtras(b);
                            activity.startActivity(i);
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                        }
                    }
                }).start();
            }
        });

        layoutNavTruyen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle b = new Bundle();
                            List<String> bookTypes = Arrays.asList(BookType.story_epub.name());
                            b.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                            b.putString("relatedId", JsonUtils.objectToJson(bookTypes));
                            b.putBoolean("relatedPrefixEnable", false);
                            b.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_story"));
                            Intent i = new Intent(activity, BookRelatedActivity.class);
                            i.putExtras(b);
                            activity.startActivity(i);
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                        }
                    }
                }).start();
            }
        });

        layoutNavTruyenTranh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle b = new Bundle();
                    List<String> bookTypes = Arrays.asList(BookType.comic.name());
                    b.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                    b.putString("relatedId", JsonUtils.objectToJson(bookTypes));
                    b.putBoolean("relatedPrefixEnable", false);
                    b.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_comic"));
                    Intent i = new Intent(activity, BookRelatedActivity.class);
                    i.putExtras(b);
                    activity.startActivity(i);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                }
            }
        });

        layoutNavTho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle b = new Bundle();
                            List<String> bookTypes = Arrays.asList(BookType.poem.name());
                            b.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                            b.putString("relatedId", JsonUtils.objectToJson(bookTypes));
                            b.putBoolean("relatedPrefixEnable", false);
                            b.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_poem"));
                            Intent i = new Intent(activity, BookRelatedActivity.class);
                            i.putExtras(b);
                            activity.startActivity(i);
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                        }
                    }
                }).start();
            }
        });

        layoutNavNgoaiVan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle b = new Bundle();
                            b.putString("relatedType", RelatedTypeEnum.FOREIGN_LANGUAGE.name());
                            // Filters by the FOREIGN_LANGUAGE related type rather than by book
                            // type, and relatedId is still sent as a JSON list.
                            b.putString("relatedId", JsonUtils.objectToJson(Arrays.asList("")));
                            b.putBoolean("relatedPrefixEnable", false);
                            b.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_foreign"));
                            Intent i = new Intent(activity, BookRelatedActivity.class);
                            i.putExtras(b);
                            activity.startActivity(i);
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                        }
                    }
                }).start();
            }
        });

        layoutNavTuyenTap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle b = new Bundle();
                    // The collections screen gets relatedType USER_COLLECTION and a title, but no
                    // relatedId.
                    Intent i = new Intent(activity, UserCollectionActivity.class);
                    b.putString("relatedType", RelatedTypeEnum.USER_COLLECTION.name());
                    b.putBoolean("relatedPrefixEnable", false);
                    b.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_collection"));
                    i.putExtras(b);
                    activity.startActivity(i);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                }
            }
        });

        layoutNavBxh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle b = new Bundle();
                    Intent i = new Intent(activity, BookChartActivity.class);
                    i.putExtras(b);
                    activity.startActivity(i);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        layoutNavDanhNgon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle b = new Bundle();
                    Intent i = new Intent(activity, QuotationsSlideShowActivity.class);
                    i.putExtras(b);
                    activity.startActivity(i);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        layoutNavSachTomTat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle b = new Bundle();
                            List<String> bookTypes = Arrays.asList(BookType.summary_epub.name());
                            b.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                            b.putString("relatedId", JsonUtils.objectToJson(bookTypes));
                            b.putBoolean("relatedPrefixEnable", false);
                            b.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_summary_book"));
                            Intent i = new Intent(activity, BookRelatedActivity.class);
                            i.putExtras(b);
                            activity.startActivity(i);
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                }).start();
            }
        });

        layoutNavCongDong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle b = new Bundle();
                    Intent i = new Intent(activity, CommunityActivity.class);
                    i.putExtras(b);
                    activity.startActivity(i);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        layoutNavHocTiengAnh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle b = new Bundle();
                    Intent i = new Intent(activity, StudyEnglishActivity.class);
                    i.putExtras(b);
                    activity.startActivity(i);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        layoutNavShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    // Shown through the main activity's fragment manager rather than this
                    // fragment's child manager, so the dialog belongs to the activity.
                    ShowMoreMenuBottomDialog dialog = new ShowMoreMenuBottomDialog(MainActivity.mainActivityInstance);
                    dialog.show(MainActivity.mainActivityInstance.getSupportFragmentManager(), "showMoreMenuBottomDialog");
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        resizeMenu();

        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            layoutNavReels.setVisibility(View.GONE);
            layoutNavSachNoi.setVisibility(View.GONE);
            layoutNavCongDong.setVisibility(View.GONE);
            layoutNavDanhNgon.setVisibility(View.GONE);
            layoutNavHocTiengAnh.setVisibility(View.GONE);
        } else {
            layoutNavReels.setVisibility(View.VISIBLE);
            layoutNavSachNoi.setVisibility(View.VISIBLE);
            layoutNavCongDong.setVisibility(View.VISIBLE);
            layoutNavDanhNgon.setVisibility(View.VISIBLE);
            layoutNavHocTiengAnh.setVisibility(View.VISIBLE);
        }
    }

    private void checkShowMoreMenu(){
        LinearLayout layoutNavShowMore = root.findViewById(R.id.layoutNavShowMore);
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            layoutNavShowMore.setVisibility(View.GONE);
        } else {
            layoutNavShowMore.setVisibility(View.VISIBLE);
        }
    }

    private void checkExtendBook(){
        LinearLayout layoutShowExtend = root.findViewById(R.id.layoutShowExtend);
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            layoutShowExtend.setVisibility(View.GONE);
        } else {
            layoutShowExtend.setVisibility(View.VISIBLE);
        }

        layoutShowExtend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle b = new Bundle();
                    Intent i = new Intent(activity, ExtendBookActivity.class);
                    i.putExtras(b);
                    activity.startActivity(i);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Gives every tile the same width: screen width minus 20, times a density factor, divided by
     * 10. For example, a phone in portrait with width 1080 gives 1060 × 1.85 / 10 = 196.1,
     * truncated to 196. A tablet in portrait with width 1600 gives 189.6, which becomes 189 and is
     * then capped at 180. The result is written to LayoutParams.width, which is in pixels.
     */
    private void resizeMenu(){
        FlexboxLayout layoutFlexbox = root.findViewById(R.id.layoutFlexbox);
        LinearLayout layoutNavReels = root.findViewById(R.id.layoutNavReels);
        LinearLayout layoutNavSach = root.findViewById(R.id.layoutNavSach);
        LinearLayout layoutNavSachNoi = root.findViewById(R.id.layoutNavSachNoi);
        LinearLayout layoutNavTruyen = root.findViewById(R.id.layoutNavTruyen);
        LinearLayout layoutNavTruyenTranh = root.findViewById(R.id.layoutNavTruyenTranh);
        LinearLayout layoutNavTho = root.findViewById(R.id.layoutNavTho);
        LinearLayout layoutNavNgoaiVan = root.findViewById(R.id.layoutNavNgoaiVan);
        LinearLayout layoutNavTuyenTap = root.findViewById(R.id.layoutNavTuyenTap);
        LinearLayout layoutNavBxh = root.findViewById(R.id.layoutNavBxh);
        LinearLayout layoutNavDanhNgon = root.findViewById(R.id.layoutNavDanhNgon);
        LinearLayout layoutNavCongDong = root.findViewById(R.id.layoutNavCongDong);
        LinearLayout layoutNavSachTomTat = root.findViewById(R.id.layoutNavSachTomTat);
        LinearLayout layoutNavHocTiengAnh = root.findViewById(R.id.layoutNavHocTiengAnh);
        LinearLayout layoutNavShowMore = root.findViewById(R.id.layoutNavShowMore);

        int maxScreenWidth = UIUtils.getScreenWidth(getActivity());
        float columnNumber;
        if (UIUtils.isTablet(getActivity())) {
            if (UIUtils.isLandscape(getActivity())) {
                columnNumber = 1.0f;
            } else {
                columnNumber = 1.2f;
            }
        } else {
            if (UIUtils.isLandscape(getActivity())) {
                columnNumber = 1.2f;
            } else {
                columnNumber = 1.85f;
            }
        }
        int width = maxScreenWidth - 20;
        // The factor is about how many tenths of the usable width one tile takes: 1.85 on a phone
        // in portrait fits about five tiles per flexbox line, and 1.0 on a tablet in landscape
        // fits about ten before the 180 cap.
        int mainItemWidth = (int)(width * columnNumber / 10);
        if (UIUtils.isTablet(getActivity())) {
            if (mainItemWidth > 180) {
                mainItemWidth = 180;
            }
        }

        layoutNavReels.getLayoutParams().width = mainItemWidth;
        layoutNavSach.getLayoutParams().width = mainItemWidth;
        layoutNavSachNoi.getLayoutParams().width = mainItemWidth;
        layoutNavTruyen.getLayoutParams().width = mainItemWidth;
        layoutNavTruyenTranh.getLayoutParams().width = mainItemWidth;
        layoutNavTho.getLayoutParams().width = mainItemWidth;
        layoutNavNgoaiVan.getLayoutParams().width = mainItemWidth;
        layoutNavTuyenTap.getLayoutParams().width = mainItemWidth;
        layoutNavBxh.getLayoutParams().width = mainItemWidth;
        layoutNavDanhNgon.getLayoutParams().width = mainItemWidth;
        layoutNavCongDong.getLayoutParams().width = mainItemWidth;
        layoutNavSachTomTat.getLayoutParams().width = mainItemWidth;
        layoutNavHocTiengAnh.getLayoutParams().width = mainItemWidth;
        layoutNavShowMore.getLayoutParams().width = mainItemWidth;

        layoutNavReels.requestLayout();
        layoutNavSach.requestLayout();
        layoutNavSachNoi.requestLayout();
        layoutNavTruyen.requestLayout();
        layoutNavTruyenTranh.requestLayout();
        layoutNavTho.requestLayout();
        layoutNavNgoaiVan.requestLayout();
        layoutNavTuyenTap.requestLayout();
        layoutNavBxh.requestLayout();
        layoutNavDanhNgon.requestLayout();
        layoutNavCongDong.requestLayout();
        layoutNavSachTomTat.requestLayout();
        layoutNavHocTiengAnh.requestLayout();
        layoutNavShowMore.requestLayout();

        // The flexbox parent is asked to lay out again so that its line breaks use the new child
        // widths.
        layoutFlexbox.requestLayout();

        // Set during onCreateView, after the navigation grid is sized and before any row data is
        // fetched, so anyone reading the flag sees it true while the rows are still loading.
        AppShareData.MAIN_SCREEN_LOADED_DONE.set(true);
    }

    private void checkSupport(View root){
        try {
            btnTiktok = root.findViewById(R.id.btnTiktok);
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                btnTiktok.setVisibility(View.GONE);
            } else {
                btnTiktok.setVisibility(View.VISIBLE);
            }

            btnTiktok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    try {
                        String tiktokId = null;
                        if (ConfigCacheService.hasSettingKey("SETTING_SUPPORT_TIKTOK_ID")) {
                            tiktokId = (String) ConfigCacheService.getSettingValue("SETTING_SUPPORT_TIKTOK_ID");
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tiktok.com/" + tiktokId));
                        startActivity(intent);
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        EventBusUtils.post(new OnShowToastEvent("title_setting_open_tiktok_error", CuteToast.ERROR));
                    }
                }
            });
        }  catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The play button opens BookSnapActivity with a slide-left transition, like the reels tile,
     * but starts it directly in the click handler instead of on a worker thread.
     */
    private void checkPlay(View root){
        try {
            btnPlay = root.findViewById(R.id.btnPlay);
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                btnPlay.setVisibility(View.GONE);
            } else {
                btnPlay.setVisibility(View.VISIBLE);
            }
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    try {
                        Bundle b = new Bundle();
                        Intent i = new Intent(activity, BookSnapActivity.class);
                        i.putExtras(b);
                        activity.startActivity(i);
                        Animatoo.INSTANCE.animateSlideLeft(activity);
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });
        }  catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Called on every onResume, so the play button gets a new icon from BookTokUtils each time the
     * tab is shown.
     */
    private void randomPlayIcon(){
        try {
            btnPlay = root.findViewById(R.id.btnPlay);
            Drawable drawable = BookTokUtils.randomIcon(activity);
            btnPlay.setImageDrawable(drawable);
        }  catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Every scroll change posts OnScrollAtEndEvent, not only scrolls that reach the end. The
     * subscriber below decides whether the move-to-top button shows, so every event-bus subscriber
     * of that type is called on each scroll.
     */
    private void checkMoveToTopBtn(){
        scrollView = root.findViewById(R.id.scrollView);
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);

        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View scrollView, int x, int y, int oldX, int oldY) {
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The jump is not animated. The button is hidden at once, and the next scroll
                    // event decides again.
                    scrollView.scrollTo(0, 0);
                    btnMoveToTop.setVisibility(View.GONE);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Returns the active network info, or null when there is none. Each fetch treats null as
     * offline. Worker threads pass getActivity(), which is null once the fragment is detached, so
     * the call throws and the fetch's catch logs it.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm =  (ConnectivityManager) activity.getSystemService(activity.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Runs on every OnFetchRecentBookEvent, which means on each resume. It rebuilds the adapter
     * and starts a refresh, then shows the current static list.
     */
    private void initContinuousReading(View root, Handler handler){
        layoutTatCaLichSuDoc = root.findViewById(R.id.layoutTatCaLichSuDoc);
        layoutContinuousReadingParent = root.findViewById(R.id.layoutContinuousReadingParent);
        layoutContinuousReading = root.findViewById(R.id.layoutContinuousReading);

        initDataListContinuousReading(root, handler);

        showResultContinuousReading();
    }

    /**
     * Hides the whole reading-history block when the static list is empty. Otherwise it hands the
     * same list to the adapter and shows the block. The see-all listener is set again on each
     * call, replacing the previous one.
     */
    private void showResultContinuousReading() {
        if (CollectionUtils.isEmpty(dataListContinuousReading)) {
            layoutContinuousReadingParent.setVisibility(View.GONE);
        } else {
            recyclerViewContinuousReadingAdapter.setDataList(dataListContinuousReading);
            recyclerViewContinuousReadingAdapter.notifyDataSetChanged();
            layoutContinuousReadingParent.setVisibility(View.VISIBLE);
        }

        layoutTatCaLichSuDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle b = new Bundle();
                            Intent i = new Intent(activity, BookReadingHistoryActivity.class);
                            i.putExtras(b);
                            activity.startActivity(i);
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * A one-row horizontal grid. A new ContinuousReadingAdapter is created on every call, which is
     * every OnFetchRecentBookEvent, and its data comes from the shared static list.
     */
    private void initDataListContinuousReading(View root, Handler handler){
        recyclerViewContinuousReading = root.findViewById(R.id.recyclerViewContinuousReading);
        NoCrashGridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, 1, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewContinuousReading.setLayoutManager(recyclerViewLayoutManager);
        recyclerViewContinuousReading.setHasFixedSize(true);

        recyclerViewContinuousReadingAdapter = new ContinuousReadingAdapter(activity, dataListContinuousReading);
        recyclerViewContinuousReading.setAdapter(recyclerViewContinuousReadingAdapter);

        fetchDataListContinuousReading(handler);
    }

    /**
     * Reads up to 20 ids from the first page of local reading history, then uses the book list
     * cached under LAST_DATA_READING_BOOK. Only when there is no cached list does it fetch the
     * books by id, put them in history order, drop ids with no book, store the first id in
     * StateRepository and cache the result. When the first row's time equals
     * lastTimeContinuousReading, the UI is left as it is.
     */
    private void fetchDataListContinuousReading(Handler handler) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // On the offline path the handler gets one message here and another from the
                    // finally block. The only caller passes a callback that returns false, so
                    // neither message drives further work.
                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });

                        handler.sendMessage(new Message());

                        return;
                    }

                    pageContinuousReading = 0;

                    ReadingBookRepository readingBookRepository = new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext());
                    Page<RealmReadingBook> realmPageReadingBookResponse = readingBookRepository.getAll(pageContinuousReading, Const.PAGE_SIZE_20);
                    List<String> ids = new LinkedList<>();
                    for (RealmReadingBook realmReadingBook : realmPageReadingBookResponse.getRows()) {
                        ids.add(realmReadingBook.getId());
                    }

                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                    // This load passes no maximum age, unlike the other cache reads here. On a
                    // cache hit the ids read from history are not used for the rows.
                    Page<Book> bookResponse = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_READING_BOOK"
                            , new TypeToken<List<Book>>() {});
                    List<Book> rows = new LinkedList<>();
                    long firstTimeContinuousReading = -1;
                    if (bookResponse == null) {
                        rows = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(ids);
                        if (!CollectionUtils.isEmpty(rows)) {
                            rows = sortBookListBySequenceIds(rows, ids);
                            // sortBookListBySequenceIds puts null where an id had no fetched book.
                            // Removing the nulls keeps the history order of the rest.
                            rows.removeIf(book -> book == null);
                            stateRepository.save(new RealmState("LAST_DATA_READING_BOOK_ID", ids.get(0)));

                            BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_READING_BOOK", rows);
                            firstTimeContinuousReading = rows.get(0).getTime();

                        }
                    } else {
                        if (!CollectionUtils.isEmpty(bookResponse.getRows())) {
                            rows = bookResponse.getRows();
                            firstTimeContinuousReading = bookResponse.getRows().get(0).getTime();
                        }
                    }

                    // For example, if the cached list's first book has time T and the previous
                    // fetch also saw T, the method returns here. The finally block still signals
                    // the handler. With no rows the time stays -1, so the first empty result
                    // clears the row and later empty results return here.
                    if (firstTimeContinuousReading == lastTimeContinuousReading) {
                        return;
                    }

                    lastTimeContinuousReading = firstTimeContinuousReading;

                    final List<Book> readingRows = rows;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing and refilling the same list object keeps the adapter, which
                            // holds this list, in sync before notifyDataSetChanged.
                            if (dataListContinuousReading != null) {
                                dataListContinuousReading.clear();
                            }

                            if (!CollectionUtils.isEmpty(readingRows)) {
                                addDataItem(dataListContinuousReading, readingRows, false);
                            }

                            recyclerViewContinuousReadingAdapter.notifyDataSetChanged();

                            showResultContinuousReading();
                        }
                    });
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                } finally {
                    handler.sendMessage(new Message());
                }
            }
        }.start();
    }

    /**
     * Reorders books to follow ids. For example, ids [a, b, c] and books [c, a] give [a, null, c].
     * A repeated book id keeps the last book seen, and an id repeated in ids adds the same book
     * twice.
     */
    private List<Book> sortBookListBySequenceIds(List<Book> books, List<String> ids) {
        Map<String, Book> bookMap = new HashMap<>();
        for (Book book : books) {
            bookMap.put(book.getId(), book);
        }

        List<Book> bookList = new LinkedList<>();
        for (String item : ids) {
            bookList.add(bookMap.get(item));
        }

        return bookList;
    }

    private void initToday(View root, Handler handler){
        layoutToday = root.findViewById(R.id.layoutToday);
        progressToday = root.findViewById(R.id.progressToday);

        initDataListToday(root, handler);

        showResultToday();
    }

    /**
     * Unlike the category rows, the today row has no see-all link to wire here.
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
     * A two-row horizontal grid. The scroll state saved in onPause is restored into the new layout
     * manager, and a failed restore is only logged.
     */
    private void initDataListToday(View root, Handler handler){
        recyclerViewToday = root.findViewById(R.id.recyclerViewToday);
        NoCrashGridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, 2, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewToday.setLayoutManager(recyclerViewLayoutManager);
        recyclerViewToday.setHasFixedSize(true);

        recyclerViewTodayAdapter = new FavouriteAdapter(activity, dataListToday, ListItemSizeTypeEnum.SCREEN_2_7_10);
        recyclerViewToday.setAdapter(recyclerViewTodayAdapter);

        recyclerViewLayoutManagerToday = recyclerViewToday.getLayoutManager();
        try {
            if (recyclerViewStateToday != null) {
                recyclerViewLayoutManagerToday.onRestoreInstanceState(recyclerViewStateToday);
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * Filters newest books by up to three favourite category ids, using the first page of
     * FavouriteCategoryRepository. A list cached under LAST_DATA_TODAY is used when it is younger
     * than Const._15_MINUTES. Otherwise searchBookNewest runs with page 1, getPageSize and the
     * lastToday cursor, and its rows are cached.
     */
    private void fetchDataListToday(Handler handler) {
        if (!CollectionUtils.isEmpty(dataListToday)) {
            handler.sendMessage(new Message());
            return;
        }

        progressToday.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });

                        handler.sendMessage(new Message());

                        return;
                    }

                    pageToday = 1;

                    FavouriteCategoryRepository favouriteCategoryRepository = new FavouriteCategoryRepository(MyApplication.getAppContext().getApplicationContext());
                    Page<RealmFavouriteCategory> favouriteCategoryPage = favouriteCategoryRepository.getAll(0, Const.PAGE_SIZE_3);
                    List<String> categories = new ArrayList<>();
                    for (RealmFavouriteCategory row : favouriteCategoryPage.getRows()) {
                        categories.add(row.getId());
                    }

                    Page<Book> bookPage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_TODAY", Const._15_MINUTES
                            , new TypeToken<List<Book>>() {});
                    if (bookPage == null) {
                        bookPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookNewest(null
                                , null
                                , categories
                                , pageToday
                                , getPageSize()
                                , lastToday);

                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_TODAY", bookPage.getRows());
                    }

                    final List<Book> rows = bookPage.getRows();

                    // Requests suggested books three seconds after the today rows are known. The
                    // timer's thread cancels it after one run, and the subscriber is main-thread,
                    // so the bus delivers it there. Suggestions are only requested when this fetch
                    // gets this far, not when the list was already filled or the device was
                    // offline.
                    final Timer timerFetchSuggestion = new Timer();
                    timerFetchSuggestion.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            EventBusUtils.post(new OnFetchSuggestionBookEvent());
                            timerFetchSuggestion.cancel();
                        }
                    }, 3000);

                    if (bookPage.getRows().size() > 0) {
                        lastToday = bookPage.getLast();
                    }

                    // Rows are added through addDataItem, which skips books already in the list,
                    // such as suggestions that arrived first.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        addDataItem(dataListToday, rows, false);
                        recyclerViewTodayAdapter.notifyDataSetChanged();

                        showResultToday();

                        progressToday.setVisibility(View.GONE);
                    }, 0);


                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                } finally {
                    // Runs on success, on error and on the offline return, so the progress bar is
                    // always hidden and the handler is always signalled.
                    hideProgressBar(progressToday);

                    handler.sendMessage(new Message());
                }
            }
        }.start();
    }

    private void initHighlight(View root, Handler handler){
        progressHighlight = root.findViewById(R.id.progressHighlight);
        layoutHighlight = root.findViewById(R.id.layoutHighlight);

        initDataListHighlight(root, handler);

        showResultHighlight();
    }

    /**
     * The adapter also receives the pager. An offscreen limit of 3 keeps nearby pages built, and
     * with clipping off plus the side padding from adjustHighlightPadding, the neighbouring pages
     * show at the edges.
     */
    private void initDataListHighlight(View root, Handler handler){
        viewPagerHighlight = root.findViewById(R.id.highlightContainer);

        highlightAdapter = new HighlightAdapter(activity, dataListHighlight, viewPagerHighlight);
        viewPagerHighlight.setAdapter(highlightAdapter);

        viewPagerHighlight.setOffscreenPageLimit(3);

        viewPagerHighlight.setClipChildren(false);
        viewPagerHighlight.setClipToPadding(false);

        adjustHighlightPadding(viewPagerHighlight);

        // Disable the over-scroll bounce effect of the inner RecyclerView
        View child = viewPagerHighlight.getChildAt(0);
        // ViewPager2's first child is its internal RecyclerView, which is where over-scroll is
        // drawn.
        child.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        // Setup transformer
        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        // Adds 20 pixels between pages, and the next transformer scales each page by its distance
        // from the centre.
        compositePageTransformer.addTransformer(new MarginPageTransformer(20));
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                // At position 0, v is 1 and the page scale is 0.99. At positions ±1, v is 0 and
                // the scale is 0.85. Halfway, at 0.5, the scale is 0.92.
                float v = 1 - Math.abs(position);
                page.setScaleY(0.85f + v * 0.14f);
            }
        });
        viewPagerHighlight.setPageTransformer(compositePageTransformer);
        viewPagerHighlight.setCurrentItem(lastHighlightIdx);

        // Add a page change  callback function to auto scroll carousel
        viewPagerHighlight.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // The automatic advance continues only through this callback: sliderRunnable
                // changes the page, the selection lands here, and the runnable is posted again.
                // With a single item the target equals the current page, ViewPager2 fires no
                // selection, and the auto-advance stops until a page is selected again.
                lastHighlightIdx = position;

                // reset the slider
                sliderHandler.removeCallbacks(sliderRunnable);

                // start the slider again
                sliderHandler.postDelayed(sliderRunnable, SLIDER_INTREVAL_MILLIS);
            }
        });
    }

    /**
     * Created during field initialization, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    private Handler sliderHandler = new Handler ();
    /**
     * Re-applies lastHighlightIdx, then moves one page forward and wraps at the end. With 20
     * books, page 19 goes to 0 and page 4 goes to 5. After moving it posts the background event
     * for the new book.
     */
    private Runnable sliderRunnable = new Runnable () {
        @Override
        public void run () {
            try {
                viewPagerHighlight.setCurrentItem(lastHighlightIdx);

                int nextIdx;
                if (viewPagerHighlight.getCurrentItem () == dataListHighlight.size() -1) {
                    nextIdx = 0;
                    viewPagerHighlight.setCurrentItem (0);
                } else {
                    nextIdx = viewPagerHighlight.getCurrentItem() + 1;
                    viewPagerHighlight.setCurrentItem (nextIdx);
                }

                lastHighlightIdx = nextIdx;

                if (!CollectionUtils.isEmpty(dataListHighlight)) {
                    if (dataListHighlight.size() > nextIdx) {
                        Book book = dataListHighlight.get(nextIdx);
                        changeHighlightBlurBackground(book);
                    }
                }
            } catch (Exception ex) {
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
            }
        }
    };

    /**
     * Side padding is a percentage of screen width: 10 for a phone in portrait, 20 for a phone in
     * landscape or a tablet in portrait, 30 for a tablet in landscape. For example, a width of
     * 1080 at 10 percent gives 108 on each side. Relative padding follows start and end, so it
     * mirrors in right-to-left layouts.
     */
    private void adjustHighlightPadding(ViewPager2 viewPager) {
        try {
            int maxScreenWidth = UIUtils.getScreenWidth(activity);
            float paddingPercent;
            if (UIUtils.isTablet(getActivity())) {
                if (UIUtils.isLandscape(getActivity())) {
                    paddingPercent = 30;
                } else {
                    paddingPercent = 20;
                }
            } else {
                if (UIUtils.isLandscape(getActivity())) {
                    paddingPercent = 20;
                } else {
                    paddingPercent = 10;
                }
            }
            int padding = (int)(maxScreenWidth * paddingPercent / 100);
            viewPager.setPaddingRelative(padding, 0, padding, 0);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Posts the carousel's current book on the event bus. Any listener that draws the blurred
     * background reacts to it.
     */
    private void changeHighlightBlurBackground(Book book){
        EventBusUtils.post(new OnChangeHighlightImageEvent(book));
    }

    /**
     * After the data is bound, posts the background event for the current page's book. The index
     * is checked against the list size first, because a restored index can be beyond a shorter
     * list.
     */
    private void showResultHighlight() {
        if (CollectionUtils.isEmpty(dataListHighlight)) {
            layoutHighlight.setVisibility(View.GONE);
        } else {
            highlightAdapter.setDataList(dataListHighlight);
            highlightAdapter.notifyDataSetChanged();
            layoutHighlight.setVisibility(View.VISIBLE);

            try {
                final int idx = viewPagerHighlight.getCurrentItem ();

                if (!CollectionUtils.isEmpty(dataListHighlight)) {
                    if (dataListHighlight.size() > idx) {
                        Book book = dataListHighlight.get(viewPagerHighlight.getCurrentItem ());
                        changeHighlightBlurBackground(book);
                    }
                }
            } catch (Exception ex) {
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Uses a highlight list cached under LAST_DATA_HIGHLIGHT when it is younger than
     * Const.ONE_DAY. Otherwise it fetches the first page of 20 newest books with no category
     * filter and no cursor, and caches the rows. The offline return is inside the try, so the
     * finally block still signals the handler and the category chain goes on, with each later
     * fetch running its own offline check.
     */
    private void fetchDataListHighlight(Handler handler) {
        if (!CollectionUtils.isEmpty(dataListHighlight)) {
            handler.sendMessage(new Message());
            return;
        }

        progressHighlight.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });

                        return;
                    }

                    Page<Book> bookPage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_HIGHLIGHT", Const.ONE_DAY
                            , new TypeToken<List<Book>>() {});
                    if (bookPage == null) {
                        bookPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookNewest(null
                                , null
                                , null
                                , 1
                                , Const.PAGE_SIZE_20
                                , null);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_HIGHLIGHT", bookPage.getRows());
                    }

                    final List<Book> rows = bookPage.getRows();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // addDataItem skips duplicates, and showResultHighlight rebinds the
                        // adapter and posts the background event.
                        addDataItem(dataListHighlight, rows, false);
                        showResultHighlight();

                        progressHighlight.setVisibility(View.GONE);
                    }, 0);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    hideProgressBar(progressHighlight);

                    handler.sendMessage(new Message());
                }
            }
        }.start();
    }

    private void initTruyenHayNhat(View root) {
        layoutTatCaTruyen = root.findViewById(R.id.layoutTatCaTruyen);
        layoutTruyenHayNhat = root.findViewById(R.id.layoutTruyen);
        progressTruyenHayNhat = root.findViewById(R.id.progressTruyenHayNhat);

        initDataListTruyenHayNhat(root);

        showResultTruyenHayNhat();
    }

    /**
     * Hides only the row's list when it is empty. The parent's visibility belongs to
     * checkHomeSetting. The see-all link opens BookRelatedActivity for CATEGORY_TRUYEN, sorted by
     * star through the topType extra.
     */
    private void showResultTruyenHayNhat() {
        if (CollectionUtils.isEmpty(dataListTruyenHayNhat)) {
            layoutTruyenHayNhat.setVisibility(View.GONE);
        } else {
            recyclerViewTruyenHayNhatAdapter.setDataList(dataListTruyenHayNhat);
            recyclerViewTruyenHayNhatAdapter.notifyDataSetChanged();
            layoutTruyenHayNhat.setVisibility(View.VISIBLE);
        }

        layoutTatCaTruyen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle b = new Bundle();
                            b.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            b.putString("relatedId", JsonUtils.objectToJson(CATEGORY_TRUYEN));
                            b.putBoolean("relatedPrefixEnable", false);
                            b.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_truyen"));
                            b.putString("topType", TopTypeEnum.star.name());
                            Intent i = new Intent(activity, BookRelatedActivity.class);
                            i.putExtras(b);
                            activity.startActivity(i);
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * A two-row horizontal grid bound to the static list, with the scroll state saved in onPause
     * restored if there is one.
     */
    private void initDataListTruyenHayNhat(View root){
        recyclerViewTruyenHayNhat = root.findViewById(R.id.recyclerViewTruyen);
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 2, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewTruyenHayNhat.setLayoutManager(layoutManager);
        recyclerViewTruyenHayNhat.setHasFixedSize(true);

        recyclerViewTruyenHayNhatAdapter = new FavouriteAdapter(activity, dataListTruyenHayNhat, ListItemSizeTypeEnum.SCREEN_2_7_10);
        recyclerViewTruyenHayNhat.setAdapter(recyclerViewTruyenHayNhatAdapter);

        recyclerViewLayoutManagerTruyenHayNhat = recyclerViewTruyenHayNhat.getLayoutManager();
        try {
            if (recyclerViewStateTruyenHayNhat != null) {
                recyclerViewLayoutManagerTruyenHayNhat.onRestoreInstanceState(recyclerViewStateTruyenHayNhat);
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * Both early exits send a message, so the chain moves on to the next row even when this row is
     * disabled or already filled. The fetch uses a list cached under LAST_DATA_TRUYEN when it is
     * younger than Const.SEVEN_DAY. Otherwise it runs searchBookMostStar with CATEGORY_TRUYEN,
     * page 1, getPageSize and the lastTruyenHayNhat cursor.
     */
    private void fetchDataListTruyenHayNhat(Handler handler) {
        if (!HomeSettingService.getEnableHome1()) {
            handler.sendMessage(new Message());
            return;
        }

        if (!CollectionUtils.isEmpty(dataListTruyenHayNhat)) {
            handler.sendMessage(new Message());
            return;
        }

        progressTruyenHayNhat.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });

                        return;
                    }

                    pageTruyenHayNhat = 1;

                    Page<Book> bookPage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_TRUYEN", Const.SEVEN_DAY
                            , new TypeToken<List<Book>>() {});
                    if (bookPage == null) {
                        bookPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null
                                , null
                                , CATEGORY_TRUYEN
                                , pageTruyenHayNhat
                                , getPageSize()
                                , lastTruyenHayNhat);

                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_TRUYEN", bookPage.getRows());
                    }

                    final List<Book> rows = bookPage.getRows();

                    // The cursor only moves when rows came back, so an empty result keeps the last
                    // position.
                    if (bookPage.getRows().size() > 0) {
                        lastTruyenHayNhat = bookPage.getLast();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        addDataItem(dataListTruyenHayNhat, rows, false);
                        recyclerViewTruyenHayNhatAdapter.notifyDataSetChanged();

                        showResultTruyenHayNhat();

                        progressTruyenHayNhat.setVisibility(View.GONE);
                    }, 0);


                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                } finally {
                    // Hides the progress bar and signals the next fetch in the chain on every
                    // path, including offline and failed runs.
                    hideProgressBar(progressTruyenHayNhat);

                    handler.sendMessage(new Message());
                }
            }
        }.start();
    }

    private void initKinhTe(View root) {
        layoutTatCaKinhTe = root.findViewById(R.id.layoutTatCaKinhTe);
        layoutKinhTe = root.findViewById(R.id.layoutKinhTe);
        progressKinhTe = root.findViewById(R.id.progressKinhTe);

        initDataListKinhTe(root);

        showResultKinhTe();
    }

    /**
     * Same visibility rule as the first row. The see-all link sends CATEGORY_KINHTE with the star
     * topType.
     */
    private void showResultKinhTe() {
        if (CollectionUtils.isEmpty(dataListKinhTe)) {
            layoutKinhTe.setVisibility(View.GONE);
        } else {
            recyclerViewKinhTeAdapter.setDataList(dataListKinhTe);
            recyclerViewKinhTeAdapter.notifyDataSetChanged();
            layoutKinhTe.setVisibility(View.VISIBLE);
        }

        layoutTatCaKinhTe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle b = new Bundle();
                            b.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            b.putString("relatedId", JsonUtils.objectToJson(CATEGORY_KINHTE));
                            b.putBoolean("relatedPrefixEnable", false);
                            b.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_kinh_te"));
                            b.putString("topType", TopTypeEnum.star.name());
                            Intent i = new Intent(activity, BookRelatedActivity.class);
                            i.putExtras(b);
                            activity.startActivity(i);
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * A two-row horizontal grid with its saved scroll state restored, as for the other category
     * rows.
     */
    private void initDataListKinhTe(View root){
        recyclerViewKinhTe = root.findViewById(R.id.recyclerViewKinhTe);
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 2, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewKinhTe.setLayoutManager(layoutManager);
        recyclerViewKinhTe.setHasFixedSize(true);

        recyclerViewKinhTeAdapter = new FavouriteAdapter(activity, dataListKinhTe, ListItemSizeTypeEnum.SCREEN_2_7_10);
        recyclerViewKinhTe.setAdapter(recyclerViewKinhTeAdapter);

        recyclerViewLayoutManagerKinhTe = recyclerViewKinhTe.getLayoutManager();
        try {
            if (recyclerViewStateKinhTe != null) {
                recyclerViewLayoutManagerKinhTe.onRestoreInstanceState(recyclerViewStateKinhTe);
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * Gated by getEnableHome2, and the list cached under LAST_DATA_KINHTE is used when it is
     * younger than Const.SEVEN_DAY. Otherwise the most-starred query runs on CATEGORY_KINHTE from
     * the lastKinhTe cursor. Each exit path signals the handler, so the YHoc fetch always follows.
     */
    private void fetchDataListKinhTe(Handler handler) {
        if (!HomeSettingService.getEnableHome2()) {
            handler.sendMessage(new Message());
            return;
        }

        if (!CollectionUtils.isEmpty(dataListKinhTe)) {
            handler.sendMessage(new Message());
            return;
        }

        progressKinhTe.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });

                        return;
                    }

                    pageKinhTe = 1;

                    Page<Book> bookPage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_KINHTE", Const.SEVEN_DAY
                            , new TypeToken<List<Book>>() {});
                    if (bookPage == null) {
                        bookPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null
                                , null
                                , CATEGORY_KINHTE
                                , pageKinhTe
                                , getPageSize()
                                , lastKinhTe);

                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_KINHTE", bookPage.getRows());
                    }

                    final List<Book> rows = bookPage.getRows();

                    if (bookPage.getRows().size() > 0) {
                        lastKinhTe = bookPage.getLast();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        addDataItem(dataListKinhTe, rows, false);
                        recyclerViewKinhTeAdapter.notifyDataSetChanged();

                        showResultKinhTe();

                        progressKinhTe.setVisibility(View.GONE);
                    }, 0);


                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                } finally {
                    // Runs after the UI post has been queued, so the chain moves on without
                    // waiting for this row to be drawn.
                    hideProgressBar(progressKinhTe);

                    handler.sendMessage(new Message());
                }
            }
        }.start();
    }

    private void initYHoc(View root) {
        layoutTatCaYHoc = root.findViewById(R.id.layoutTatCaYHoc);
        layoutYHoc = root.findViewById(R.id.layoutYHoc);
        progressYHoc = root.findViewById(R.id.progressYHoc);

        initDataListYHoc(root);

        showResultYHoc();
    }

    /**
     * Same visibility rule as the other rows. The see-all link sends CATEGORY_YHOC with the star
     * topType.
     */
    private void showResultYHoc() {
        if (CollectionUtils.isEmpty(dataListYHoc)) {
            layoutYHoc.setVisibility(View.GONE);
        } else {
            recyclerViewYHocAdapter.setDataList(dataListYHoc);
            recyclerViewYHocAdapter.notifyDataSetChanged();
            layoutYHoc.setVisibility(View.VISIBLE);
        }

        layoutTatCaYHoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle b = new Bundle();
                            b.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            b.putString("relatedId", JsonUtils.objectToJson(CATEGORY_YHOC));
                            b.putBoolean("relatedPrefixEnable", false);
                            b.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_y_hoc"));
                            b.putString("topType", TopTypeEnum.star.name());
                            Intent i = new Intent(activity, BookRelatedActivity.class);
                            i.putExtras(b);
                            activity.startActivity(i);
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * A two-row horizontal grid with its saved scroll state restored.
     */
    private void initDataListYHoc(View root){
        recyclerViewYHoc = root.findViewById(R.id.recyclerViewYHoc);
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 2, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewYHoc.setLayoutManager(layoutManager);
        recyclerViewYHoc.setHasFixedSize(true);

        recyclerViewYHocAdapter = new FavouriteAdapter(activity, dataListYHoc, ListItemSizeTypeEnum.SCREEN_2_7_10);
        recyclerViewYHoc.setAdapter(recyclerViewYHocAdapter);

        recyclerViewLayoutManagerYHoc = recyclerViewYHoc.getLayoutManager();
        try {
            if (recyclerViewStateYHoc != null) {
                recyclerViewLayoutManagerYHoc.onRestoreInstanceState(recyclerViewStateYHoc);
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * Gated by getEnableHome3, with the cache key LAST_DATA_YHOC and a seven-day maximum age, and
     * queries CATEGORY_YHOC from the lastYHoc cursor on a cache miss. Every path signals the
     * handler, which starts the fourth category fetch.
     */
    private void fetchDataListYHoc(Handler handler) {
        if (!HomeSettingService.getEnableHome3()) {
            handler.sendMessage(new Message());
            return;
        }

        if (!CollectionUtils.isEmpty(dataListYHoc)) {
            handler.sendMessage(new Message());
            return;
        }

        progressYHoc.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });

                        return;
                    }

                    pageYHoc = 1;

                    Page<Book> bookPage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_YHOC", Const.SEVEN_DAY
                            , new TypeToken<List<Book>>() {});
                    if (bookPage == null) {
                        bookPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null
                                , null
                                , CATEGORY_YHOC
                                , pageYHoc
                                , getPageSize()
                                , lastYHoc);

                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_YHOC", bookPage.getRows());
                    }

                    final List<Book> rows = bookPage.getRows();

                    if (bookPage.getRows().size() > 0) {
                        lastYHoc = bookPage.getLast();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        addDataItem(dataListYHoc, rows, false);
                        recyclerViewYHocAdapter.notifyDataSetChanged();

                        showResultYHoc();

                        progressYHoc.setVisibility(View.GONE);
                    }, 0);


                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                } finally {
                    hideProgressBar(progressYHoc);

                    handler.sendMessage(new Message());
                }
            }
        }.start();
    }

    private void initVanHocTrongNuoc(View root) {
        layoutTatCaVanHocTrongNuoc = root.findViewById(R.id.layoutTatCaVanHocTrongNuoc);
        layoutVanHocTrongNuoc = root.findViewById(R.id.layoutVanHocTrongNuoc);
        progressVanHocTrongNuoc = root.findViewById(R.id.progressVanHocTrongNuoc);

        initDataListVanHocTrongNuoc(root);

        showResultVanHocTrongNuoc();
    }

    /**
     * Same visibility rule as the other rows. The see-all link sends CATEGORY_VANHOCTRONGNUOC with
     * the star topType.
     */
    private void showResultVanHocTrongNuoc() {
        if (CollectionUtils.isEmpty(dataListVanHocTrongNuoc)) {
            layoutVanHocTrongNuoc.setVisibility(View.GONE);
        } else {
            recyclerViewVanHocTrongNuocAdapter.setDataList(dataListVanHocTrongNuoc);
            recyclerViewVanHocTrongNuocAdapter.notifyDataSetChanged();
            layoutVanHocTrongNuoc.setVisibility(View.VISIBLE);
        }

        layoutTatCaVanHocTrongNuoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle b = new Bundle();
                            b.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            b.putString("relatedId", JsonUtils.objectToJson(CATEGORY_VANHOCTRONGNUOC));
                            b.putBoolean("relatedPrefixEnable", false);
                            b.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_van_hoc_trong_nuoc"));
                            b.putString("topType", TopTypeEnum.star.name());
                            Intent i = new Intent(activity, BookRelatedActivity.class);
                            i.putExtras(b);
                            activity.startActivity(i);
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * A two-row horizontal grid with its saved scroll state restored.
     */
    private void initDataListVanHocTrongNuoc(View root){
        recyclerViewVanHocTrongNuoc = root.findViewById(R.id.recyclerViewVanHocTrongNuoc);
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 2, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewVanHocTrongNuoc.setLayoutManager(layoutManager);
        recyclerViewVanHocTrongNuoc.setHasFixedSize(true);

        recyclerViewVanHocTrongNuocAdapter = new FavouriteAdapter(activity, dataListVanHocTrongNuoc, ListItemSizeTypeEnum.SCREEN_2_7_10);
        recyclerViewVanHocTrongNuoc.setAdapter(recyclerViewVanHocTrongNuocAdapter);

        recyclerViewLayoutManagerVanHocTrongNuoc = recyclerViewVanHocTrongNuoc.getLayoutManager();
        try {
            if (recyclerViewStateVanHocTrongNuoc != null) {
                recyclerViewLayoutManagerVanHocTrongNuoc.onRestoreInstanceState(recyclerViewStateVanHocTrongNuoc);
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * Gated by getEnableHome4, with the cache key LAST_DATA_VANHOCTRONGNUOC and a seven-day
     * maximum age, and queries CATEGORY_VANHOCTRONGNUOC from its cursor on a cache miss. Its
     * signal starts the last category fetch.
     */
    private void fetchDataListVanHocTrongNuoc(Handler handler) {
        if (!HomeSettingService.getEnableHome4()) {
            handler.sendMessage(new Message());
            return;
        }

        if (!CollectionUtils.isEmpty(dataListVanHocTrongNuoc)) {
            handler.sendMessage(new Message());
            return;
        }

        progressVanHocTrongNuoc.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });

                        return;
                    }

                    pageVanHocTrongNuoc = 1;

                    Page<Book> bookPage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_VANHOCTRONGNUOC", Const.SEVEN_DAY
                            , new TypeToken<List<Book>>() {});
                    if (bookPage == null) {
                        bookPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null
                                , null
                                , CATEGORY_VANHOCTRONGNUOC
                                , pageVanHocTrongNuoc
                                , getPageSize()
                                , lastVanHocTrongNuoc);

                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_VANHOCTRONGNUOC", bookPage.getRows());
                    }

                    final List<Book> rows = bookPage.getRows();

                    if (bookPage.getRows().size() > 0) {
                        lastVanHocTrongNuoc = bookPage.getLast();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        addDataItem(dataListVanHocTrongNuoc, rows, false);
                        recyclerViewVanHocTrongNuocAdapter.notifyDataSetChanged();

                        showResultVanHocTrongNuoc();

                        progressVanHocTrongNuoc.setVisibility(View.GONE);
                    }, 0);


                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                } finally {
                    hideProgressBar(progressVanHocTrongNuoc);

                    handler.sendMessage(new Message());
                }
            }
        }.start();
    }

    private void initVanHocNuocNgoai(View root) {
        layoutTatCaVanHocNuocNgoai = root.findViewById(R.id.layoutTatCaVanHocNuocNgoai);
        layoutVanHocNuocNgoai = root.findViewById(R.id.layoutVanHocNuocNgoai);
        progressVanHocNuocNgoai = root.findViewById(R.id.progressVanHocNuocNgoai);

        initDataListVanHocNuocNgoai(root);

        showResultVanHocNuocNgoai();
    }

    /**
     * Same visibility rule as the other rows. The see-all link sends CATEGORY_VANHOCNUOCNGOAI with
     * the star topType.
     */
    private void showResultVanHocNuocNgoai() {
        if (CollectionUtils.isEmpty(dataListVanHocNuocNgoai)) {
            layoutVanHocNuocNgoai.setVisibility(View.GONE);
        } else {
            recyclerViewVanHocNuocNgoaiAdapter.setDataList(dataListVanHocNuocNgoai);
            recyclerViewVanHocNuocNgoaiAdapter.notifyDataSetChanged();
            layoutVanHocNuocNgoai.setVisibility(View.VISIBLE);
        }

        layoutTatCaVanHocNuocNgoai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle b = new Bundle();
                            b.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            b.putString("relatedId", JsonUtils.objectToJson(CATEGORY_VANHOCNUOCNGOAI));
                            b.putBoolean("relatedPrefixEnable", false);
                            b.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_van_hoc_nuoc_ngoai"));
                            b.putString("topType", TopTypeEnum.star.name());
                            Intent i = new Intent(activity, BookRelatedActivity.class);
                            i.putExtras(b);
                            activity.startActivity(i);
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * A two-row horizontal grid with its saved scroll state restored.
     */
    private void initDataListVanHocNuocNgoai(View root){
        recyclerViewVanHocNuocNgoai = root.findViewById(R.id.recyclerViewVanHocNuocNgoai);
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 2, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewVanHocNuocNgoai.setLayoutManager(layoutManager);
        recyclerViewVanHocNuocNgoai.setHasFixedSize(true);

        recyclerViewVanHocNuocNgoaiAdapter = new FavouriteAdapter(activity, dataListVanHocNuocNgoai, ListItemSizeTypeEnum.SCREEN_2_7_10);
        recyclerViewVanHocNuocNgoai.setAdapter(recyclerViewVanHocNuocNgoaiAdapter);

        recyclerViewLayoutManagerVanHocNuocNgoai = recyclerViewVanHocNuocNgoai.getLayoutManager();
        try {
            if (recyclerViewStateVanHocNuocNgoai != null) {
                recyclerViewLayoutManagerVanHocNuocNgoai.onRestoreInstanceState(recyclerViewStateVanHocNuocNgoai);
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * The last fetch in the chain, gated by getEnableHome5, with the cache key
     * LAST_DATA_VANHOCNUOCNGOAI and a seven-day maximum age. The chain passes a Handler with no
     * callback, so its completion signals drive nothing.
     */
    private void fetchDataListVanHocNuocNgoai(Handler handler) {
        if (!HomeSettingService.getEnableHome5()) {
            handler.sendMessage(new Message());
            return;
        }

        if (!CollectionUtils.isEmpty(dataListVanHocNuocNgoai)) {
            handler.sendMessage(new Message());
            return;
        }

        progressVanHocNuocNgoai.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });

                        // Together with the finally block, the handler receives two messages on
                        // this offline path.
                        handler.sendMessage(new Message());

                        return;
                    }

                    pageVanHocNuocNgoai = 1;

                    Page<Book> bookPage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_VANHOCNUOCNGOAI", Const.SEVEN_DAY
                            , new TypeToken<List<Book>>() {});
                    if (bookPage == null) {
                        bookPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null
                                , null
                                , CATEGORY_VANHOCNUOCNGOAI
                                , pageVanHocNuocNgoai
                                , getPageSize()
                                , lastVanHocNuocNgoai);

                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_VANHOCNUOCNGOAI", bookPage.getRows());
                    }

                    final List<Book> rows = bookPage.getRows();

                    if (bookPage.getRows().size() > 0) {
                        lastVanHocNuocNgoai = bookPage.getLast();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        addDataItem(dataListVanHocNuocNgoai, rows, false);
                        recyclerViewVanHocNuocNgoaiAdapter.notifyDataSetChanged();

                        showResultVanHocNuocNgoai();

                        progressVanHocNuocNgoai.setVisibility(View.GONE);
                    }, 0);


                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                } finally {
                    hideProgressBar(progressVanHocNuocNgoai);

                    handler.sendMessage(new Message());
                }
            }
        }.start();
    }

    /**
     * Saves the scroll state of the today row and the five category rows into static fields, which
     * initDataList methods read when a view is rebuilt. The carousel index is already kept by
     * onPageSelected. Removing the pending slider step stops auto-advance while the tab is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            if (recyclerViewLayoutManagerToday != null) {
                recyclerViewStateToday = recyclerViewLayoutManagerToday.onSaveInstanceState();
            }

            if (recyclerViewLayoutManagerTruyenHayNhat != null) {
                recyclerViewStateTruyenHayNhat = recyclerViewLayoutManagerTruyenHayNhat.onSaveInstanceState();
            }

            if (recyclerViewLayoutManagerKinhTe != null) {
                recyclerViewStateKinhTe = recyclerViewLayoutManagerKinhTe.onSaveInstanceState();
            }

            if (recyclerViewLayoutManagerYHoc != null) {
                recyclerViewStateYHoc = recyclerViewLayoutManagerYHoc.onSaveInstanceState();
            }

            if (recyclerViewLayoutManagerVanHocTrongNuoc != null) {
                recyclerViewStateVanHocTrongNuoc = recyclerViewLayoutManagerVanHocTrongNuoc.onSaveInstanceState();
            }

            if (recyclerViewLayoutManagerVanHocNuocNgoai != null) {
                recyclerViewStateVanHocNuocNgoai = recyclerViewLayoutManagerVanHocNuocNgoai.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }

        sliderHandler.removeCallbacks(sliderRunnable);
    }

    /**
     * Applies the row settings again, runs the fetch chain and picks a new play icon. The slider
     * is posted again after one interval, balancing the removal in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            checkHomeSetting();

            initChildViewData();

            randomPlayIcon();
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }

        sliderHandler.postDelayed(sliderRunnable, SLIDER_INTREVAL_MILLIS);
    }

    /**
     * Fetches the saved suggestion by id on a worker thread and puts it at the front of the today
     * list on the main thread. It is inserted directly, so it bypasses addDataItem's contains
     * check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveSuggestionBookEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(Arrays.asList(event.getBookId()));
                        if (!CollectionUtils.isEmpty(books)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dataListToday.add(0, books.get(0));
                                    recyclerViewTodayAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * Uses suggestions cached under LAST_DATA_SUGGESTION when they are younger than
     * Const._5_MINUTES. Otherwise it reads up to five local suggestions with a cutoff of the
     * current time minus Const.TWO_DAY, removes duplicate ids, fetches the books and caches them.
     * An empty result is wrapped in an empty page and not cached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnFetchSuggestionBookEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Page<Book> bookPage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_SUGGESTION", Const._5_MINUTES
                                , new TypeToken<List<Book>>() {});
                        if (bookPage == null) {
                            SuggestionBookRepository suggestionBookRepository = new SuggestionBookRepository(MyApplication.getAppContext().getApplicationContext());
                            Page<RealmSuggestionBook> realmSuggestions = suggestionBookRepository.getAll(0, Const.PAGE_SIZE_5, System.currentTimeMillis() - Const.TWO_DAY);
                            if (!CollectionUtils.isEmpty(realmSuggestions.getRows())) {
                                // Passing through a Set removes duplicate ids but does not keep
                                // the repository's order.
                                List<String> ids = realmSuggestions.getRows().stream().map(d -> d.getId()).collect(Collectors.toSet()).stream().collect(Collectors.toList());
                                List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(ids);
                                bookPage = new Page<>(books, 0, Const.PAGE_SIZE_5, 0L);

                                BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_SUGGESTION", bookPage.getRows());
                            } else {
                                bookPage = new Page<>(new ArrayList<>(), 0, Const.PAGE_SIZE_5, 0L);
                            }
                        }

                        if (!CollectionUtils.isEmpty(bookPage.getRows())) {
                            final List<Book> rows = bookPage.getRows();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // With addFirst each book goes to index 0 in turn, so rows [x,
                                    // y, z] end up at the front as z, y, x. Books already in the
                                    // list are skipped.
                                    addDataItem(dataListToday, rows, true);
                                    recyclerViewTodayAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnFetchRecentBookEvent event) {
        try {
            // Rebuilds the reading-history row. The Handler's callback returns false and does
            // nothing, so the fetch's completion message has no effect.
            initContinuousReading(root, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    return false;
                }
            }));
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribers receive events only between onStart and onStop. Events posted while the
        // fragment is stopped, such as the delayed suggestion request, do not reach it.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Ignores a null list and skips a book the list already contains according to List.contains,
     * which relies on Book.equals. Adding m books to a list of n therefore costs about n × m
     * comparisons.
     */
    private void addDataItem(List<Book> targetList, Book book, boolean addFirst) {
        if (targetList == null) {
            return;
        }
        if (targetList.contains(book)) {
            return;
        }

        if (addFirst) {
            targetList.add(0, book);
        } else {
            targetList.add(book);
        }
    }

    /**
     * Calls the single-item version in iteration order, so with addFirst the batch ends up
     * reversed at the front. A null batch throws.
     */
    private void addDataItem(List<Book> targetList, List<Book> targetListAdds, boolean addFirst) {
        for (Book book : targetListAdds) {
            addDataItem(targetList, book, addFirst);
        }
    }

    /**
     * Same rules as addDataItem for Collection items: a null list is ignored, duplicates are
     * skipped and addFirst inserts at index 0.
     */
    private void addCollectionItem(List<Collection> targetList, Collection collection, boolean addFirst) {
        if (targetList == null) {
            return;
        }
        if (targetList.contains(collection)) {
            return;
        }

        if (addFirst) {
            targetList.add(0, collection);
        } else {
            targetList.add(collection);
        }
    }

    private void addCollectionItem(List<Collection> targetList, List<Collection> targetListAdds, boolean addFirst) {
        for (Collection collection : targetListAdds) {
            addCollectionItem(targetList, collection, addFirst);
        }
    }

    /**
     * Posts to the UI thread, so worker threads can call it from their finally blocks. Any
     * exception from posting is swallowed.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception ignored) { }
    }

    /**
     * Returns 16 when the isTablet resource is true and 10 otherwise. When the fragment is not
     * attached, getResources throws and the method falls back to 10. This uses a resource flag,
     * while resizeMenu and adjustHighlightPadding use UIUtils.isTablet.
     */
    private int getPageSize() {
        try {
            if (getResources().getBoolean(R.bool.isTablet)) {
                return Const.PAGE_SIZE_16;
            } else {
                return Const.PAGE_SIZE_10;
            }
        } catch (Exception ex) {
            return Const.PAGE_SIZE_10;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // canScrollVertically(-1) is false when the view is already at the top, so the button
            // is hidden there.
            boolean canScrollUp = scrollView.canScrollVertically(-1);
            if (!canScrollUp) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                LinearLayout layoutShowExtend = root.findViewById(R.id.layoutShowExtend);
                // If element contain current view, will not show move to top button
                if (UIUtils.isVisible(root, layoutShowExtend)) {
                    btnMoveToTop.setVisibility(View.GONE);
                } else {
                    btnMoveToTop.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadingFileReadyEvent event) {
        try {
            // Assumes the host activity is a FragmentActivity. A ClassCastException or other
            // failure is only logged.
            new DownloadItemBottomDialog(activity, event.getDownloadingFile()).show(((FragmentActivity) activity).getSupportFragmentManager(), "downloadItemBottomDialog");
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkShowAds(View root){
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        checkShowAdsItems(root, R.id.adViewContainer1, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME1"));
        checkShowAdsItems(root, R.id.adViewContainer2, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME2"));
        checkShowAdsItems(root, R.id.adViewContainer3, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME3"));
        checkShowAdsItems(root, R.id.adViewContainer4, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME4"));
        checkShowAdsItems(root, R.id.adViewContainer5, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME5"));
        checkShowAdsItems(root, R.id.adViewContainer6, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME6"));
    }

    /**
     * The flag argument is the setting of whichever slot tagId names. A slot shows only when the
     * user has not registered a subscription and its flag is true. Collapsible banners default to
     * on when their setting key is absent, and each call creates and sets up a new
     * BannerAdsInstance.
     */
    private void checkShowAdsItems(View root, int tagId, boolean showAdsHome1){
        boolean hasRegistered = SubscriptionPlanService.hasRegistered();
        FrameLayout adViewContainer = root.findViewById(tagId);
        LinearLayout layoutAds = (LinearLayout) adViewContainer.getParent();
        if (!hasRegistered && showAdsHome1) {
            layoutAds.setVisibility(View.VISIBLE);

            boolean enable = true;
            if (ConfigCacheService.hasSettingKey("SETTING_ENABLE_COLLAPSIBLE_ADS_HOME_SCREEN")) {
                enable = (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_COLLAPSIBLE_ADS_HOME_SCREEN");
            }
            new BannerAdsInstance(activity, adViewContainer, enable).setup();
        } else {
            layoutAds.setVisibility(View.GONE);
        }
    }

}
