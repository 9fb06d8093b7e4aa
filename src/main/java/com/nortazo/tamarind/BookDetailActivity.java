/*
 * Shows one book's detail screen and starts reading or listening to it. The book arrives as JSON
 * in the intent or from saved navigation state, and a downloaded copy replaces it when one exists.
 * The book then drives the header, tabs, category strip and the favourite, download, share and
 * guide controls. Most work runs on short-lived background threads that return results through
 * runOnUiThread or main-looper handlers, and through EventBus events this activity both posts and
 * subscribes to. Opening a book or chapter first passes an ad or subscription check; an
 * OnShowRewardAdsDoneEvent, which is posted directly when no ad is due, makes this activity fetch
 * or reuse the file and hand it to BookHelper under a five-minute watchdog. The mutable book field
 * is shared state: onResume, the download callbacks and the background refresh can replace it, so
 * most listeners read it only when they fire.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookSource;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.File;
import com.nortazo.tamarind.model.FileExt;
import com.nortazo.tamarind.model.MessageUtils;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.ReadingStatus;
import com.nortazo.tamarind.model.RealmDownloadedBook;
import com.nortazo.tamarind.model.RealmFavouriteBook;
import com.nortazo.tamarind.model.RealmReadingBook;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.model.UserCollectionBook;
import com.nortazo.tamarind.model.UserFavouriteBook;
import com.nortazo.tamarind.model.ads.FullscreenAdsEnum;
import com.nortazo.tamarind.model.download.DownloadConfigItem;
import com.nortazo.tamarind.model.download.DownloadStatus;
import com.nortazo.tamarind.model.download.DownloadingFile;
import com.nortazo.tamarind.model.download.RealmDownloadingFile;
import com.nortazo.tamarind.model.dynamiclinks.PathEnum;
import com.nortazo.tamarind.model.event.OnAddBookToCollectionEvent;
import com.nortazo.tamarind.model.event.OnAddFavouriteBookEvent;
import com.nortazo.tamarind.model.event.OnAskShowRewardAdsEvent;
import com.nortazo.tamarind.model.event.OnBookContentShowMenuEvent;
import com.nortazo.tamarind.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.tamarind.model.event.OnDeleteBookToCollectionEvent;
import com.nortazo.tamarind.model.event.OnDownloadedFileReadyEvent;
import com.nortazo.tamarind.model.event.OnDownloadingFileReadyEvent;
import com.nortazo.tamarind.model.event.OnNewDownloadingFileEvent;
import com.nortazo.tamarind.model.event.OnOpenBookEvent;
import com.nortazo.tamarind.model.event.OnOpenBookFailedEvent;
import com.nortazo.tamarind.model.event.OnOpenChapterEvent;
import com.nortazo.tamarind.model.event.OnRestartR23HelperEvent;
import com.nortazo.tamarind.model.event.OnRestartR23ServerEvent;
import com.nortazo.tamarind.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.tamarind.model.event.OnShowInterstitialAdsEvent;
import com.nortazo.tamarind.model.event.OnShowRewardAdsDoneEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnSubscriptionPlanRequiredEvent;
import com.nortazo.tamarind.model.event.OnTranslateEvent;
import com.nortazo.tamarind.model.event.OnUpdateChapterEvent;
import com.nortazo.tamarind.model.event.OnUpdateLastReadBookDataEvent;
import com.nortazo.tamarind.repository.DownloadedBookRepository;
import com.nortazo.tamarind.repository.DownloadingFileRepository;
import com.nortazo.tamarind.repository.FavouriteBookRepository;
import com.nortazo.tamarind.repository.ReadingBookRepository;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.MyFirebaseDynamicLinksService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.tamarind.ui.activity.bookdetail.BookNameDialog;
import com.nortazo.tamarind.ui.activity.bookdetail.DownloadItemBottomDialog;
import com.nortazo.tamarind.ui.activity.bookdetail.DownloadItemDialogDismissListener;
import com.nortazo.tamarind.ui.activity.bookdetail.ShareBottomDialog;
import com.nortazo.tamarind.ui.activity.bookdetail.ShareDialogDismissListener;
import com.nortazo.tamarind.ui.activity.bookdetail.category.normal.MiniCategoryAdapter;
import com.nortazo.tamarind.ui.activity.bookdetail.collection.AddCollectionDialog;
import com.nortazo.tamarind.ui.activity.bookdetail.page.PagerAdapter;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.DataUtils;
import com.nortazo.tamarind.utils.DateTimeUtils;
import com.nortazo.tamarind.utils.FileCacheUtils;
import com.nortazo.tamarind.utils.FullscreenAdsUtils;
import com.nortazo.tamarind.utils.HtmlUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LabelBookTypeUtils;
import com.nortazo.tamarind.utils.LabelHotUtils;
import com.nortazo.tamarind.utils.LabelStatusUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.Normalizer;
import com.nortazo.tamarind.utils.NumberUtils;
import com.nortazo.tamarind.utils.UIConst;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;
import com.tooltip.Tooltip;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;

/**
 * Implements the download-item and share dialog dismiss callbacks so those dialogs can ask this
 * screen to refresh its download state or run the generic share flow when they close.
 */
public class BookDetailActivity extends NoInternetBarActivity implements DownloadItemDialogDismissListener, ShareDialogDismissListener {
    /**
     * Watchdog delay for openBook and openBookChapter: 300000 ms is five minutes. If the progress
     * dialog is still showing after that long, the open is treated as stalled.
     */
    public static final int OPEN_BOOK_TIMEOUT_MILLIS = 300000;

    /**
     * Id of the signed-in user's remote favourite record for this book; blank means not a
     * favourite. It is volatile because background threads write it and the click listener reads
     * it on the UI thread.
     */
    private volatile String favouriteId;
    /**
     * Set to the book id by checkDownload once a downloaded copy is found. While it is non-blank,
     * a tap on the download button shows a status toast instead of starting a download.
     */
    private volatile String downloadedId;
    private FavouriteBookRepository favouriteRepository;
    private Activity activity;
    /**
     * The book on show. It is replaced by the downloaded copy in onCreate, onResume and the
     * download callbacks, and by the fresh server copy in checkUpdateBookOrNot, so code that reads
     * it later may see a newer object.
     */
    private Book book;
    private TabLayout tabLayout;

    private ViewPager2 viewPager;

    private CardView cardViewImage;
    public ImageView imgCover;
    private ImageView coverBackground;
    public TextView txtTitle;
    public TextView txtAuthor;
    public LinearLayout layoutFavourite;
    public TextView txtFavourite;
    public LinearLayout layoutDownload;
    public TextView txtDownload;

    public ImageView imgFullLabel;

    public CardView layoutLabelHot;

    public CardView layoutLabelStatus;

    public CardView layoutIconType;

    public LinearLayout layoutDocSach;
    public TextView txtDocSach;

    private LinearLayout layoutInfo;

    public LinearLayout layoutShare;
    public ImageView btnShare;

    public ImageView btnClose;
    public LinearLayout layoutClose;

    public ImageView btnGuide;
    public LinearLayout layoutGuide;

    private RecyclerView recyclerViewCategory;

    private View root;

    private MiniCategoryAdapter recyclerViewAdapterCategory;
    private PagerAdapter pagerAdapter;
    private ClipboardManager clipboard;

    /**
     * True when the intent says the screen was opened from a chart. Favourite and view counts are
     * then read from and written to primaryStatistic instead of statistic.
     */
    private boolean fromChartScreen = false;

    private List<Category> dataListCategory = new ArrayList<>();

    private AlertDialog progressDialog;

    private Gson gson = new Gson();

    private StateRepository stateRepository;

    /**
     * Message codes sent to the handler passed into checkUpdateBookOrNot. Only WHEN_DONE_SUCCESS
     * makes onCreate push the refreshed chapter list.
     */
    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;

