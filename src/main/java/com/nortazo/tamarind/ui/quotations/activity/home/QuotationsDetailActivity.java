/*
 * Shows one quotation on a full-screen card and lets the user copy, share, favourite and star it.
 * onCreate only loads the model, either from JSON in the intent extras or from state saved under
 * LAST_BOOK_NAVIGATE, and asks for storage permission on older Android versions. Each onResume
 * calls initView, which binds the views, fills them through showResult and sets up the favourite
 * button through checkFavourite. Network and storage calls run on plain background threads, and
 * icon or text updates go back to the UI thread through View.post. The volatile favouriteId is
 * shared between those threads and the click handler, and decides whether a tap adds or removes
 * the favourite.
 */
package com.nortazo.tamarind.ui.quotations.activity.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.model.BookSource;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.CategoryType;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Quotations;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.UserFavouriteQuotations;
import com.nortazo.tamarind.model.event.OnSaveFavouriteSubjectEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.tamarind.ui.activity.bookdetail.category.flex.MiniFlexCategoryAdapter;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.tamarind.ui.quotations.activity.subject.QuotationsSubjectDetailActivity;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.BitmapUtils;
import com.nortazo.tamarind.utils.HtmlUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.Normalizer;
import com.nortazo.tamarind.utils.NumberUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * All views, listeners and ads are set up in initView from onResume, not in onCreate, so they are
 * looked up and wired again each time the activity comes back to the foreground.
 */
@SuppressWarnings({"unchecked", "rawtypes", "UnnecessaryLocalVariable", "deprecation"})
public class QuotationsDetailActivity extends NoInternetBarActivity {

    // Request code passed to requestPermissions in onCreate; onRequestPermissionsResult does not
    // compare against it and handles any result it receives.
    private static final int requestPermissionID = 101;
    // Static, so one generator is shared by every instance; changeHighlightBlurBackground uses it
    // to pick a random cover index.
    private static Random quotationsCoverRandom = new Random();

    // Holds this activity so anonymous listeners and the helper methods that take an Activity can
    // all use the same reference.
    private Activity activity;
    private ClipboardManager clipboard;

    public ImageView layoutBackground;

    private FloatingActionButton btnClose;

    public LinearLayout layoutAuthorNoteParent;
    public LinearLayout layoutAuthorNote;

    public LinearLayout layoutQuotationsNoteParent;
    public LinearLayout layoutQuotationsNote;

    // Set once in onCreate and never replaced; null when neither extra is present or the JSON
    // gives null, in which case showResult returns before filling any view.
    private Quotations quotations;

    public TextView txtTitle;
    public TextView txtContent;
    public LinearLayout layoutContent;
    public TextView txtAuthor;

    public TextView txtAuthorNoteTitle;
    public TextView txtAuthorNoteDesc;

    public TextView txtQuotationsNoteTitle;
    public TextView txtQuotationsNoteDesc;

    public TextView txtFavourite;
    public TextView txtSource;

    public ConstraintLayout layoutQuotations;

    public RecyclerView recyclerViewCategory;
    public MiniFlexCategoryAdapter recyclerViewAdapterCategory;
    // prepareCategoryList replaces this with a new list on each call, and initCategory then builds
    // a new adapter around that new list.
    public List<Category> dataListCategory = new ArrayList();

