/*
 * Shows one author's detail screen: a header with name, birth date, a sharp cover and a blurred
 * cover, plus a tabbed pager built from the author, with close and share buttons. onCreate reads
 * the author JSON from the intent or from the last-navigated state entry, wires the views in init,
 * then calls checkUpdateAuthorOrNot, which takes the author from a per-author cache or fetches it
 * on a worker thread. A SUCCESS message on the main-thread Handler posts OnUpdateAuthorEvent, and
 * the matching subscriber reruns showResult to redraw the header from the replaced author field.
 * Sharing builds a dynamic link on a worker thread behind a non-cancelable spinner. An
 * OnBookContentShowMenuEvent opens a copy/translate menu for the plain-text description.
 */
package com.nortazo.tamarind.ui.activity.authordetail;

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
import android.os.Message;
import android.text.Layout;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.dynamiclinks.PathEnum;
import com.nortazo.tamarind.model.event.OnBookContentShowMenuEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnTranslateEvent;
import com.nortazo.tamarind.model.event.OnUpdateAuthorEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.MyFirebaseDynamicLinksService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.activity.authordetail.page.PagerAdapter;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AuthorCoverUtils;
import com.nortazo.tamarind.utils.HtmlUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.UIConst;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.Arrays;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;

public class AuthorDetailActivity extends NoInternetBarActivity {
    private Activity activity;
    private View root;

    private LinearLayout layoutInfo;
    private ImageView coverBackground;
    public LinearLayout layoutClose;
    public ImageView btnClose;
    public LinearLayout layoutShare;
    public ImageView btnShare;
    public ImageView imgCover;
    public TextView txtTitle;
    public TextView txtDob;
    private CardView cardViewImage;

    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private PagerAdapter pagerAdapter;
    /**
     * Replaced on a worker thread by checkUpdateAuthorOrNot and read by showResult, the share
     * worker and the menu listeners. It is null when the intent carried neither extra; then the
     * header stays as laid out and no update runs.
     */
    private Author author;

    private StateRepository stateRepository;
    private Gson gson = new Gson();
    /**
     * Created on each share click and dismissed in the share worker's finally block.
     */
    private AlertDialog progressDialog;
    private volatile String favouriteId;
    private ClipboardManager clipboard;
    /**
     * Kept so showResult can detach the previous listener before adding a new one. Without this,
     * each showResult call would stack another global-layout listener on the title.
     */
    private ViewTreeObserver.OnGlobalLayoutListener titleLayoutListener;