    /**
     * Static, so one instance is shared by every instance of this activity. A new downloading-file
     * event dismisses whatever dialog is stored here before showing its replacement.
     */
    private static DownloadItemBottomDialog downloadItemBottomDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_book_detail);
        // Kept in a field because anonymous listeners and background runnables below use it as the
        // Context and to reach findViewById.
        activity = this;

        adjustOrientation();

        favouriteRepository = new FavouriteBookRepository(MyApplication.getAppContext().getApplicationContext());

        Bundle bundle;

        // Used by the long-press copy menus on the title and author and by the description menu in
        // the OnBookContentShowMenuEvent handler.
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        bundle = getIntent().getExtras();

        String json = null;

        // Two ways to receive the book. A "book" extra carries the full JSON. A "bookId" extra
        // only signals that the book was saved earlier under the LAST_BOOK_NAVIGATE state key, so
        // it is read back from there.
        if (bundle.containsKey("book")) {
            json = bundle.containsKey("book") ? (String) bundle.get("book") : null;
            book = JsonUtils.jsonToObject(json, new TypeToken<Book>() {
            });
        } else if (bundle.containsKey("bookId")) {
            String lastBookJson = new StateRepository(MyApplication.getAppContext().getApplicationContext()).getValueById("LAST_BOOK_NAVIGATE");
            book = JsonUtils.jsonToObject(lastBookJson, new TypeToken<Book>() {
            });
        }

        if (bundle.containsKey("fromChartScreen")) {
            fromChartScreen = bundle.getBoolean("fromChartScreen", false);
        }

        // The downloaded copy takes priority, so its chapters and local file paths are what the
        // pager and the open paths use.
        Optional<Book> offlineBookOpt = checkOffline(book.getId());
        if (offlineBookOpt.isPresent()) {
            book = offlineBookOpt.get();
        } else {
            // The book did not come from the downloaded store, so offline flags carried in the
            // JSON are cleared. Otherwise openBook could try a local file path that is absent on
            // this device.
            unMarkOffline();
            // Only the online copy is checked for blocking. A downloaded copy skips this check.
            checkIsBlocked();
        }

        // Must run after the offline swap above, because init builds the pager adapter and the
        // header from whichever book object is current.
        init(activity, savedInstanceState);

        // The Handler has no explicit Looper, so it binds to the main thread's looper and
        // handleMessage runs on the UI thread.
        checkUpdateBookOrNot(book, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Only a successful refresh pushes the new chapter list. The refresh thread queues
                // the book replacement through runOnUiThread before sending this message, and both
                // reach the same main queue in that order, so book.getChapters() here reads the
                // refreshed book unless a downloaded copy blocked the swap.
                if (message.what == WHEN_DONE_SUCCESS) {
                    EventBusUtils.post(new OnUpdateChapterEvent(book.getId(), book.getChapters()));
                }

                return false;
            }
        }));
    }

    /**
     * Looks the id up in the downloaded-book store and parses its saved JSON back into a Book.
     * Returns empty when the id is absent or the repository yields no record.
     */
    private Optional<Book> checkOffline(String bookId) {
        DownloadedBookRepository downloadedBookRepository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
        if (downloadedBookRepository.isExists(bookId)) {
            Optional<RealmDownloadedBook> downloadedBookOpt = downloadedBookRepository.getById(bookId);
            if (downloadedBookOpt.isPresent()) {
                String json = downloadedBookOpt.get().getBookData();
                Book downloadedBook = JsonUtils.jsonToObject(json, new TypeToken<Book>() {
                });
                return Optional.of(downloadedBook);
            }
        }

        return Optional.empty();
    }

    /**
     * Presence check only: it reports true for any stored downloaded record, without looking at
     * its status or parsing its data.
     */
    private boolean isOffline(String bookId) {
        DownloadedBookRepository downloadedBookRepository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
        if (downloadedBookRepository.isExists(bookId)) {
            return true;
        }

        return false;
    }

    /**
     * Phones are locked to portrait; tablets keep whatever orientation the system gives them.
     */
    private void adjustOrientation() {
        if (!UIUtils.isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Binds views and wires every control. Ads load first, then the pager and tabs, then the
     * header and the remaining checks, which read the views bound here.
     */
    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);

        layoutInfo = activity.findViewById(R.id.layoutInfo);

        coverBackground = activity.findViewById(R.id.coverBackground);

        imgCover = activity.findViewById(R.id.imgCover);
        cardViewImage = activity.findViewById(R.id.cardViewImage);

        txtTitle = activity.findViewById(R.id.txtTitle);
        txtAuthor = activity.findViewById(R.id.txtAuthor);

        layoutFavourite = activity.findViewById(R.id.layoutFavourite);
        txtFavourite = activity.findViewById(R.id.txtFavourite);

        layoutDownload = activity.findViewById(R.id.layoutDownload);
        txtDownload = activity.findViewById(R.id.txtDownload);

        imgFullLabel = activity.findViewById(R.id.imgFullLabel);

        layoutLabelHot = activity.findViewById(R.id.layoutLabelHot);

        layoutLabelStatus = activity.findViewById(R.id.layoutLabelStatus);

        layoutIconType = activity.findViewById(R.id.layoutIconType);

        layoutDocSach = activity.findViewById(R.id.layoutDocSach);
        txtDocSach = activity.findViewById(R.id.txtDocSach);

        layoutClose = activity.findViewById(R.id.layoutClose);
        btnClose = activity.findViewById(R.id.btnClose);

        layoutShare = activity.findViewById(R.id.layoutShare);
        btnShare = activity.findViewById(R.id.btnShare);

        layoutGuide = activity.findViewById(R.id.layoutGuide);
        btnGuide = activity.findViewById(R.id.btnGuide);

        tabLayout = activity.findViewById(R.id.tabLayout);
        viewPager = activity.findViewById(R.id.fragmentContainer);

        // The adapter receives the book object current at this moment. A later replacement of the
        // book field does not reach it; only the OnUpdateChapterEvent posted from onCreate carries
        // new chapters.
        pagerAdapter = new PagerAdapter(BookDetailActivity.this, book);

        viewPager.setAdapter(pagerAdapter);
        // Stops the pager from restoring saved page state, so after a recreation it is rebuilt
        // from the adapter created just above.
        viewPager.setSaveEnabled(false);

        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);

        // Tab titles come from the adapter by position, so the tab count and labels follow the
        // pages the adapter builds.
        TabLayoutMediator tabLayoutMediator =
                new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        tab.setText(pagerAdapter.getTitle(position));
                    }
                });
        tabLayoutMediator.attach();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                // finish is wrapped so that a failure while closing is logged instead of crashing
                // the click handler.
                try {
                    finish();
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        // Runs before showResult. Category loading posts OnSaveFavouriteCategoryEvent for the
        // first category as soon as the screen opens.
        initCategory(activity);

        showResult();

        // On first launch onResume runs right after onCreate, so the favourite lookup and the
        // button binding happen once here and once again there.
        checkFavourite(activity);

        checkShareChooser();

        checkGuide();

        // Shows the download tooltip only for books flagged as large that are not yet downloaded;
        // see checkLargeFile.
        checkShowDownloadHint();
    }

    /**
     * Fills the header from the book: title, author, both cover images, counts, labels and the
     * read button. Any failure is logged, and the views set before the failure keep their values.
     */
    private void showResult() {
        if (book == null) {
            return;
        }

        try {
            if (book.getName() != null) {
                // An alternative name goes on a second line in brackets. For name "Alpha" and alt
                // name "Beta" the text is "Alpha\n(Beta)"; with a blank alt name it is just
                // "Alpha".
                txtTitle.setText(book.getName() + (StringUtils.isNotBlank(book.getAltName()) ? "\n(" + book.getAltName() + ")" : ""));

                // The title's line count and ellipsis are only known after layout, so the check
                // waits for a global layout pass. The listener is never removed, so it runs again
                // on every later pass.
                txtTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            Layout layout = txtTitle.getLayout();
                            if (layout != null) {
                                int numberOfLines = layout.getLineCount();
                                if (numberOfLines > 0) {
                                    // Only a title whose last visible line is cut with an ellipsis
                                    // gets the tap-to-open BookNameDialog showing the full name. A
                                    // title that fits has no tap action.
                                    if (layout.getEllipsisCount(numberOfLines - 1) > 0) {
                                        txtTitle.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                AlphaAnimationUtils.start(v);

                                                BookNameDialog bookNameDialog = new BookNameDialog(activity, book);
                                                bookNameDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "bookNameDialog");
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                });

                txtTitle.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        PopupMenu popupMenu = new PopupMenu(activity, txtTitle);
                        popupMenu.getMenuInflater().inflate(R.menu.touch_options_menu, popupMenu.getMenu());

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (menuItem.getItemId() == R.id.btnCopy) {
                                    // Copies only the main name, without the alt name shown in the
                                    // view, then posts a localized "copied" toast through the
                                    // event bus.
                                    ClipData clip = ClipData.newPlainText("name", book.getName());
                                    clipboard.setPrimaryClip(clip);
                                    EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_name") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                                }

                                return true;
                            }
                        });

                        popupMenu.show();

                        return false;
                    }
                });
            } else {
                txtTitle.setText("");
            }

            if (book.getAuthor() != null) {
                txtAuthor.setText(book.getAuthor().getName());

                txtAuthor.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        PopupMenu popupMenu = new PopupMenu(activity, txtAuthor);
                        popupMenu.getMenuInflater().inflate(R.menu.touch_options_menu, popupMenu.getMenu());

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (menuItem.getItemId() == R.id.btnCopy) {
                                    // Reads the author again when the menu item is picked, so it
                                    // copies the author of whichever book is current at that
                                    // moment.
                                    ClipData clip = ClipData.newPlainText("author", book.getAuthor().getName());
                                    clipboard.setPrimaryClip(clip);
                                    EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_author") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                                }

                                return true;
                            }
                        });

                        popupMenu.show();

                        return false;
                    }
                });
            } else {
                txtAuthor.setText("");
            }

            try {
                // Sharp cover inside the card. Placeholder, error and fallback all use the same
                // default image, so a missing or failed URL still fills the view.
                Glide.with(getApplicationContext())
                        .load(BookCoverUtils.getCoverUrl(book))
                        .apply(GlideConst.defaultRequestOptions())
                        .centerCrop()
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(imgCover);
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }

            // Same cover blurred (radius 25, sampling 1) as the header background. Unlike the
            // sharp cover it is not center-cropped and has no placeholder.
            Glide.with(activity.getApplicationContext())
                    .load(BookCoverUtils.getCoverUrl(book))
                    .transform(new BlurTransformation(25, 1))
                    .apply(GlideConst.defaultRequestOptions())
                    .error(R.drawable.default_image)
                    .fallback(R.drawable.default_image)
                    .into(coverBackground);

            // A missing statistic object or a null favourite count shows "0" instead of formatting
            // a null.
            if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
                txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount()));
            } else {
                txtFavourite.setText("0");
            }

            if (book.getStatistic() != null && book.getStatistic().getDownloadCount() != null) {
                txtDownload.setText(NumberUtils.formatViewCount(book.getStatistic().getDownloadCount()));
            } else {
                txtDownload.setText("0");
            }

            // This branch runs after the general counts, so on chart screens the primary statistic
            // values overwrite the ones just set.
            if (fromChartScreen) {
                if (book.getPrimaryStatistic() != null && book.getPrimaryStatistic().getFavoriteCount() != null) {
                    txtFavourite.setText(NumberUtils.formatViewCount(book.getPrimaryStatistic().getFavoriteCount()));
                } else {
                    txtFavourite.setText("0");
                }

                if (book.getPrimaryStatistic() != null && book.getPrimaryStatistic().getDownloadCount() != null) {
                    txtDownload.setText(NumberUtils.formatViewCount(book.getPrimaryStatistic().getDownloadCount()));
                } else {
                    txtDownload.setText("0");
                }
            }

            // The "Full" label appears only for story_epub books whose status equals "Full",
            // ignoring case. Every other type hides it whatever its status.
            if (BookType.story_epub == book.getBookType()) {
                if ("Full".equalsIgnoreCase(book.getStatus())) {
                    imgFullLabel.setVisibility(View.VISIBLE);
                } else {
                    imgFullLabel.setVisibility(View.GONE);
                }
            } else {
                imgFullLabel.setVisibility(View.GONE);
            }

            // Initial button text by type. checkDocSachTitle, run from onResume, later changes it
            // to a continue label once the book has a reading record.
            if (BookType.story_epub == book.getBookType()) {
                txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_read_story"));
            } else if (BookType.audio == book.getBookType()) {
                txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_listen_audio"));
            } else if (BookType.comic == book.getBookType()) {
                txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_read_comic"));
            } else if (BookType.summary_epub == book.getBookType()) {
                txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_read_book"));
            } else {
                txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_read_book"));
            }

            layoutDocSach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Disabled while the click is handled and re-enabled in the finally block.
                        // Since every step only posts events, this blocks re-entry during this
                        // handler only, not until the book has opened.
                        layoutDocSach.setEnabled(false);

                        AlphaAnimationUtils.start(v);

                        Map<String, String> extras = new HashMap<>();
                        extras.put("BOOK_ID", book.getId());

                        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                            EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
                            return;
                        }

                        if (!SubscriptionPlanService.hasRegistered()) {
                            // Unsubscribed users get a random choice: none opens directly, reward
                            // asks before showing a reward ad, and interstitial shows one. Any
                            // other enum value posts nothing.
                            FullscreenAdsEnum fullscreenAdsEnum = FullscreenAdsUtils.random();

                            if (FullscreenAdsEnum.none.equals(fullscreenAdsEnum)) {
                                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
                            } else if (FullscreenAdsEnum.reward.equals(fullscreenAdsEnum)) {
                                EventBusUtils.post(new OnAskShowRewardAdsEvent(activity, fullscreenAdsEnum, book.getId()));
                            } else if (FullscreenAdsEnum.interstitial.equals(fullscreenAdsEnum)) {
                                EventBusUtils.post(OnShowInterstitialAdsEvent.from(book.getId(), null));
                            }
                        } else {
                            // Users with a plan open the book directly, with no ad.
                            EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        layoutDocSach.setEnabled(true);
                    }
                }
            });

            // Tapping the author opens one of two screens. An author without a description gets
            // the related-books list filtered by that author; one with a description gets the
            // author detail screen.
            txtAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    // Runs off the UI thread because it writes to StateRepository before
                    // navigating. startActivity is called from this background thread. A book with
                    // no author throws here, and the exception is logged.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (StringUtils.isBlank(book.getAuthor().getDescription())) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("relatedType", RelatedTypeEnum.AUTHOR.name());
                                    // relatedId is a JSON array holding the single author id, for
                                    // example ["a1"] for author id "a1".
                                    bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(book.getAuthor().getId())));
                                    bundle.putString("relatedNote", book.getAuthor().getName());

                                    Intent intent = new Intent(activity, BookRelatedActivity.class);
                                    intent.putExtras(bundle);
                                    activity.startActivity(intent);
                                } else {
                                    Bundle bundle = new Bundle();

                                    bundle.putString("authorId", book.getAuthor().getId());

                                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                    // The detail screen receives only the id in its bundle. The
                                    // full author object is saved under LAST_AUTHOR_NAVIGATE
                                    // before the start, mirroring how this screen reads
                                    // LAST_BOOK_NAVIGATE.
                                    RealmState state = new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(book.getAuthor()));
                                    stateRepository.save(state);

                                    Intent intent = new Intent(activity, AuthorDetailActivity.class);
                                    intent.putExtras(bundle);
                                    activity.startActivity(intent);
                                }
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();
                }
            });

            // The cover is resized first, then the vertical weights, which also reset the
            // horizontal weights of the image and title columns.
            resize();

            resizeLayout();

            // Hot, status and type badges are styled from the book by their utility classes.
            LabelHotUtils.customizeLabelBookDetail(book, layoutLabelHot);

            LabelStatusUtils.customizeLabelBookDetail(book, layoutLabelStatus);

            LabelBookTypeUtils.customizeLabelBookDetail(book, layoutIconType);
        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }

    /**
     * A blocked online book shows a non-cancelable error dialog and closes the screen after 5000
     * ms (five seconds), leaving time to read the message.
     */
    private void checkIsBlocked() {
        try {
            if (book.isBlocked()) {
                AppDialog.showDialog(activity, "title_error_book_is_blocked", false, null);

                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    activity.finish();
                }, 5000);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Clears the offline flag on the book and on each chapter. A null chapter list is skipped; any
     * other failure is logged.
     */
    private void unMarkOffline() {
        try {
            book.setOffline(false);

            if (book.getChapters() != null) {
                for (Chapter chapter : book.getChapters()) {
                    chapter.setOffline(false);
                }
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Horizontal grid with one row, so categories scroll sideways as a single strip. Fixed size is
     * allowed because item changes do not resize the RecyclerView.
     */
    private void initCategory(Activity activity) {
        recyclerViewCategory = activity.findViewById(R.id.recyclerViewCategory);
        NoCrashGridLayoutManager lLayout = new NoCrashGridLayoutManager(activity, 1, RecyclerView.HORIZONTAL, false);
        recyclerViewCategory.setLayoutManager(lLayout);
        recyclerViewCategory.setHasFixedSize(true);

        // Fills dataListCategory before the adapter is created; the adapter is handed that same
        // list object.
        prepareCategoryList();

        recyclerViewAdapterCategory = new MiniCategoryAdapter(activity, dataListCategory);
        recyclerViewCategory.setAdapter(recyclerViewAdapterCategory);

        try {
            // The first category is reported as a favourite category. An empty list makes get(0)
            // throw, which is caught and logged, so nothing is posted.
            EventBusUtils.post(new OnSaveFavouriteCategoryEvent(dataListCategory.get(0).getId()));
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The five listed types take the book's supplement categories. Any other type shows only its
     * single primary category.
     */
    private void prepareCategoryList() {
        if (BookType.story_epub == book.getBookType()) {
            dataListCategory.addAll(book.getSupplementCategories());
        } else if (BookType.summary_epub == book.getBookType()) {
            dataListCategory.addAll(book.getSupplementCategories());
        } else if (BookType.audio == book.getBookType()) {
            dataListCategory.addAll(book.getSupplementCategories());
        } else if (BookType.comic == book.getBookType()) {
            dataListCategory.addAll(book.getSupplementCategories());
        } else if (BookType.poem == book.getBookType()) {
            dataListCategory.addAll(book.getSupplementCategories());
        } else {
            dataListCategory.add(book.getCategory());
        }
    }

    /**
     * Refreshes a story that is still being released from the server at most once per 24 ×
     * Const._1_HOUR per book. whenDone receives FAIL when nothing is fetched, and SUCCESS once a
     * fresh copy has been taken.
     */
    private void checkUpdateBookOrNot(Book book, Handler whenDone) {
        try {
            // Only story_epub books whose status matches the literal "Đang ra", ignoring case, are
            // refreshed. Every other book reports FAIL at once.
            if (BookType.story_epub == book.getBookType() && "Đang ra".equalsIgnoreCase(book.getStatus())) {
                long now = System.currentTimeMillis();

                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                // The per-book key keeps one timestamp for each book, so refreshing one book does
                // not delay another.
                String stateKey = "LAST_BOOK_CACHE_TIME_" + book.getId();

                if (stateRepository.isExists(stateKey)) {
                    Long bookLastCacheTime = Long.valueOf(stateRepository.getValueById(stateKey));
                    // Times are epoch milliseconds, so the window is 24 × Const._1_HOUR ms. For
                    // example, a timestamp saved 10 hours ago makes the difference fall inside the
                    // window, so the server call is skipped.
                    if ((now - bookLastCacheTime) <= 24L * Const._1_HOUR) {
                        Message message = new Message();
                        message.what = WHEN_DONE_FAIL;

                        whenDone.sendMessage(message);

                        return;
                    }
                }

                // The network fetch runs on a new thread. Here `book` is the method parameter,
                // which is the book as it was when onCreate called this method.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                            // The fetch asks for this one id, and only the first element of the
                            // result is used.
                            List<Book> runningBookList = newsSearchService.getBooks(Arrays.asList(book.getId()));

                            // An empty result sends no message at all and saves no timestamp, so
                            // the next screen open tries again.
                            if (!CollectionUtils.isEmpty(runningBookList)) {
                                Book runningBook = runningBookList.get(0);
                                // Replaces the activity's book on the main thread, unless a
                                // downloaded copy exists. Views are not rebound here; only the
                                // chapter list is pushed out through the handler in onCreate.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isOffline(runningBook.getId())) {
                                            BookDetailActivity.this.book = runningBook;
                                        }
                                    }
                                });

                                // The saved time is `now`, taken before the fetch started, so the
                                // next window starts from the request time rather than the
                                // completion time.
                                new StateRepository(MyApplication.getAppContext().getApplicationContext()).save(new RealmState(stateKey, String.valueOf(now)));

                                Message message = new Message();
                                message.what = WHEN_DONE_SUCCESS;

                                // Sent after runOnUiThread has queued the book swap. Both reach
                                // the main queue in that order, so onCreate's handler sees the new
                                // book when it posts the chapter event.
                                whenDone.sendMessage(message);
                            }
                        } catch (Exception e) {
                            // A failed fetch reports FAIL and leaves no timestamp, so the next
                            // open tries again.
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);

                            Message message = new Message();
                            message.what = WHEN_DONE_FAIL;

                            whenDone.sendMessage(message);
                        }
                    }
                }).start();
            } else {
                Message message = new Message();
                message.what = WHEN_DONE_FAIL;

                whenDone.sendMessage(message);
            }
        } catch (Exception e) {
            // Covers failures before the thread starts, such as a stored timestamp that does not
            // parse as a long.
            Message message = new Message();
            message.what = WHEN_DONE_FAIL;

            whenDone.sendMessage(message);
        }
    }

    /**
     * Sets the read button text from the reading history. The repository lookup runs on a worker
     * thread and the text update is posted to the main looper. Errors during the update are
     * ignored.
     */
    private void checkDocSachTitle() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReadingBookRepository readingBookRepository = new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext());
                // A record exists once OnOpenBookEvent has been handled, so after the first open a
                // returning user sees "continue listening" for audio and "continue reading" for
                // other types.
                if (readingBookRepository.isExists(book.getId())) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (BookType.audio == book.getBookType()) {
                                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_continue_listening"));
                                } else if (BookType.comic == book.getBookType()) {
                                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_continue_reading"));
                                } else {
                                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_continue_reading"));
                                }

                            } catch (Exception e) {

                            }
                        }
                    }, 0);
                } else {
                    // Without a record the button keeps the same labels showResult sets, so a
                    // record removed elsewhere is reflected here on resume.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (BookType.story_epub == book.getBookType()) {
                                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_read_story"));
                                } else if (BookType.audio == book.getBookType()) {
                                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_listen_audio"));
                                } else if (BookType.comic == book.getBookType()) {
                                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_read_comic"));
                                } else if (BookType.summary_epub == book.getBookType()) {
                                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_read_book"));
                                } else {
                                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_read_book"));
                                }
                            } catch (Exception e) {

                            }
                        }
                    }, 0);
                }
            }
        }).start();
    }

    /**
     * Signed-in users get the server-backed favourite toggle; guests get a button that only sends
     * them to sign in. Both paths end by calling checkDownload.
     */
    private void checkFavourite(Activity activity) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {//signed in
            checkFavouriteRemote(activity);
        } else {
            checkFavouriteLocalAskLogin(activity);
        }
    }

    /**
     * The icon always shows the empty heart because guests have no stored favourite here. Each tap
     * shows a toast and opens the login screen.
     */
    private void checkFavouriteLocalAskLogin(Activity activity) {
        LinearLayout layoutBtnFavourite = activity.findViewById(R.id.layoutBtnFavourite);
        ImageButton btnFavourite = activity.findViewById(R.id.btnFavourite);

        btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);

        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                AlphaAnimationUtils.start(layoutBtnFavourite);

                askLogin(activity);
            }
        });

        // Called from the UI thread, so runOnUiThread runs checkDownload immediately rather than
        // queueing it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkDownload(activity);
            }
        });
    }

    /**
     * An empty bundle is attached, so the login screen starts with no extras. If starting it
     * throws, a sign-in error toast is shown instead.
     */
    private void askLogin(Activity activity) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

            Bundle bundle = new Bundle();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }

    /**
     * Local favourite toggle backed by the favourite repository. The icon shows the stored state,
     * and a tap deletes the record or saves one with the current time.
     */
    private void checkFavouriteLocal(Activity activity) {
        LinearLayout layoutBtnFavourite = activity.findViewById(R.id.layoutBtnFavourite);
        ImageButton btnFavourite = activity.findViewById(R.id.btnFavourite);

        // The icon is set once here from the repository; the click handler updates it directly
        // afterwards.
        if (favouriteRepository.isExists(book.getId())) {
            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray);
        } else {
            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);
        }

        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                AlphaAnimationUtils.start(layoutBtnFavourite);

                try {
                    // The existence check runs again on each tap, so the toggle follows the stored
                    // state and not the icon.
                    if (favouriteRepository.isExists(book.getId())) {
                        favouriteRepository.delete(book.getId());
                        btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkDownload(activity);
                            }
                        });
                    } else {
                        // The click already runs on the UI thread, so this block executes inline
                        // before the favourite record is saved below, network calls included.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    StateRepository stateRepository = new StateRepository(MainActivity.mainActivityInstance);

                                    String stateId = "LAST_ADD_FAVOURITE_TIME_" + book.getId();

                                    // Limits the public favourite counter to one increment per
                                    // book per Const.ONE_DAY. The return leaves only this block;
                                    // the favourite is still saved and the icon still changes.
                                    if (stateRepository.isExists(stateId)) {
                                        Long lastAddFavoriteTime = Long.valueOf(stateRepository.getValueById(stateId));

                                        long now = System.currentTimeMillis();

                                        if (now - lastAddFavoriteTime < Const.ONE_DAY) {
                                            return;
                                        }
                                    }

                                    // The timestamp is saved before the counter call, so a failed
                                    // addStar still holds back another increment until the window
                                    // has passed.
                                    stateRepository.save(new RealmState(stateId, String.valueOf(System.currentTimeMillis())));

                                    // A null favourite count is treated as 0 and passed as the
                                    // base for addStar, whose return value becomes the new
                                    // displayed count.
                                    long beginCount = book.getStatistic().getFavoriteCount() == null ? 0 : book.getStatistic().getFavoriteCount();

                                    long favoriteCount = newsSearchService.addStar(book.getId(), beginCount, 1);

                                    book.getStatistic().setFavoriteCount(favoriteCount);

                                    txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount()));

                                    // Ranking counters for the current day, week, month, year and
                                    // lifetime are bumped together on a separate thread. Any
                                    // failure stops the remaining increments and is logged.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                newsSearchService.addStar("top_day_" + DateTimeUtils.currentDay(), book.getId(), 1);

                                                newsSearchService.addStar("top_week_" + DateTimeUtils.currentWeek(), book.getId(), 1);

                                                newsSearchService.addStar("top_month_" + DateTimeUtils.currentMonth(), book.getId(), 1);

                                                newsSearchService.addStar("top_year_" + DateTimeUtils.currentYear(), book.getId(), 1);

                                                newsSearchService.addStar("top_lifetime", book.getId(), 1);
                                            } catch (Exception e) {
                                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                            }
                                        }
                                    }).start();
                                } catch (Exception e) {
                                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        });

                        // The local record stores only the book id and the time it was added.
                        RealmFavouriteBook realmFavoriteBook = new RealmFavouriteBook();
                        realmFavoriteBook.setId(book.getId());
                        realmFavoriteBook.setTime(System.currentTimeMillis());
                        favouriteRepository.save(realmFavoriteBook);

                        btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkDownload(activity);
                            }
                        });

                        // Lets the OnAddFavouriteBookEvent handler offer to add the book to one of
                        // the user's collections.
                        EventBusUtils.post(new OnAddFavouriteBookEvent(book.getId()));
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Server-backed favourite toggle for signed-in users. A lookup thread sets favouriteId and the
     * icon; a tap then deletes the record by that id or creates one.
     */
    private void checkFavouriteRemote(Activity activity) {
        LinearLayout layoutBtnFavourite = activity.findViewById(R.id.layoutBtnFavourite);
        ImageButton btnFavourite = activity.findViewById(R.id.btnFavourite);

        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

        // The button is made unclickable until the first lookup finishes, so a tap cannot act on a
        // favouriteId that has not loaded yet.
        btnFavourite.setClickable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Returns the id of the user's favourite record for this book. A blank result
                    // means it is not a favourite.
                    String result = newsSearchService.isFavouriteBook(book.getId(), FirebaseAuth.getInstance().getUid());

                    favouriteId = result;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The icon is set from the local result of the lookup, which is the
                            // same value just stored in favouriteId.
                            if (StringUtils.isNotBlank(result)) {
                                btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray);
                            } else {
                                btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);
                            }

                            checkDownload(activity);
                        }
                    });
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    btnFavourite.setClickable(true);
                }
            }
        }).start();

        // A tap deletes the favourite when favouriteId holds an id, and otherwise adds one. Each
        // branch makes the button unclickable until its worker thread finishes.
        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                AlphaAnimationUtils.start(layoutBtnFavourite);

                try {
                    btnFavourite.setClickable(false);

                    if (StringUtils.isNotBlank(favouriteId)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The delete uses the record id found by the lookup or
                                    // returned by addFavouriteBook; the book id alone is not used.
                                    newsSearchService.deleteFavouriteBook(favouriteId);
                                    activity.runOnUiThread(() -> btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30));

                                    // Cleared after the delete succeeds, so the next tap takes the
                                    // add branch. A failed delete leaves the id set, and the next
                                    // tap tries the delete again.
                                    favouriteId = null;

                                    EventBusUtils.post(new OnDeleteBookFavouriteEvent(book.getId()));

                                    EventBusUtils.post(new OnShowToastEvent("title_book_favourite_deleted", CuteToast.DELETE));

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkDownload(activity);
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
                        // Same one-increment-per-Const.ONE_DAY counter rule as the local toggle.
                        // Here the counter and the ranking increments run on their own threads,
                        // and the return still lets the favourite record be created below.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    StateRepository stateRepository = new StateRepository(MainActivity.mainActivityInstance);

                                    String stateId = "LAST_ADD_FAVOURITE_TIME_" + book.getId();

                                    if (stateRepository.isExists(stateId)) {
                                        Long lastAddFavoriteTime = Long.valueOf(stateRepository.getValueById(stateId));

                                        long now = System.currentTimeMillis();

                                        // Inside the window only the counters are skipped; the add
                                        // thread below still saves the favourite.
                                        if (now - lastAddFavoriteTime < Const.ONE_DAY) {
                                            return;
                                        }
                                    }

                                    // The timestamp is written before either counter thread runs,
                                    // so failed increments are not retried within the window.
                                    stateRepository.save(new RealmState(stateId, String.valueOf(System.currentTimeMillis())));

                                    long beginCount = book.getStatistic().getFavoriteCount() == null ? 0 : book.getStatistic().getFavoriteCount();

                                    // addStar returns the new total, which replaces the count on
                                    // the book object and is then shown on the main thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                long favoriteCount = newsSearchService.addStar(book.getId(), beginCount, 1);

                                                book.getStatistic().setFavoriteCount(favoriteCount);

                                                new Handler(Looper.getMainLooper()).post(() -> {
                                                    txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount()));
                                                });
                                            } catch (Exception e) {
                                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                            }
                                        }
                                    }).start();

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                newsSearchService.addStar("top_day_" + DateTimeUtils.currentDay(), book.getId(), 1);

                                                newsSearchService.addStar("top_week_" + DateTimeUtils.currentWeek(), book.getId(), 1);

                                                newsSearchService.addStar("top_month_" + DateTimeUtils.currentMonth(), book.getId(), 1);

                                                newsSearchService.addStar("top_year_" + DateTimeUtils.currentYear(), book.getId(), 1);

                                                newsSearchService.addStar("top_lifetime", book.getId(), 1);
                                            } catch (Exception e) {
                                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                            }
                                        }
                                    }).start();
                                } catch (Exception e) {
                                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        });

                        // Builds and stores the favourite record. Its returned id becomes
                        // favouriteId, so a later tap can delete exactly this record.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UserFavouriteBook userFavouriteBook = new UserFavouriteBook();
                                    // A random UUID is the record id. Two quick adds would create
                                    // two separate records, though the button is unclickable while
                                    // this thread runs.
                                    userFavouriteBook.setId(UUID.randomUUID().toString());
                                    userFavouriteBook.setBookId(book.getId());

                                    String authorName = book.getAuthor() != null ? book.getAuthor().getName() : "";

                                    // Search keywords are built from the book name and the author
                                    // name together. A book without an author uses an empty
                                    // author name.
                                    userFavouriteBook.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(book.getName() + " " + authorName)));
                                    userFavouriteBook.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(book.getName() + " " + authorName)));

                                    // The record carries the current user from UserService
                                    // together with an epoch-millisecond timestamp.
                                    userFavouriteBook.setUser(UserService.getInstance().getCurrentUser());
                                    userFavouriteBook.setTime(System.currentTimeMillis());

                                    // Extras copy the book type, language, status, author name and
                                    // an UNREAD reading status into the record. A book with a null
                                    // type throws at name(), and the exception is logged, so no
                                    // record is saved.
                                    Map<String, Object> extras = new HashMap<>();
                                    extras.put("BOOK_TYPE", book.getBookType().name());
                                    extras.put("LANG", book.getLang());
                                    extras.put("STATUS", book.getStatus());
                                    extras.put("AUTHOR_NAME", authorName);
                                    extras.put("READING_STATUS", ReadingStatus.UNREAD.name());

                                    userFavouriteBook.setExtras(extras);

                                    favouriteId = newsSearchService.addFavouriteBook(userFavouriteBook);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray);
                                            checkDownload(activity);
                                        }
                                    });

                                    // Triggers the collection prompt in the
                                    // OnAddFavouriteBookEvent handler, then a "favourite added"
                                    // toast.
                                    EventBusUtils.post(new OnAddFavouriteBookEvent(book.getId()));

                                    EventBusUtils.post(new OnShowToastEvent("title_book_favourite_added", CuteToast.SAVE));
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
     * Shows or hides the download button and binds its tap. Called after favourite checks and when
     * the download dialog closes, so the icon follows the downloaded store each time.
     */
    private void checkDownload(Activity activity) {
        try {
            DownloadedBookRepository downloadedBookRepository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());

            LinearLayout layoutBtnDownload = this.activity.findViewById(R.id.layoutBtnDownload);
            ImageView btnDownload = activity.findViewById(R.id.btnDownload);

            // The button is hidden and disabled when the book type cannot be downloaded or the
            // remote setting does not enable downloads for that type.
            if (!BookType.supportDownload(book.getBookType()) || !isEnableDownloadConfig(book.getBookType())) {
                layoutBtnDownload.setVisibility(View.GONE);
                layoutBtnDownload.setClickable(false);
                layoutBtnDownload.setEnabled(false);
            } else {
                layoutBtnDownload.setVisibility(View.VISIBLE);
                layoutBtnDownload.setClickable(true);
                layoutBtnDownload.setEnabled(true);

                // A downloaded record switches the icon and sets downloadedId, which routes later
                // taps to the status branch.
                if (downloadedBookRepository.isExists(book.getId())) {
                    btnDownload.setImageResource(R.drawable.ic_baseline_downloaded_26);

                    downloadedId = book.getId();
                } else {
                    btnDownload.setImageResource(R.drawable.ic_baseline_download_26);
                }
            }

            // The listener is bound even when the button is hidden; disabling the layout is what
            // blocks taps in that case.
            layoutBtnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    try {
                        AlphaAnimationUtils.start(layoutBtnDownload);

                        // Not downloaded yet: any download job already tracked for this book is
                        // reused instead of starting a second one.
                        if (StringUtils.isBlank(downloadedId)) {
                            DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                            RealmDownloadingFile currentDownloadingFile = downloadingFileRepository.getCurrentByBookId(book.getId());
                            if (currentDownloadingFile != null) {
                                // A pending, downloading or downloaded job reopens the download
                                // dialog through OnDownloadingFileReadyEvent.
                                if (DownloadStatus.pending.name().equals(currentDownloadingFile.getStatus()) || DownloadStatus.downloading.name().equals(currentDownloadingFile.getStatus()) || DownloadStatus.downloaded.name().equals(currentDownloadingFile.getStatus())) {
                                    EventBusUtils.post(new OnDownloadingFileReadyEvent(DownloadingFile.fromRealm(currentDownloadingFile)));
                                } else {
                                    // A job in any other status is deleted and nothing else
                                    // happens on this tap, so the next tap finds no job and starts
                                    // a new download.
                                    downloadingFileRepository.delete(currentDownloadingFile.getId());
                                }
                            } else {
                                // No job exists, so a new download is requested for the book's
                                // main file.
                                EventBusUtils.post(new OnNewDownloadingFileEvent(book, book.getBookFile()));
                            }
                        } else {
                            // Already downloaded: a toast reports the stored status. Statuses
                            // other than "DOWNLOADED" and "DOWNLOADING" show nothing.
                            Optional<RealmDownloadedBook> downloadedBookOpt = downloadedBookRepository.getById(book.getId());

                            if (downloadedBookOpt.isPresent()) {
                                RealmDownloadedBook downloadedBook = downloadedBookOpt.get();

                                if ("DOWNLOADED".equals(downloadedBook.getStatus())) {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_downloaded_hint_book_detail", CuteToast.HAPPY));
                                } else if ("DOWNLOADING".equals(downloadedBook.getStatus())) {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_downloading", CuteToast.INFO));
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

    private boolean isEnableDownloadConfig(BookType bookType) {
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                return false;
            }

            if (!ConfigCacheService.hasSettingKey("SETTING_ENABLE_BOOK_DOWNLOADED")) {
                return false;
            }

            Object settingValue = ConfigCacheService.getSettingValue("SETTING_ENABLE_BOOK_DOWNLOADED");
            // The setting arrives as a generic object, so it is serialised back to JSON and parsed
            // into typed DownloadConfigItem entries.
            String json = JsonUtils.objectToJson(settingValue);
            List<DownloadConfigItem> downloadConfigItems = JsonUtils.jsonToObject(json, new TypeToken<List<DownloadConfigItem>>() {
            });

            // The first enabled item whose type equals the book type returns true. For example,
            // with one enabled item of type audio, audio books can be downloaded and comics
            // cannot.
            for (DownloadConfigItem downloadConfigItem : downloadConfigItems) {
                if (downloadConfigItem.getType().equals(bookType)) {
                    if (downloadConfigItem.isEnable()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // nothing
        }

        return false;
    }

    /**
     * True when the book's source is the sachhoc enum name or any supplement category has a parent
     * id in StudyEnglishActivity.ALL_CATEGORIES. A null source or null categories end in false.
     */
    private boolean isEnglishBook() {
        try {
            if (BookSource.sachhoc.name().equals(book.getSource())) {
                return true;
            }

            return book.getSupplementCategories().stream().anyMatch(it -> StudyEnglishActivity.ALL_CATEGORIES.contains(it.getParentId()));
        } catch (Exception e) {
            //nothing
        }

        return false;
    }

    /**
     * Books that pass isEnglishBook get the share bottom sheet; all others go straight to the
     * link-based share.
     */
    private void checkShareChooser() {
        if (isEnglishBook()) {
            checkShareSachhoc();
        } else {
            checkShare();
        }
    }

    /**
     * Opens ShareBottomDialog. When that dialog closes it calls onShareDialogDissmiss, which runs
     * doShare, so the link share still follows the sheet.
     */
    private void checkShareSachhoc() {
        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    ShareBottomDialog shareBottomDialog = new ShareBottomDialog(activity, book);
                    shareBottomDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "shareBottomDialog");
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    private void checkShare() {
        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                doShare();
            }
        });
    }

    /**
     * Builds a share link and text on a worker thread behind a non-cancelable spinner, then opens
     * the system chooser. The spinner is dismissed in the finally block whether or not sharing
     * worked.
     */
    private void doShare() {
        try {
            progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
            progressDialog.setCancelable(false);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The base link is the localized "dynamic_links_uri" string followed by
                        // "/books/" and the book id, since PathEnum.books.name() gives "books".
                        Uri uri = Uri.parse(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("dynamic_links_uri") + "/" + PathEnum.books.name() + "/" + book.getId());

                        String resAppName = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name");
                        String resAppNameDescription = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name_description");

                        String resDataTitle = book.getName();
                        String text = HtmlUtils.htmlToText(book.getDescription());
                        // The description is stripped of HTML and cut at 200 characters. For
                        // example, a 350-character text becomes its first 200 characters plus
                        // "..."; a 150-character text is kept whole.
                        String resDataDescription = text.length() > 200 ? text.substring(0, 200) + "..." : text;
                        Uri resDataPicture = Uri.parse(BookCoverUtils.getCoverUrl(book));

                        // The base link, title and cover URL are turned into a sharing link by
                        // MyFirebaseDynamicLinksService.
                        Uri dynamicLink = MyFirebaseDynamicLinksService.getInstance().generateSharingLink(uri, resDataTitle, "", resDataPicture);

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, resDataTitle);
                        // The shared text is the title, description, app name, app tagline and
                        // link, separated by blank lines.
                        intent.putExtra(Intent.EXTRA_TEXT, resDataTitle + "\n\n" + resDataDescription + "\n\n" + resAppName + "\n\n" + resAppNameDescription + "\n\n" + dynamicLink);

                        try {
                            // With no app able to receive ACTION_SEND, a warning toast is posted
                            // instead of letting the exception escape.
                            startActivity(Intent.createChooser(intent, "Share"));
                        } catch (ActivityNotFoundException ex) {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            // Reached only if creating or showing the spinner, or starting the thread, fails.
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
        }
    }

    private void checkGuide() {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            layoutGuide.setVisibility(View.GONE);
        } else {
            layoutGuide.setVisibility(View.VISIBLE);
        }

        layoutGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, BookReaderGuideActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        });
    }

    /**
     * Cover width is 32% of the screen width minus 10 px on phones, and height keeps a 14.5:20.5
     * ratio. For a 1080 px wide phone: 1080×3.2/10 = 345, minus 10 gives 335, and 335×20.5/14.5
     * gives 473.
     */
    private void resize() {
        int screenWidth = UIUtils.getScreenWidth(this);
        int imgWidth = (int) ((screenWidth * 3.2) / 10);
        imgWidth = imgWidth - 10;
        // Tablets use a smaller share: 14.5% of the width in landscape (2560 px gives 371 − 10 =
        // 361) and 22% in portrait (1600 px gives 352 − 10 = 342).
        if (UIUtils.isTablet(activity)) {
            if (UIUtils.isLandscape(activity)) {
                imgWidth = (int) ((screenWidth * 1.45) / 10);
                imgWidth = imgWidth - 10;
            } else {
                imgWidth = (int) ((screenWidth * 2.2) / 10);
                imgWidth = imgWidth - 10;
            }
        }
        int imgHeight = (int) (imgWidth * 20.5 / 14.5);
        imgCover.getLayoutParams().width = imgWidth;
        imgCover.getLayoutParams().height = imgHeight;
        imgCover.requestLayout();

        // The card takes the same size as the image so its rounded frame fits the cover exactly.
        cardViewImage.getLayoutParams().width = imgWidth;
        cardViewImage.getLayoutParams().height = imgHeight;
        cardViewImage.requestLayout();
    }

    /**
     * Splits the screen height between the info, action and tab areas using weight rows from
     * UIConst chosen by screen-height bucket and orientation.
     */
    private void resizeLayout() {
        try {
            LinearLayout layoutInfo = findViewById(R.id.layoutInfo);
            LinearLayout layoutTabview = findViewById(R.id.layoutTabview);
            LinearLayout layoutAction = findViewById(R.id.layoutAction);
            int screenHeight = UIUtils.getScreenHeight(this);

            Map<UIConst.ScreenHeight, UIConst.BookDetailScreenWeight> itemsWeight = UIConst.bookDetailScreenWeight;
            if (UIUtils.isLandscape(activity)) {
                itemsWeight = UIConst.bookDetailScreenWeightLandscape;
            }
            // Defaults to the H1280 row, which the final else also uses.
            UIConst.BookDetailScreenWeight weight = itemsWeight.get(UIConst.ScreenHeight.H1280);

            // Buckets are tested from smallest to largest. For example, a height above H1920 but
            // not above H2400 uses the H2400 row; a height above H2560 falls back to H1280.
            if (screenHeight <= UIConst.ScreenHeight.H1280.getValue()) {
                weight = itemsWeight.get(UIConst.ScreenHeight.H1280);
            } else if (screenHeight <= UIConst.ScreenHeight.H1920.getValue()) {
                weight = itemsWeight.get(UIConst.ScreenHeight.H1920);
            } else if (screenHeight <= UIConst.ScreenHeight.H2400.getValue()) {
                weight = itemsWeight.get(UIConst.ScreenHeight.H2400);
            } else if (screenHeight <= UIConst.ScreenHeight.H2560.getValue()) {
                weight = itemsWeight.get(UIConst.ScreenHeight.H2560);
            } else {
                weight = itemsWeight.get(UIConst.ScreenHeight.H1280);
            }

            layoutInfo.setLayoutParams(UIUtils.createWeightVerticalLayout(weight.getLayoutInfoWeight()));

            float layoutActionWeight = weight.getLayoutActionWeight();
            // The action area may shrink when no banner ad is shown; see
            // resizeActionViewAdaptiveAds.
            float newlayoutActionWeight = resizeActionViewAdaptiveAds(layoutActionWeight);

            layoutAction.setLayoutParams(UIUtils.createWeightVerticalLayout(newlayoutActionWeight));
            // Weight taken from the action area goes to the tabs, so the three weights still add
            // up to the row's total. For example, with action weight 2.0 shrunk to 0.9, the tabs
            // gain 1.1.
            layoutTabview.setLayoutParams(UIUtils.createWeightVerticalLayout(weight.getLayoutTabviewWeight() + (layoutActionWeight - newlayoutActionWeight)));

            // Sets the horizontal weights of the image and title columns from integer resources
            // chosen by device type and orientation.
            resizeTopLayout();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void resizeTopLayout() {
        try {
            LinearLayout layoutImageView = findViewById(R.id.layoutImage);
            LinearLayout layoutTitleView = findViewById(R.id.layoutTitle);

            // Only tablets in landscape use the dedicated landscape weights; phones in any
            // orientation share the default pair.
            if (UIUtils.isTablet(activity)) {
                if (UIUtils.isLandscape(activity)) {
                    layoutImageView.setLayoutParams(UIUtils.createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_image_weight_tablet_landscape)));
                    layoutTitleView.setLayoutParams(UIUtils.createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_name_weight_tablet_landscape)));
                } else {
                    layoutImageView.setLayoutParams(UIUtils.createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_image_weight)));
                    layoutTitleView.setLayoutParams(UIUtils.createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_name_weight)));
                }
            } else {
                layoutImageView.setLayoutParams(UIUtils.createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_image_weight)));
                layoutTitleView.setLayoutParams(UIUtils.createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_name_weight)));
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Refreshes state after returning from another screen, such as the reader, the login screen or
     * the download flow.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // Runs BookHelper.closeBook for the current book every time the screen resumes,
            // including the first time.
            completeClosedBook();

            // Runs again so that signing in on the login screen switches the favourite button to
            // its server-backed behaviour.
            checkFavourite(activity);

            checkInternet(false);

            // Picks up a download that finished while the screen was hidden, so later opens use
            // the local file.
            Optional<Book> offlineBookOpt = checkOffline(book.getId());
            if (offlineBookOpt.isPresent()) {
                book = offlineBookOpt.get();
            }

            // Runs after the offline swap and uses the reading record saved by OnOpenBookEvent to
            // switch the button to a continue label.
            checkDocSachTitle();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses every dialog AppDialog has shown, including the blocked and timeout dialogs.
        AppDialog.dismissAll();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Comics have no single book file, so their BookHelper is built from a null extension plus the
     * type. Other types use the extension of their book file.
     */
    private void completeClosedBook() {
        try {
            if (BookType.comic == book.getBookType()) {
                BookHelper bookHelper = new BookHelper(FileExt.from(null, book.getBookType()));

                bookHelper.closeBook(activity, book);
            } else {
                BookHelper bookHelper = new BookHelper(FileExt.from(book.getBookFile().getExt(), book.getBookType()));

                bookHelper.closeBook(activity, book);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void loadAds(Activity activity) {
        LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);

        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            layoutAdViewContainerBottom.setVisibility(View.GONE);
            return;
        }

        boolean EnableAdsBookDetail = false;
        // A missing key leaves ads off; the stored value is cast straight to Boolean.
        if (ConfigCacheService.hasSettingKey("SETTING_ENABLE_ADS_BOOK_DETAIL")) {
            EnableAdsBookDetail = (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_ADS_BOOK_DETAIL");
        }
        if (!EnableAdsBookDetail) {
            layoutAdViewContainerBottom.setVisibility(View.GONE);
            return;
        }

        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);

            // Collapsible banners default to on and are turned off only by an explicit false
            // setting.
            boolean enableCollapsibleAds = true;
            if (ConfigCacheService.hasSettingKey("SETTING_ENABLE_COLLAPSIBLE_ADS_BOOK_DETAIL_SCREEN")) {
                enableCollapsibleAds = (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_COLLAPSIBLE_ADS_BOOK_DETAIL_SCREEN");
            }

            Object adsIds = BannerAdsInstance.adsIds;
            BannerAdsInstance adsInstance = new BannerAdsInstance(this.activity, adViewContainerBottom, R.string.tamarind_book_detail_bottom, enableCollapsibleAds);
            adsInstance.setup();
        } else {
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Without a banner the action area keeps 45% of its weight, since the factor is (100 −
     * 55)/100. For example, 2.0 becomes 0.9. With a banner it is returned unchanged.
     */
    private float resizeActionViewAdaptiveAds(float layoutActionWeight) {
        boolean EnableAdsBookDetail = false;
        if (ConfigCacheService.hasSettingKey("SETTING_ENABLE_ADS_BOOK_DETAIL")) {
            EnableAdsBookDetail = (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_ADS_BOOK_DETAIL");
        }
        if (SubscriptionPlanService.hasRegistered() || !EnableAdsBookDetail) {
            float newlayoutActionWeight = layoutActionWeight * 1 * (100 - 55) / (float) 100;
            return newlayoutActionWeight;
        } else {
            return layoutActionWeight;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenChapterEvent event) {
        try {
            Map<String, String> extras = new HashMap<>();
            extras.put("BOOK_ID", book.getId());

            if (event.getChapter() != null) {
                // Without a chapter the extras hold only BOOK_ID, and the done handler opens the
                // whole book instead.
                extras.put("CHAPTER", JsonUtils.objectToJson(event.getChapter()));
            }

            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
                return;
            }

            if (SubscriptionPlanService.hasRegistered()) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
            } else {
                FullscreenAdsEnum fullscreenAdsEnum = FullscreenAdsUtils.random();

                if (FullscreenAdsEnum.none.equals(fullscreenAdsEnum)) {
                    EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
                } else if (FullscreenAdsEnum.reward.equals(fullscreenAdsEnum)) {
                    // The reward prompt also carries the chapter, unlike the read button's reward
                    // event.
                    EventBusUtils.post(new OnAskShowRewardAdsEvent(activity, fullscreenAdsEnum, book.getId(), event.getChapter()));
                } else if (FullscreenAdsEnum.interstitial.equals(fullscreenAdsEnum)) {
                    EventBusUtils.post(OnShowInterstitialAdsEvent.from(book.getId(), event.getChapter()));
                }
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Saves a reading record holding only the book id. checkDocSachTitle checks for it, so the
     * button text changes on the next resume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenBookEvent event) {
        try {
            ReadingBookRepository readingBookRepository = new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext());
            RealmReadingBook readingBook = new RealmReadingBook();
            readingBook.setId(event.getBookId());
            readingBookRepository.save(readingBook);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * After a favourite is added, offers to put the book in a collection, but only for a user who
     * already has at least one collection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddFavouriteBookEvent event) {
        FragmentManager fm = getSupportFragmentManager();

        Timer timer = new Timer();

        // The check runs on a Timer thread after 100 ms, so the collection query does not block
        // the main thread that delivered the event.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (UserService.getInstance() == null) {
                        return;
                    }

                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                    // Queries the signed-in uid's newest collections and stops when the result has
                    // no rows, so users with no collections see no dialog.
                    if (CollectionUtils.isEmpty(newsSearchService.searchUserCollectionNewest(null, FirebaseAuth.getInstance().getUid(), null, 1, 1, null).getRows())) {
                        return;
                    }

                    AddCollectionDialog addCollectionDialog = new AddCollectionDialog(activity, book);
                    addCollectionDialog.setCancelable(true);
                    addCollectionDialog.show(fm, "addBookCollectionDialog");
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Cancelling in finally makes the timer one-shot and ends its thread on every
                    // path, including the early returns.
                    timer.cancel();
                }
            }
        }, 100);
    }

    /**
     * Adds a book to a collection with a read-modify-write: fetch the collection by id, change it
     * locally, then save the whole object back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddBookToCollectionEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                        List<UserCollection> fetchResult = newsSearchService.getCollections(Arrays.asList(event.getCollectionId()));

                        if (CollectionUtils.isEmpty(fetchResult)) {
                            return;
                        }

                        UserCollection userCollection = fetchResult.get(0);
                        UserCollectionBook userCollectionBook = new UserCollectionBook();
                        userCollectionBook.setId(event.getBookId());
                        userCollectionBook.setTime(System.currentTimeMillis());

                        // A collection stored without a book set gets an empty HashSet so that add
                        // does not fail.
                        if (userCollection.getCollectionBooks() == null) {
                            userCollection.setCollectionBooks(new HashSet<>());
                        }
                        // Each entry carries the book id and the time it was added.
                        userCollection.getCollectionBooks().add(userCollectionBook);

                        // A cover is appended only when the collection already has at least one
                        // and fewer than four. For example, 3 covers become 4, 4 stay 4, and an
                        // empty or null list gains nothing here.
                        if (!CollectionUtils.isEmpty(userCollection.getCovers()) && userCollection.getCovers().size() < 4) {
                            userCollection.getCovers().add(event.getCoverUrl());
                        }

                        // Writes the whole modified collection back through addUserCollection.
                        newsSearchService.addUserCollection(userCollection);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Removes a book from a collection with the same fetch, modify and save-back steps as the add
     * handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookToCollectionEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                        List<UserCollection> fetchResult = newsSearchService.getCollections(Arrays.asList(event.getCollectionId()));

                        if (CollectionUtils.isEmpty(fetchResult)) {
                            return;
                        }

                        UserCollection userCollection = fetchResult.get(0);
                        // The probe entry carries only the book id, so removal depends on how
                        // UserCollectionBook defines equality.
                        UserCollectionBook userCollectionBook = new UserCollectionBook();
                        userCollectionBook.setId(event.getBookId());

                        if (userCollection.getCollectionBooks() == null) {
                            userCollection.setCollectionBooks(new HashSet<>());
                        }
                        userCollection.getCollectionBooks().remove(userCollectionBook);

                        // The cover URL is removed only when the covers contain an exact equal
                        // string.
                        if (!CollectionUtils.isEmpty(userCollection.getCovers()) && userCollection.getCovers().stream().anyMatch(it -> it.equals(event.getCoverUrl()))) {
                            userCollection.getCovers().remove(event.getCoverUrl());
                        }

                        newsSearchService.addUserCollection(userCollection);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Final step of every open. Events marked NONE_OPEN_BOOK or QUOTE are meant for other screens
     * and are ignored here. A CHAPTER extra selects chapter opening; anything else opens the whole
     * book.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowRewardAdsDoneEvent event) {
        if (MapUtils.getString(event.getExtras(), "NONE_OPEN_BOOK") != null) {
            return;
        }

        if (MapUtils.getString(event.getExtras(), "QUOTE") != null) {
            return;
        }

        if (MapUtils.getString(event.getExtras(), "CHAPTER") != null) {
            openBookChapter(event);
        } else {
            openBook(event);
        }
    }

    /**
     * Opens the whole book. It shows a spinner, arms a timeout watchdog, bumps the view counter,
     * then fetches or reuses the file on a worker thread and passes it to BookHelper with
     * onOpenDone as the completion handler.
     */
    private void openBook(OnShowRewardAdsDoneEvent event) {
        try {
            progressDialog = new SpotsDialog(activity, R.style.Custom);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Watchdog on the current (main) looper. onOpenDone dismisses the spinner, so a
            // still-showing spinner after five minutes means no result came back: the spinner is
            // closed, a timeout dialog is shown and a restart event is posted.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppDialog.showDialog(activity, "title_open_book_timeout");
                                }
                            });

                            EventBusUtils.post(new OnRestartR23ServerEvent());
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }, OPEN_BOOK_TIMEOUT_MILLIS);

            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

            // The base count is read on the UI thread; only the addView network call runs on the
            // inner worker thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                long beginCount = 0;

                                // Chart-screen opens count against primaryStatistic, matching the
                                // counts showResult displays for that screen. A null count is
                                // treated as 0.
                                if (fromChartScreen) {
                                    beginCount = book.getPrimaryStatistic().getDownloadCount() == null ? 0 : book.getPrimaryStatistic().getDownloadCount();
                                } else {
                                    beginCount = book.getStatistic().getDownloadCount() == null ? 0 : book.getStatistic().getDownloadCount();
                                }

                                long finalBeginCount = beginCount;

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // addView returns the new total, which is stored on
                                            // the matching statistic and shown on the main thread.
                                            long viewCount = newsSearchService.addView(book.getId(), finalBeginCount, 1);

                                            if (fromChartScreen) {
                                                book.getPrimaryStatistic().setDownloadCount(viewCount);
                                            } else {
                                                book.getStatistic().setDownloadCount(viewCount);
                                            }

                                            new Handler(Looper.getMainLooper()).post(() -> {
                                                txtDownload.setText(NumberUtils.formatViewCount(viewCount));
                                            });
                                        } catch (Exception e) {
                                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                        }
                                    }
                                }).start();
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                }
            }).start();

            // Created with no explicit Looper while on the main thread, so BookHelper's result
            // message is handled on the UI thread.
            Handler onOpenDone = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    try {
                        progressDialog.dismiss();
                        // A what of 0 means success; any other value dismisses the spinner and
                        // shows an error dialog.
                        if (message.what != 0) {
                            // A failure is reported with the file path from message.obj only for
                            // online books; failures of a downloaded copy only show the dialog.
                            if (!book.isOffline()) {
                                String filePath = (String) message.obj;

                                EventBusUtils.post(new OnOpenBookFailedEvent(book.getId(), filePath));
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppDialog.showDialog(activity, "title_open_book_error");
                                }
                            });
                        }

                        // A what of 2 also posts OnRestartR23HelperEvent. The worker's catch block
                        // sends failedMessage(2) for this case.
                        if (message.what == 2) {
                            EventBusUtils.post(new OnRestartR23HelperEvent());
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }

                    return false;
                }
            });

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Assigns the shared stateRepository field from the worker thread.
                        stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                        // Marks the book as read at least once under the key "HAS_READING"
                        // followed by the id, with no separator.
                        String hasReadingId = "HAS_READING" + book.getId();
                        stateRepository.save(new RealmState(hasReadingId, Boolean.TRUE.toString()));

                        if (BookType.comic == book.getBookType()) {
                            List<Chapter> sortedChapters = new ArrayList<>(book.getChapters());
                            // Chapters are copied and sorted by ascending weight without changing
                            // the book's own list. For example, weights 3, 1, 2 sort to 1, 2, 3,
                            // and the chapter with weight 1 is the default. An empty chapter list
                            // makes get(0) throw, which is caught below.
                            Collections.sort(sortedChapters, new Comparator<Chapter>() {
                                @Override
                                public int compare(Chapter o1, Chapter o2) {
                                    return o1.getWeight().compareTo(o2.getWeight());
                                }
                            });

                            Chapter firstChapter = sortedChapters.get(0);
                            File bookFile = firstChapter.getChapterFile();

                            String stateKey = "LAST_READ_CHAPTER_" + book.getId();
                            // Resumes from the chapter id saved under LAST_READ_CHAPTER_ when that
                            // chapter is still in the list; otherwise the first chapter is used.
                            if (stateRepository.isExists(stateKey)) {
                                String chapterId = stateRepository.getValueById(stateKey);

                                // A saved id no longer present in the list leaves bookFile on the
                                // first chapter, and the stored id is not overwritten.
                                Optional<Chapter> lastReadChapterOpt = sortedChapters.stream().filter(it -> it.getId().equals(chapterId)).findFirst();
                                if (lastReadChapterOpt.isPresent()) {
                                    bookFile = lastReadChapterOpt.get().getChapterFile();
                                }
                            } else {
                                // The first open of a comic records its first chapter, so later
                                // opens take the resume path above.
                                stateRepository.save(new RealmState(stateKey, firstChapter.getId()));
                            }

                            // When hash checking is off, null is passed instead of the file hash.
                            boolean enableBookVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();

                            // Comic chapters are always fetched through
                            // FileCacheUtils.downloadBook, even for a downloaded book.
                            String localPath = FileCacheUtils.downloadBook(getApplicationContext(), bookFile.getUrl(), bookFile.getId(), bookFile.getExt(), enableBookVerifyHash ? bookFile.getHash() : null, bookFile.getTime());

                            BookHelper bookHelper = new BookHelper(FileExt.from(bookFile.getExt(), book.getBookType()));
                            bookHelper.openFile(activity, book, null, null, null, localPath, bookFile.getNumId(), onOpenDone);
                        } else {
                            File bookFile = book.getBookFile();

                            String localPath = null;
                            // A downloaded book with a non-blank local path opens that file
                            // directly. unMarkOffline ensures online books never take this path.
                            if (book.isOffline() && StringUtils.isNotBlank(bookFile.getLocalFile())) {
                                localPath = bookFile.getLocalFile();
                            }

                            // Downloads when the local path is missing or blank, including for an
                            // offline book whose path was never filled in.
                            if (StringUtils.isBlank(localPath)) {
                                boolean enableBookVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();

                                localPath = FileCacheUtils.downloadBook(getApplicationContext(), bookFile.getUrl(), bookFile.getId(), bookFile.getExt(), enableBookVerifyHash ? bookFile.getHash() : null, bookFile.getTime());
                            }

                            BookHelper bookHelper = new BookHelper(FileExt.from(bookFile.getExt(), book.getBookType()));
                            bookHelper.openFile(activity, book, null, null, null, localPath, bookFile.getNumId(), onOpenDone);
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        // Failure code 2 goes to onOpenDone, which dismisses the spinner, shows an
                        // error dialog and posts the restart event. This block also shows a second
                        // error dialog.
                        onOpenDone.sendMessage(MessageUtils.failedMessage(2));

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_open_book_error");
                            }
                        });
                    }
                }
            }).start();

            // Posted right after the worker starts, before the file has opened. The reading record
            // and last-read data are therefore saved even if the open later fails.
            EventBusUtils.post(new OnOpenBookEvent(book.getId()));
            EventBusUtils.post(new OnUpdateLastReadBookDataEvent(book));
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Opens one chapter. It uses the same spinner, watchdog, view counter and onOpenDone steps as
     * openBook, but picks the file and position from the chapter sent in the CHAPTER extra.
     */
    private void openBookChapter(OnShowRewardAdsDoneEvent event) {
        try {
            if (MapUtils.getString(event.getExtras(), "CHAPTER") == null) {
                return;
            }

            // The chapter is rebuilt from the JSON the OnOpenChapterEvent handler put in the
            // extras.
            Chapter chapter = JsonUtils.jsonToObject(MapUtils.getString(event.getExtras(), "CHAPTER"), new TypeToken<Chapter>() {
            });

            progressDialog = new SpotsDialog(activity, R.style.Custom);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Same five-minute watchdog as openBook: a spinner still showing after
            // OPEN_BOOK_TIMEOUT_MILLIS leads to a timeout dialog and a server restart event.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppDialog.showDialog(activity, "title_open_book_timeout");
                                }
                            });

                            EventBusUtils.post(new OnRestartR23ServerEvent());
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }, OPEN_BOOK_TIMEOUT_MILLIS);

            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

            // Unlike openBook, the base count is read on the worker thread itself before addView.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        long beginCount = 0;

                        if (fromChartScreen) {
                            beginCount = book.getPrimaryStatistic().getDownloadCount() == null ? 0 : book.getPrimaryStatistic().getDownloadCount();
                        } else {
                            beginCount = book.getStatistic().getDownloadCount() == null ? 0 : book.getStatistic().getDownloadCount();
                        }

                        long viewCount = newsSearchService.addView(book.getId(), beginCount, 1);

                        if (fromChartScreen) {
                            book.getPrimaryStatistic().setDownloadCount(viewCount);
                        } else {
                            book.getStatistic().setDownloadCount(viewCount);
                        }

                        new Handler(Looper.getMainLooper()).post(() -> {
                            txtDownload.setText(NumberUtils.formatViewCount(viewCount));
                        });
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();

            // Same result handling as openBook's onOpenDone: 0 is success, any other value shows
            // the error, and 2 also posts the helper restart.
            Handler onOpenDone = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    try {
                        progressDialog.dismiss();
                        if (message.what != 0) {
                            if (!book.isOffline()) {
                                String filePath = (String) message.obj;

                                EventBusUtils.post(new OnOpenBookFailedEvent(book.getId(), filePath));
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppDialog.showDialog(activity, "title_open_book_error");
                                }
                            });
                        }

                        if (message.what == 2) {
                            EventBusUtils.post(new OnRestartR23HelperEvent());
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }

                    return false;
                }
            });

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                        String hasReadingId = "HAS_READING" + book.getId();
                        stateRepository.save(new RealmState(hasReadingId, Boolean.TRUE.toString()));

                        if (BookType.comic == book.getBookType()) {
                            // Comic chapters carry their own file. The local copy is used only
                            // when the chapter itself is flagged offline and has a non-blank local
                            // path.
                            File bookFile = chapter.getChapterFile();

                            String localPath = null;
                            if (chapter.isOffline() && StringUtils.isNotBlank(bookFile.getLocalFile())) {
                                localPath = bookFile.getLocalFile();
                            }

                            if (StringUtils.isBlank(localPath)) {
                                boolean enableBookVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();

                                localPath = FileCacheUtils.downloadBook(getApplicationContext(), bookFile.getUrl(), bookFile.getId(), bookFile.getExt(), enableBookVerifyHash ? bookFile.getHash() : null, bookFile.getTime());
                            }

                            BookHelper bookHelper = new BookHelper(FileExt.from(bookFile.getExt(), book.getBookType()));
                            // Comics receive the chapter name and start time but no href, because
                            // the file itself is the chapter.
                            bookHelper.openFile(activity, book, null, chapter.getName(), chapter.getStartTime(), localPath, bookFile.getNumId(), onOpenDone);
                        } else {
                            File bookFile = book.getBookFile();

                            String localPath = null;
                            if (book.isOffline() && StringUtils.isNotBlank(bookFile.getLocalFile())) {
                                localPath = bookFile.getLocalFile();
                            }

                            if (StringUtils.isBlank(localPath)) {
                                boolean enableBookVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();

                                localPath = FileCacheUtils.downloadBook(getApplicationContext(), bookFile.getUrl(), bookFile.getId(), bookFile.getExt(), enableBookVerifyHash ? bookFile.getHash() : null, bookFile.getTime());
                            }

                            BookHelper bookHelper = new BookHelper(FileExt.from(bookFile.getExt(), book.getBookType()));
                            // Other types open the single book file and jump to the chapter
                            // through its href, name and start time.
                            bookHelper.openFile(activity, book, chapter.getHref(), chapter.getName(), chapter.getStartTime(), localPath, bookFile.getNumId(), onOpenDone);
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        onOpenDone.sendMessage(MessageUtils.failedMessage(2));

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_open_book_error");
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Holds the result of checkLargeFile: whether the book's file counts as large and its size,
     * used for the tooltip text.
     */
    private class BookLargeFileInfo {
        private boolean isLargeFile;
        private long size;

        public BookLargeFileInfo(boolean isLargeFile, long size) {
            this.isLargeFile = isLargeFile;
            this.size = size;
        }

        public boolean isLargeFile() {
            return isLargeFile;
        }

        public long getSize() {
            return size;
        }

        public void setLargeFile(boolean largeFile) {
            isLargeFile = largeFile;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    /**
     * Flags the book file as large only when SETTING_CHECK_LARGE_BOOK_FILE_SIZE is true and the
     * size exceeds SETTING_LARGE_BOOK_FILE_SIZE_THRESHOLD. With the check off it returns not-large
     * with size 0.
     */
    private BookLargeFileInfo checkLargeFile() {
        BookLargeFileInfo result = new BookLargeFileInfo(false, 0);

        try {
            boolean EnableOptimizeMemory = false;
            if (ConfigCacheService.hasSettingKey("SETTING_CHECK_LARGE_BOOK_FILE_SIZE")) {
                EnableOptimizeMemory = (Boolean) ConfigCacheService.getSettingValue("SETTING_CHECK_LARGE_BOOK_FILE_SIZE");
            }

            // Without a configured threshold the limit is Double.MAX_VALUE, so no size is large
            // enough.
            double fileSizeLimit = Double.MAX_VALUE;
            if (ConfigCacheService.hasSettingKey("SETTING_LARGE_BOOK_FILE_SIZE_THRESHOLD")) {
                fileSizeLimit = (Double) ConfigCacheService.getSettingValue("SETTING_LARGE_BOOK_FILE_SIZE_THRESHOLD");
            }

            if (!EnableOptimizeMemory) {
                return result;
            }

            File bookFile = book.getBookFile();
            // A file without a hash or without a size is never large. For example, with threshold
            // 50,000,000, size 80,000,000 and a hash present, the file is large; the same size
            // with a blank hash is not.
            if (bookFile != null && StringUtils.isNotBlank(bookFile.getHash()) && bookFile.getSize() != null && bookFile.getSize() > fileSizeLimit) {
                result.setLargeFile(true);
            }

            // The size is recorded even when the file is not large. A null book file throws here,
            // and the result stays not-large.
            result.setSize(bookFile.getSize());
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * The tooltip appears only for large files that are not already downloaded.
     */
    private void checkShowDownloadHint() {
        BookLargeFileInfo bookLargeFileInfo = checkLargeFile();

        if (bookLargeFileInfo.isLargeFile && !isOffline(book.getId())) {
            showDownloadTooltip(bookLargeFileInfo);
        }
    }

    private void showDownloadTooltip(BookLargeFileInfo bookLargeFileInfo) {
        try {
            ImageView btnDownload = activity.findViewById(R.id.btnDownload);

            Context activityContext = activity;
            // Falls back to the application context for reading the colours when the activity
            // field is null.
            if (activityContext == null) {
                activityContext = MyApplication.getAppContext();
            }

            int resColorSearchTooltip = activityContext.getResources().getColor(R.color.colorSearchTooltip, null);
            int resColorTextPrimaryLight = activityContext.getResources().getColor(R.color.colorTextPrimaryLight, null);

            // The localized message template is filled with the file size formatted by
            // DataUtils.getFileSize.
            String message = String.format(new LangUtils(activity).getStringResourceByName("title_tooltip_recommend_download"), DataUtils.getFileSize(bookLargeFileInfo.getSize()));

            new Tooltip.Builder(btnDownload).setText(message).setTextColor(resColorTextPrimaryLight).setBackgroundColor(resColorSearchTooltip).setCornerRadius(16f).setPadding(14f).setCancelable(true).setDismissOnClick(true).show();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Long-press menu for the description, anchored on the tab strip. Copy puts the plain text on
     * the clipboard; translate sends the same text in OnTranslateEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBookContentShowMenuEvent event) {
        try {
            final PopupMenu popupMenu = new PopupMenu(activity, tabLayout);

            popupMenu.getMenuInflater().inflate(R.menu.touch_options_menu_with_translate, popupMenu.getMenu());

            String htmlDescription = book.getDescription();
            // The description is stored as HTML, so Jsoup reduces it to plain text once, before
            // the menu is shown. Both menu actions use that text.
            String plainTextDescription = Jsoup.parse(htmlDescription).text();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int itemId = menuItem.getItemId();
                    if (itemId == R.id.btnCopy) {
                        try {
                            ClipData clip = ClipData.newPlainText("content", plainTextDescription);
                            clipboard.setPrimaryClip(clip);
                            EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_content") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    } else if (itemId == R.id.btnTranslate) {
                        EventBusUtils.post(new OnTranslateEvent(plainTextDescription));
                    }

                    return true;
                }
            });

            popupMenu.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

            popupMenu.show();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadingFileReadyEvent event) {
        try {
            // Only one download dialog is kept: any previous one is dismissed before the new one
            // replaces it in the static field.
            if (downloadItemBottomDialog != null) {
                downloadItemBottomDialog.dismiss();
            }

            downloadItemBottomDialog = new DownloadItemBottomDialog(activity, event.getDownloadingFile());
            downloadItemBottomDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "downloadItemBottomDialog");
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadedFileReadyEvent event) {
        try {
            // Events for other books are ignored. For this book the downloaded copy is loaded so
            // later opens use its local file.
            if (!event.getBookId().equals(book.getId())) {
                return;
            }

            Optional<Book> offlineBookOpt = checkOffline(book.getId());
            if (offlineBookOpt.isPresent()) {
                book = offlineBookOpt.get();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSubscriptionPlanRequiredEvent event) {
        // Already delivered on the main thread; posting defers the dialog until the current event
        // dispatch has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    RequiredSubsPlanBottomDialog requiredSubsPlanBottomDialog = new RequiredSubsPlanBottomDialog(MainActivity.mainActivityInstance);
                    requiredSubsPlanBottomDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "requiredSubsPlanBottomDialog");
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Called when the download dialog closes. It reloads the downloaded copy if one now exists and
     * refreshes the download button's icon, visibility and tap behaviour.
     */
    @Override
    public void onDownloadItemDialogDissmiss() {
        try {
            Optional<Book> offlineBookOpt = checkOffline(book.getId());
            if (offlineBookOpt.isPresent()) {
                book = offlineBookOpt.get();
            }

            checkDownload(activity);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Called when the share bottom sheet closes; it continues with the link-based share.
     */
    @Override
    public void onShareDialogDissmiss() {
        try {
            doShare();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