    // Non-blank means the quotation is in the signed-in user's favourites, and the value is the
    // record id passed to deleteFavouriteQuotations; volatile because background threads write it
    // and the UI click handler reads it.
    private volatile String favouriteId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is hidden; the layout's own close button finishes the activity instead.
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_quotations_detail);
        activity = this;
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // Two ways in: the whole model as JSON under "quotations", or a "quotationsId" key that
        // only acts as a marker, since the model is then read from state stored under
        // LAST_BOOK_NAVIGATE and the id value itself is never read.
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("quotations")) {
            String jsonModel = bundle.containsKey("quotations") ? (String) bundle.get("quotations") : null;
            this.quotations = JsonUtils.jsonToObject(jsonModel, new TypeToken<Quotations>() {});
        } else if (bundle.containsKey("quotationsId")) {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String lastNavigateQuotations = stateRepository.getValueById("LAST_BOOK_NAVIGATE");
            this.quotations = JsonUtils.jsonToObject(lastNavigateQuotations, new TypeToken<Quotations>() {});
        }

        // Write access to external storage is requested only below Android R; whatever the user
        // answers is handled in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestPermissionID);
            }
        }
    }

    // Runs on every resume; views must be bound before showResult writes to them, and
    // checkFavourite runs even when showResult returned early because the quotation is null.
    private void initView() {
        loadAds(activity);

        btnClose = activity.findViewById(R.id.btnClose);
        // The alpha animation starts on the button and the activity finishes right away.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutQuotations = activity.findViewById(R.id.mainContainer);
        layoutBackground = activity.findViewById(R.id.layoutBackground);
        txtContent = activity.findViewById(R.id.txtContent);
        txtAuthor = activity.findViewById(R.id.txtAuthor);
        layoutContent = activity.findViewById(R.id.layoutContent);

        layoutAuthorNoteParent = activity.findViewById(R.id.layoutAuthorNoteParent);
        layoutAuthorNote = activity.findViewById(R.id.layoutAuthorNote);
        txtAuthorNoteTitle = activity.findViewById(R.id.txtAuthorNoteTitle);
        txtAuthorNoteDesc = activity.findViewById(R.id.txtAuthorNoteDesc);

        layoutQuotationsNoteParent = activity.findViewById(R.id.layoutQuotationsNoteParent);
        layoutQuotationsNote = activity.findViewById(R.id.layoutQuotationsNote);
        txtQuotationsNoteTitle = activity.findViewById(R.id.txtQuotationsNoteTitle);
        txtQuotationsNoteDesc = activity.findViewById(R.id.txtQuotationsNoteDesc);

        txtFavourite = activity.findViewById(R.id.txtFavourite);
        txtSource = activity.findViewById(R.id.txtSource);

        showResult();
        checkFavourite(activity);
    }

    // Fills every view from the quotation. The whole body sits in one try, so an exception at any
    // step is logged and every later step, including listener setup and the share buttons, is
    // skipped.
    private void showResult() {
        if (this.quotations == null)
            return;

        try {
            loadAds(activity);

            // The cover image has its own try so a missing setting or bad template only loses the
            // background, not the rest of the screen.
            try {
                changeHighlightBlurBackground();
            } catch (Exception ex) {
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            }
            initCategory();

            if (quotations.getName() != null) {
                txtTitle.setText(quotations.getName());
            } else {
                txtTitle.setText("");
            }

            // The description holds HTML; FROM_HTML_MODE_COMPACT renders it with block elements
            // separated by single line breaks.
            if (quotations.getDescription() != null) {
                txtContent.setText(Html.fromHtml(quotations.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                txtContent.setText("");
            }

            // The note panel title comes from a string resource looked up by name through
            // LangUtils, and which key is used depends on whether the supplement categories pass
            // QuotationsAdapter.checkCategoryIsCadao.
            if (QuotationsAdapter.checkCategoryIsCadao(quotations.getSupplementCategories())) {
                txtQuotationsNoteTitle.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_quotations_note"));
            } else {
                txtQuotationsNoteTitle.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_quotations_original"));
            }

            // The English panel is shown only for a non-blank English description; otherwise it is
            // hidden and its text cleared so an earlier value cannot remain.
            if (StringUtils.isNotBlank(quotations.getEnDescription())) {
                this.layoutQuotationsNoteParent.setVisibility(View.VISIBLE);
                this.txtQuotationsNoteDesc.setText(Html.fromHtml(quotations.getEnDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                this.layoutQuotationsNoteParent.setVisibility(View.GONE);
                this.txtQuotationsNoteDesc.setText("");
            }

            // The author note panel appears only when the author has a non-blank description, and
            // the author's name doubles as that panel's title; with no author both the name and
            // panel are emptied or hidden.
            if (quotations.getAuthor() != null) {
                txtAuthor.setText(quotations.getAuthor().getName());

                if (StringUtils.isNotBlank(quotations.getAuthor().getDescription())) {
                    this.layoutAuthorNoteParent.setVisibility(View.VISIBLE);
                    this.txtAuthorNoteTitle.setText(quotations.getAuthor().getName());
                    this.txtAuthorNoteDesc.setText(quotations.getAuthor().getDescription());
                } else {
                    this.layoutAuthorNoteParent.setVisibility(View.GONE);
                }
            } else {
                txtAuthor.setText("");
                this.layoutAuthorNoteParent.setVisibility(View.GONE);
            }

            // Missing statistic or missing count both show "0"; otherwise the count goes through
            // NumberUtils.formatViewCount.
            if (quotations.getStatistic() != null && quotations.getStatistic().getFavoriteCount() != null) {
                txtFavourite.setText(NumberUtils.formatViewCount(quotations.getStatistic().getFavoriteCount()));
            } else {
                txtFavourite.setText("0");
            }

            String titleSource = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_quotations_source");
            if (quotations.getSource() != null) {
                // valueOf needs the stored source to match an enum constant name exactly; any
                // other string throws, and the outer catch then skips every step below.
                BookSource bookSource = BookSource.valueOf(quotations.getSource());
                // Renders as a bold localized label followed by a colon and the source's domain,
                // or a dash when there is no source.
                txtSource.setText(Html.fromHtml("<strong>" + titleSource + ":</strong> " + bookSource.getDomain(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                txtSource.setText(Html.fromHtml("<strong>" + titleSource + ":</strong> -", Html.FROM_HTML_MODE_COMPACT));
            }

            // Long-pressing the quotation text opens a centred popup whose only handled item
            // copies the quotation; returning false leaves the long-press unconsumed.
            this.layoutContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    PopupMenu popup = new PopupMenu(activity, layoutContent);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.touch_options_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.btnCopy:
                                    // Joins description, a newline plus the English text when
                                    // non-blank (else a lone newline), then one more newline. With
                                    // description "A", English "B" and author "X" the clip is
                                    // "A\nB\n- X"; without English it is "A\n\n- X".
                                    String plainText = HtmlUtils.htmlToTextSafe(quotations.getDescription()) + (StringUtils.isNotBlank(HtmlUtils.htmlToTextSafe(quotations.getEnDescription())) ? ("\n" + HtmlUtils.htmlToTextSafe(quotations.getEnDescription())) : "\n") + "\n";
                                    if (quotations.getAuthor() != null) {
                                        plainText = plainText + "- " + (quotations.getAuthor() != null ? quotations.getAuthor().getName() : "");
                                    }
                                    ClipData clip = ClipData.newPlainText("quotations_content",  plainText);
                                    clipboard.setPrimaryClip(clip);

                                    // The toast is shown through the event bus, built from two
                                    // localized strings joined by a space.
                                    EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_content") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                    popup.setGravity(Gravity.CENTER);
                    return false;
                }
            });

            // Same popup pattern for the author note; the copied text is the author name, plus a
            // newline and the description when the description is non-blank.
            this.layoutAuthorNote.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    PopupMenu popup = new PopupMenu(activity, layoutAuthorNote);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.touch_options_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.btnCopy:
                                    ClipData clip = ClipData.newPlainText("quotations_author",  quotations.getAuthor().getName() + (StringUtils.isNotBlank(quotations.getAuthor().getDescription()) ? ("\n" + quotations.getAuthor().getDescription() ): ""));
                                    clipboard.setPrimaryClip(clip);

                                    EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_author") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                    popup.setGravity(Gravity.CENTER);
                    return false;
                }
            });

            // Shared by the author name and note title. Navigation runs on a new thread; an author
            // without a description goes to the subject list filtered by author, otherwise to the
            // author detail screen.
            View.OnClickListener hasDescriptionListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Author author = quotations.getAuthor();

                                // A null author makes this throw; the catch below logs it and the
                                // tap then does nothing.
                                if (StringUtils.isBlank(author.getDescription())) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("authorId", quotations.getAuthor().getId());
                                    bundle.putString("title", quotations.getAuthor().getName());
                                    // The prefix is a localized label looked up by name, passed
                                    // with the author id and name as extras.
                                    bundle.putString("prefix", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_author"));

                                    Intent intent = new Intent(activity, QuotationsSubjectDetailActivity.class);
                                    intent.putExtras(bundle);
                                    activity.startActivity(intent);
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("authorId", author.getId());

                                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                    // The full author is stored as JSON under LAST_AUTHOR_NAVIGATE
                                    // before navigating, while only the id travels in the extras.
                                    stateRepository.save(new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(author)));

                                    Intent intent = new Intent(activity, AuthorDetailActivity.class);
                                    intent.putExtras(bundle);
                                    activity.startActivity(intent);
                                }
                            } catch (Exception ex) {
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }).start();
                }
            };
            txtAuthor.setOnClickListener(hasDescriptionListener);
            txtAuthorNoteTitle.setOnClickListener(hasDescriptionListener);

            // adjust for large content
            QuotationsAdapter.adjustLayoutContent(activity, this.layoutContent);
            // Both helpers run after the texts are set, receiving the content layout, the raw
            // description and the two text views.
            QuotationsAdapter.resizeTextView(quotations.getDescription(), this.txtContent, this.txtAuthor);
            // Wires the share buttons with the quotation this screen is showing.
            checkShare(activity, quotations);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    // Signed-in Firebase users get the live favourite toggle; anyone else gets an empty heart that
    // only prompts for sign-in.
    private void checkFavourite(Activity activity) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        if (currentUser != null) {
            checkFavouriteRemote(activity);
        } else {
            checkFavouriteLocalAskLogin(activity);
        }
    }

    // Shows the empty-heart icon and replaces any earlier click listener with one that leads to
    // login.
    private void checkFavouriteLocalAskLogin(Activity activity) {
        final ImageButton btnFavourite = activity.findViewById(R.id.btnFavourite);
        btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);

        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                askLogin(activity);
            }
        });
    }

    // Shows a sign-in-required toast, then opens LoginActivity with an empty bundle; if starting
    // it fails, an error toast is posted instead.
    private void askLogin(Activity activity) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

            Bundle bundle = new Bundle();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }

    // Looks up whether the quotation is already a favourite and wires the toggle. The button is
    // made unclickable until the lookup thread finishes, so a tap cannot act on a stale
    // favouriteId.
    private void checkFavouriteRemote(Activity activity) {
        final ImageButton btnFavourite = activity.findViewById(R.id.btnFavourite);
        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

        btnFavourite.setClickable(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Returns the favourite record id for this quotation and user, or a blank
                    // value when there is none; the result is stored before the icon is chosen.
                    String isFavouriteId = searchService.isFavouriteQuotations(quotations.getId(), FirebaseAuth.getInstance().getUid());
                    favouriteId = isFavouriteId;
                    if (StringUtils.isNotBlank(isFavouriteId)) {
                        btnFavourite.post(() -> btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray));
                    } else {
                        btnFavourite.post(() -> btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30));
                    }
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // Runs in finally so the button becomes clickable again even if the lookup
                    // throws, leaving favouriteId as it was.
                    btnFavourite.setClickable(true);
                }
            }
        }).start();

        // A tap removes the favourite when favouriteId is non-blank; otherwise it starts two
        // independent threads, one raising the star count and one creating the favourite record.
        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Clickability comes back in the finally of the delete thread or of the
                    // record-creating thread; the star thread never touches it.
                    btnFavourite.setClickable(false);

                    if (StringUtils.isNotBlank(favouriteId)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The icon is reset and favouriteId cleared only after the
                                    // delete call returns, so a failed delete keeps the filled
                                    // heart and the stored id.
                                    searchService.deleteFavouriteQuotations(favouriteId);
                                    btnFavourite.post(() -> btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30));
                                    favouriteId = null;
                                } catch (Exception ex) {
                                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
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
                                    StateRepository stateRepository = new StateRepository(MainActivity.mainActivityInstance);
                                    // One stored timestamp per quotation limits stars: if fewer
                                    // than Const.ONE_DAY milliseconds have passed since it, the
                                    // thread returns without counting. For a stored time T, a tap
                                    // at T + ONE_DAY - 1 is skipped and one at T + ONE_DAY counts.
                                    String stateKey = "LAST_ADD_FAVOURITE_TIME_" + quotations.getId();
                                    // count a star at most once a day per quotation
                                    if (stateRepository.isExists(stateKey)) {
                                        Long now = System.currentTimeMillis();
                                        // A stored value that is not a number throws here; the
                                        // outer catch logs it and no star is added.
                                        Long lastTime = Long.valueOf(stateRepository.getValueById(stateKey));
                                        if ((now - lastTime) < Const.ONE_DAY) {
                                            return;
                                        }
                                    }
                                    // The new timestamp is saved before the service call, so a
                                    // failed call still uses up that day's star.
                                    stateRepository.save(new RealmState(stateKey, String.valueOf(System.currentTimeMillis())));

                                    // Starts from the locally known count, 0 when missing, and
                                    // asks the service to add 1; the returned value becomes the
                                    // displayed and locally cached count.
                                    long star = quotations.getStatistic() == null || quotations.getStatistic().getFavoriteCount() == null ? 0L : quotations.getStatistic().getFavoriteCount();
                                    star = searchService.addQuotationsStar(quotations.getId(),  star, 1);

                                    // A final copy is needed because star is reassigned above and
                                    // the lambda can only capture effectively final locals.
                                    final long starCount = star;
                                    // The local model is updated only when it already has a
                                    // statistic object; the label is updated either way.
                                    if (quotations.getStatistic() != null) {
                                        quotations.getStatistic().setFavoriteCount(star);
                                    }
                                    txtFavourite.post(() -> txtFavourite.setText(NumberUtils.formatViewCount(starCount)));

                                    // top favourite
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                searchService.addStar("top_lifetime_quotations", quotations.getId(), 1);
                                            } catch (Exception ex) {
                                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                                            }
                                        }
                                    }).start();
                                } catch (Exception ex) {
                                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                                }
                            }
                        }).start();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Builds the favourite record: a random UUID id, the quotation
                                    // id, keywords made by Normalizer from description plus author
                                    // name, the current user, the current time and two extras.
                                    UserFavouriteQuotations userFavouriteQuotations = new UserFavouriteQuotations();
                                    userFavouriteQuotations.setId(UUID.randomUUID().toString());
                                    userFavouriteQuotations.setQuotationsId(quotations.getId());
                                    String authorName = quotations.getAuthor() != null ? quotations.getAuthor().getName() : "";
                                    userFavouriteQuotations.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(quotations.getDescription() + " " + authorName)));
                                    userFavouriteQuotations.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(quotations.getDescription() + " " + authorName)));

                                    // set user
                                    userFavouriteQuotations.setUser(UserService.getInstance().getCurrentUser());
                                    userFavouriteQuotations.setTime(System.currentTimeMillis());

                                    Map<String, Object> extras = new HashMap<>();
                                    // A null book type throws here, so no record is written; the
                                    // finally still makes the button clickable again.
                                    extras.put("BOOK_TYPE", quotations.getBookType().name());
                                    extras.put("AUTHOR_NAME", authorName);
                                    userFavouriteQuotations.setExtras(extras);

                                    // The id the service returns is kept so the next tap deletes
                                    // this exact record.
                                    favouriteId = searchService.addFavouriteQuotations(userFavouriteQuotations);
                                    btnFavourite.post(() -> btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray));
                                } catch (Exception ex) {
                                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                                } finally {
                                    btnFavourite.setClickable(true);
                                }
                            }
                        }).start();
                    }
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    // Picks a random cover: the configured URL template is formatted with an index from 1 to the
    // configured size. With size 20, nextInt gives 0 to 19, so the index is 1 to 20. A missing
    // size setting fails on unboxing, and a size of 0 makes nextInt throw.
    private void changeHighlightBlurBackground() {
        String coverImageUrlTemplate = (String) (ConfigCacheService.hasSettingKey("SETTING_QUOTATIONS_COVER_IMAGE_URL") ? ConfigCacheService.getSettingValue("SETTING_QUOTATIONS_COVER_IMAGE_URL") : null);
        Double coverSizeD = (Double) (ConfigCacheService.hasSettingKey("SETTING_QUOTATIONS_COVER_IMAGE_SIZE") ? ConfigCacheService.getSettingValue("SETTING_QUOTATIONS_COVER_IMAGE_SIZE") : null);
        int coverSize = coverSizeD.intValue();
        String url = String.format(coverImageUrlTemplate, quotationsCoverRandom.nextInt(coverSize) + 1);

        ImageView backgroundCover =  activity.findViewById(R.id.imgCover);
        // Glide shows default_image both when the load fails (error) and when the URL is null
        // (fallback); the application context is used for the request.
        Glide.with(activity.getApplicationContext())
                .load(url)
                .error(R.drawable.default_image)
                .fallback(R.drawable.default_image)
                .into(backgroundCover);
    }

    // Lays the category chips out with wrapping flexbox rows, then builds the adapter on the list
    // just prepared.
    private void initCategory() {
        recyclerViewCategory = activity.findViewById(R.id.recyclerViewCategory);
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(activity);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerViewCategory.setLayoutManager(flexboxLayoutManager);
        prepareCategoryList();

        recyclerViewAdapterCategory = new MiniFlexCategoryAdapter(activity, dataListCategory);
        recyclerViewCategory.setAdapter(recyclerViewAdapterCategory);

        try {
            // Reports the first category as a favourite subject; with an empty list get(0) throws,
            // which is logged and no event is sent.
            EventBusUtils.post(new OnSaveFavouriteSubjectEvent(dataListCategory.get(0).getId()));
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    // Only quotation-type books get categories. The filter keeps topic categories whose parent id
    // equals the fixed id in the lambda, and subject categories under any other parent; other
    // books get an empty list, and any exception leaves the list empty too.
    private void prepareCategoryList() {
        try {
            dataListCategory = new ArrayList();
            if (BookType.quotations == quotations.getBookType()) {
                List<Category> temp = quotations.getSupplementCategories().stream()
                        .filter((item) -> ("e91eef059a29580addf8ca7c9727e778".equals(item.getParentId()) && item.getType() == CategoryType.topic)
                                || (!"e91eef059a29580addf8ca7c9727e778".equals(item.getParentId()) && item.getType() == CategoryType.subject))
                        .collect(Collectors.toList());
                dataListCategory.addAll(temp);
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    // Both the share row and its icon open the same popup, anchored on the quotation layout, with
    // an image option and a text option.
    private void checkShare(Activity activity, Quotations quotations) {
        LinearLayout layoutChiaSe = activity.findViewById(R.id.layoutChiaSe);
        ImageView btnChiaSe = activity.findViewById(R.id.btnChiaSe);
        LinearLayout layoutQuotation = activity.findViewById(R.id.layoutQuotation);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //creating a popup menu
                PopupMenu popup = new PopupMenu(activity, layoutQuotation);
                //inflating menu from xml resource
                popup.getMenuInflater().inflate(R.menu.btn_share_options_menu, popup.getMenu());
                //adding click listener

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.btnCopyImage:
                                try {
                                    CardView cardViewQuotations = activity.findViewById(R.id.cardViewQuotations);
                                    // The card is captured as a bitmap, null results are dropped
                                    // and the rest are merged into one image before sharing; any
                                    // failure shows the cannot-share toast.
                                    List<Bitmap> bmps = Arrays.asList(BitmapUtils.getScreenShot(cardViewQuotations));
                                    List<Bitmap> bitmaps = new ArrayList<>();
                                    for (Bitmap bitmap : bmps) {
                                        if (bitmap != null) {
                                            bitmaps.add(bitmap);
                                        }
                                    }
                                    Bitmap screenShot = BitmapUtils.combineImageIntoOne(bitmaps, null);

                                    shareImage(screenShot);
                                } catch (Exception ex) {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                                }

                                break;
                            case R.id.btnCopyText:
                                try {
                                    // The text body is the plain description, the English text in
                                    // parentheses on the next line, a blank line, the author name
                                    // and then the author description. With "A", "B", "X" and
                                    // "bio" the body is "A\n(B)\n\nX\nbio".
                                    String subject = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_quotations");
                                    String body = HtmlUtils.htmlToTextSafe(quotations.getDescription());
                                    String enBody = HtmlUtils.htmlToTextSafe(quotations.getEnDescription());
                                    if (StringUtils.isNotBlank(enBody)) {
                                        body = body + "\n(" + enBody + ")";
                                    }
                                    if (quotations.getAuthor() != null) {
                                        body = body + "\n\n" + quotations.getAuthor().getName();

                                        if (StringUtils.isNotBlank(quotations.getAuthor().getDescription())) {
                                            body = body + "\n" + quotations.getAuthor().getDescription();
                                        }
                                    }

                                    shareText(subject, body);
                                } catch (Exception ex) {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                                }

                                break;

                        }
                        return true;
                    }
                });
                //displaying the popup
                popup.setGravity(Gravity.TOP | Gravity.RIGHT);
                popup.show();
            }
        };
        layoutChiaSe.setOnClickListener(onClickListener);
        btnChiaSe.setOnClickListener(onClickListener);
    }

    // Saves the bitmap to the device image gallery under a unique title and shares the returned
    // content URI. If insertImage returns null, Uri.parse throws and the generic cannot-share
    // toast appears.
    private void shareImage(Bitmap bitmap) {
        try {
            String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "Quotations " + UUID.randomUUID().toString(), null);
            Uri imageUri =  Uri.parse(path);
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setType("image/*");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // A missing share target gets its own warning toast, separate from the generic error
            // caught outside.
            try {
                startActivity(Intent.createChooser(sharingIntent, new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_share")));
            } catch (ActivityNotFoundException ex) {
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
            }
        } catch (Exception ex) {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
        }
    }

    // Same chooser flow as shareImage, but the subject and body travel as text extras with a text
    // MIME type.
    private void shareText(String subject, String body) {
        //Intent to invoke app chooser
        try {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setType("text/*");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
            try {
                startActivity(Intent.createChooser(sharingIntent, new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_share")));
            } catch (ActivityNotFoundException ex) {
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
            }
        } catch (Exception ex) {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
        }
    }

    // Returns the active network reported by ConnectivityManager, or null when no network is
    // active.
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo;
    }

    // Runs initView on every resume; any exception there is logged so the activity stays open.
    @Override
    protected void onResume() {
        super.onResume();

        try {
            initView();
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void loadAds(Activity activity) {
        boolean hasCopyright = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());
        if (hasCopyright) {
            return;
        }

        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout layoutAdViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);

            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this.activity, layoutAdViewContainerBottom, R.string.tamarind_book_related_bottom, true);
            bannerAdsInstance.setup();
        } else {
            // A different container id is hidden here from the one that holds the banner above.
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    // Handles the storage permission answer. Empty permissions means the request was interrupted,
    // so nothing happens; empty grant results count as all granted.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissions.length == 0) {
            return;
        }
        boolean allPermissionsGranted = true;
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
        }

        // A permission whose rationale check is false and that is still not granted is treated as
        // denied with never-ask-again, and only then is the settings dialog offered.
        if (!allPermissionsGranted) {
            boolean somePermissionsForeverDenied = false;
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    //denied
                    Log.e("denied", permission);
                } else {
                    if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                        //allowed
                        Log.e("allowed", permission);
                    } else {
                        //set to never ask again
                        Log.e("set to never ask again", permission);
                        somePermissionsForeverDenied = true;
                    }
                }
            }
            // The dialog cannot be dismissed by tapping outside; the positive button opens this
            // app's details page in system settings and the negative button only closes it.
            if (somePermissionsForeverDenied) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_request_permission_storage"))
                        .setMessage(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_request_permission_storage_desc"))
                        .setPositiveButton(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_setting"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The package URI aims the settings screen at this app; NEW_TASK
                                // starts it as a separate task.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        }
    }
}