    /**
     * Values for Message.what sent to the whenDone Handler. Only WHEN_DONE_SUCCESS triggers a
     * redraw; WHEN_DONE_FAIL leads to no action.
     */
    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_author_detail);
        activity = this;

        adjustOrientation();
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        //Get content from intent
        Bundle bundle = getIntent().getExtras();
        // The "author" extra holds the author as JSON. With only "authorId", the id value itself
        // is not read. The author comes instead from the JSON saved under the LAST_AUTHOR_NAVIGATE
        // state key, so the screen shows whatever author was saved there.
        if (bundle != null && bundle.containsKey("author")) {
            String v = bundle.containsKey("author") ? (String) bundle.get("author") : null;
            author = JsonUtils.jsonToObject(v, new TypeToken<Author>() { });
        } else if (bundle != null && bundle.containsKey("authorId")) {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            author = JsonUtils.jsonToObject(stateRepository.getValueById("LAST_AUTHOR_NAVIGATE"), new TypeToken<Author>() { });
        }

        // init must run before checkUpdateAuthorOrNot, because the handler's success path ends in
        // showResult, which writes to the views found here.
        init(activity, savedInstanceState);

        // The Handler is built on the main thread, so its callback runs on the main looper even
        // when messages come from the worker thread. A cache hit still only queues its message, so
        // that redraw happens after onCreate returns. Returning false lets the Handler's own
        // handleMessage run too, which does nothing by default.
        final Handler whenDone = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == WHEN_DONE_SUCCESS) {
                    EventBusUtils.post(new OnUpdateAuthorEvent(author));
                }
                return false;
            }
        });
        // The author id forms both the cache keys and the request, so nothing is looked up or
        // fetched without an author.
        if (author != null) {
            checkUpdateAuthorOrNot(author, whenDone);
        }
    }

    /**
     * Phones are locked to portrait; tablets keep the default orientation.
     */
    private void adjustOrientation() {
        if (!UIUtils.isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Finds the views, attaches the pager with tab titles from the adapter, wires the close
     * button, then draws the header and sets up sharing. The adapter receives the author as it is
     * at this point.
     */
    private void init(Activity activity, Bundle bundle) {
        layoutInfo = activity.findViewById(R.id.layoutInfo);
        coverBackground = activity.findViewById(R.id.coverBackground);
        layoutClose = activity.findViewById(R.id.layoutClose);
        btnClose = activity.findViewById(R.id.btnClose);
        cardViewImage = activity.findViewById(R.id.cardViewImage);
        imgCover = activity.findViewById(R.id.imgCover);
        txtTitle = activity.findViewById(R.id.txtTitle);
        txtDob = activity.findViewById(R.id.txtDob);
        layoutShare = activity.findViewById(R.id.layoutShare);
        btnShare = activity.findViewById(R.id.btnShare);

        tabLayout = activity.findViewById(R.id.tabLayout);
        viewPager = activity.findViewById(R.id.fragmentContainer);

        pagerAdapter = new PagerAdapter(this, author);
        viewPager.setAdapter(pagerAdapter);
        // With state saving disabled, the pager's state is not restored on recreation, so its
        // pages come from the adapter anew.
        viewPager.setSaveEnabled(false);
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);

        // The mediator keeps tabs and pages in step and labels each tab from pagerAdapter.getTitle
        // for its position.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(pagerAdapter.getTitle(position));
            }
        }).attach();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        // showResult runs here for the intent's author, and again for each OnUpdateAuthorEvent
        // after a cache hit or a fetch.
        showResult();
        checkShare();
    }

    /**
     * Fills the header from the current author field and can be called repeatedly, because the
     * title's layout listener is replaced rather than added again. The outer catch logs any
     * failure and leaves the remaining views as they were.
     */
    private void showResult() {
        //Show content
        if (author == null) {
            return;
        }

        try {
            if (author.getName() != null) {
                txtTitle.setText(author.getName());

                // Make the title open the full-name dialog only when it is ellipsized
                if (titleLayoutListener != null) {
                    txtTitle.getViewTreeObserver().removeOnGlobalLayoutListener(titleLayoutListener);
                }
                titleLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            // The layout is null until the text has been measured, so the check
                            // waits for a layout pass. Only the last line's ellipsis count is
                            // tested: a name cut with an ellipsis on its final line gets a click
                            // listener that opens AuthorNameDialog with the full name.
                            Layout l = txtTitle.getLayout();
                            if (l != null) {
                                int lines = l.getLineCount();
                                if (lines > 0) if (l.getEllipsisCount(lines-1) > 0) {
                                    txtTitle.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AuthorNameDialog authorNameDialog = new AuthorNameDialog(activity, author);
                                            authorNameDialog.show(((FragmentActivity)activity).getSupportFragmentManager(), "bookNameDialog");
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                };
                txtTitle.getViewTreeObserver().addOnGlobalLayoutListener(titleLayoutListener);
                // A long press offers a copy menu that puts the name on the clipboard and posts a
                // localized "copied" toast. Returning false leaves the long press unconsumed.
                txtTitle.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        PopupMenu popup = new PopupMenu(activity, txtTitle);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.touch_options_menu, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.btnCopy) {
                                    ClipData clip = ClipData.newPlainText("name", author.getName());
                                    clipboard.setPrimaryClip(clip);
                                    EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_author") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                                }
                                return true;
                            }
                        });
                        popup.show();
                        return false;
                    }
                });
            } else {
                // Clears any earlier name when the updated author has none. Title listeners set
                // earlier stay attached.
                txtTitle.setText("");
            }

            if (author.getDob() != null) {
                txtDob.setText(author.getDob());
            } else {
                // A localized placeholder is shown when the birth date is missing.
                txtDob.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_no_dob"));
            }

            // This load has its own try block, so a failure loading the sharp cover still lets the
            // blurred background and the resizing run. The user drawable covers loading, errors
            // and a null URL.
            try {
                Glide.with(activity.getApplicationContext())
                        .load(AuthorCoverUtils.getCoverUrl(author))
                        .apply(GlideConst.defaultRequestOptions())
                        .centerCrop()
                        .placeholder(R.drawable.user)
                        .error(R.drawable.user)
                        .fallback(R.drawable.user)
                        .into(imgCover);
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }

            // Loads the same cover URL, blurred with radius 25 and sampling 1, as the header
            // background. A failure here skips the resizing below and is caught by the outer
            // block.
            Glide.with(activity.getApplicationContext())
                    .load(AuthorCoverUtils.getCoverUrl(author))
                    .transform(new BlurTransformation(25, 1))
                    .apply(GlideConst.defaultRequestOptions())
                    .error(R.drawable.user)
                    .fallback(R.drawable.user)
                    .into(coverBackground);

            // The sizes depend only on screen metrics, so redoing them on every redraw gives the
            // same result.
            resize();
            resizeLayout();
        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Only sets the click listener. The link and text are built at click time, so they use
     * whatever author is current then.
     */
    private void checkShare() {
        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    // The spinner cannot be cancelled by the user; the worker's finally block
                    // dismisses it whatever happens inside the worker.
                    progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The link path is the localized dynamic_links_uri, then
                                // "/authors/", then the author id.
                                Uri uri = Uri.parse(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("dynamic_links_uri") + "/" + PathEnum.authors.name() + "/" + author.getId());
                                String contentTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name");
                                String contentDescription = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name_description");

                                String title = author.getName();
                                String description = HtmlUtils.htmlToText(author.getDescription());
                                // Caps the plain-text description at 200 characters plus "...", so
                                // it is at most 203 characters. For example, a 350-character text
                                // becomes its first 200 characters followed by the ellipsis.
                                if (description.length() > 200) {
                                    description = description.substring(0, 200) + "...";
                                }
                                Uri coverUrl = Uri.parse(AuthorCoverUtils.getCoverUrl(author));

                                MyFirebaseDynamicLinksService dynamicLinksService = MyFirebaseDynamicLinksService.getInstance();
                                // The title and cover go into the link preview with an empty
                                // description. The returned link is appended last in the shared
                                // text.
                                Uri shareUrl = dynamicLinksService.generateSharingLink(uri, title, "", coverUrl);

                                Intent sharingIntent = new Intent();
                                sharingIntent.setAction(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");

                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                                // The shared text is the name, description, app name, app tagline
                                // and link, each separated by a blank line.
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, title + "\n\n" + description + "\n\n" + contentTitle + "\n\n" + contentDescription + "\n\n" + shareUrl);
                                try {
                                    startActivity(Intent.createChooser(sharingIntent, "Share"));
                                } catch (ActivityNotFoundException ex) {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                                }
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                progressDialog.dismiss();
                            }
                        }
                    };
                    Thread thread = new Thread(action);
                    thread.start();
                } catch (Exception e) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                }
            }
        });
    }

    /**
     * The cover card is 32% of the screen width minus 10 px, with a 1.38 height-to-width ratio.
     * For example, a width of 1080 gives 345, then 335 wide and 335*138/100 = 462 high; the math
     * is integer, multiplying before dividing.
     */
    private void resize() {
        //Image
        int cardWidth = (int) (UIUtils.getScreenWidth(activity) * 3.2/10);
        int width = cardWidth - 10;
        int height = width * 138/100;
        imgCover.getLayoutParams().width = width;
        imgCover.getLayoutParams().height = height;
        imgCover.requestLayout();

        cardViewImage.getLayoutParams().width = width;
        cardViewImage.getLayoutParams().height = height;
        cardViewImage.requestLayout();
    }

    /**
     * Picks layout weights for the header and the tab area from the smallest listed height band
     * the screen fits in. For example, a screen taller than the H1920 bound but within H2400 gets
     * the H2400 weights. Heights above H2560 reuse the H1280 weights.
     */
    private void resizeLayout() {
        LinearLayout mainLayout = findViewById(R.id.layoutInfo);
        LinearLayout viewpagerLayout = findViewById(R.id.layoutTabview);

        int screenHeight = UIUtils.getScreenHeight(this);
        UIConst.BookDetailScreenWeight bookDetailScreenWeight = UIConst.authorDetailScreenWeight.get(UIConst.ScreenHeight.H1280);

        if (screenHeight <= UIConst.ScreenHeight.H1280.getValue()) {
            bookDetailScreenWeight = UIConst.authorDetailScreenWeight.get(UIConst.ScreenHeight.H1280);
        } else if (screenHeight <= UIConst.ScreenHeight.H1920.getValue()) {
            bookDetailScreenWeight = UIConst.authorDetailScreenWeight.get(UIConst.ScreenHeight.H1920);
        } else if (screenHeight <= UIConst.ScreenHeight.H2400.getValue()) {
            bookDetailScreenWeight = UIConst.authorDetailScreenWeight.get(UIConst.ScreenHeight.H2400);
        } else if (screenHeight <= UIConst.ScreenHeight.H2560.getValue()) {
            bookDetailScreenWeight = UIConst.authorDetailScreenWeight.get(UIConst.ScreenHeight.H2560);
        } else {
            bookDetailScreenWeight = UIConst.authorDetailScreenWeight.get(UIConst.ScreenHeight.H1280);
        }

        mainLayout.setLayoutParams(UIUtils.createWeightVerticalLayout(bookDetailScreenWeight.getLayoutInfoWeight()));
        viewpagerLayout.setLayoutParams(UIUtils.createWeightVerticalLayout(bookDetailScreenWeight.getLayoutTabviewWeight()));
    }

    /**
     * Uses per-author keys for the fetch time and the JSON. If the stored time is within the
     * 240-hour window, the cache answers and no request is sent: SUCCESS if the JSON exists, FAIL
     * if not. Otherwise the author is fetched on a new thread.
     */
    private void checkUpdateAuthorOrNot(Author currentAuthor, Handler whenDone) {

        final long now = System.currentTimeMillis();
        final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        String lastAuthorCacheTimeKey = "LAST_AUTHOR_CACHE_TIME_" + currentAuthor.getId();
        String lastAuthorCacheDataKey = "LAST_AUTHOR_CACHE_DATA_" + currentAuthor.getId();

        // Use the cached author if it is at most 240 hours old
        if (stateRepository.isExists(lastAuthorCacheTimeKey)) {
            // The time was stored as String.valueOf of System.currentTimeMillis(), so it parses
            // back as epoch milliseconds.
            long lastCache = Long.valueOf(stateRepository.getValueById(lastAuthorCacheTimeKey));
            long interval = now - lastCache;
            // For example, a time stored 100 hours ago gives an interval within 240 hours, so the
            // cache is used. One stored 300 hours ago falls through to the fetch.
            if (interval <= Const._1_HOUR * 240L) {
                if (stateRepository.isExists(lastAuthorCacheDataKey)) {
                    author = JsonUtils.jsonToObject(stateRepository.getValueById(lastAuthorCacheDataKey), new TypeToken<Author>() { });

                    Message message = new Message();
                    message.what = WHEN_DONE_SUCCESS;
                    whenDone.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = WHEN_DONE_FAIL;
                    whenDone.sendMessage(message);
                }
                // Returns even when the data entry is missing. A fresh timestamp without data
                // therefore yields FAIL and no fetch until the timestamp ages past the window.
                return;
            }
        }

        Runnable action = new Runnable() {
            @Override
            public void run() {
                try {
                    // Requests just this author by id and keeps the first result. An empty or null
                    // list sends no message and leaves both the author and the cache unchanged.
                    List<Author> authors = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .getAuthors(Arrays.asList(currentAuthor.getId()));
                    if (!CollectionUtils.isEmpty(authors)) {
                        author = authors.get(0);

                        final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        // Records now, captured before the request, so the 240-hour window counts
                        // from when the fetch began.
                        stateRepository.save(new RealmState(lastAuthorCacheTimeKey, String.valueOf(now)));
                        stateRepository.save(new RealmState(lastAuthorCacheDataKey, JsonUtils.objectToJson(author)));
                        Message message = new Message();
                        message.what = WHEN_DONE_SUCCESS;
                        whenDone.sendMessage(message);
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    Message message = new Message();
                    message.what = WHEN_DONE_FAIL;
                    whenDone.sendMessage(message);
                }
            }
        };
        Thread thread = new Thread(action);
        thread.start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * EventBus delivers this on the main thread. It redraws from the author field rather than from
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateAuthorEvent event) {
        try {
            showResult();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Anchors a copy/translate menu to the tab strip. The description is converted from HTML to
     * plain text once, when the menu opens, and both actions use that text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBookContentShowMenuEvent event) {
        try {
            PopupMenu popup = new PopupMenu(activity, tabLayout);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.touch_options_menu_with_translate, popup.getMenu());

            final String plainTextDescription = Jsoup.parse(author.getDescription()).text();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int itemId = item.getItemId();
                    if (itemId == R.id.btnCopy) {
                        try {
                            ClipData clip = ClipData.newPlainText("content", plainTextDescription);
                            clipboard.setPrimaryClip(clip);
                            EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_author_introduction") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    } else if (itemId == R.id.btnTranslate) {
                        // Translation is handed off through OnTranslateEvent; this activity does
                        // nothing more with it.
                        EventBusUtils.post(new OnTranslateEvent(plainTextDescription));
                    }
                    return true;
                }
            });
            popup.show();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

}
