/*
 * Shows one comment fetched by id, with its replies, the book it refers to, its like and reply
 * counts, and actions to like, reply to, edit or open it. The id comes from the launching intent
 * in onCreate. Each onResume, and each new, updated or deleted comment event, calls
 * getCommentDetail, which loads the comment on a worker thread and posts init to the main thread.
 * init binds the views and runs the display and action helpers over the shared comment and
 * dataList fields, so those helpers assume a fetch has already completed. Like state is read from
 * a per-comment StateRepository key, and changes are announced on the event bus, which is
 * registered only between onStart and onStop.
 */
package com.nortazo.tamarind.ui.activity.commentdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.borjabravo.readmoretextview.ReadMoreTextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.NoInternetBarActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.BookStatistic;
import com.nortazo.tamarind.model.Comment;
import com.nortazo.tamarind.model.CommentType;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.event.OnAddCommentStarEvent;
import com.nortazo.tamarind.model.event.OnAddFavouriteCommentEvent;
import com.nortazo.tamarind.model.event.OnDeleteCommentEvent;
import com.nortazo.tamarind.model.event.OnDeleteFavouriteCommentEvent;
import com.nortazo.tamarind.model.event.OnNewCommentEvent;
import com.nortazo.tamarind.model.event.OnOpenEditorCommentEvent;
import com.nortazo.tamarind.model.event.OnOpenQuoteEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnUpdateCommentEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.OpenBookService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.tamarind.ui.activity.commentdetail.listview.ChildCommentAdapter;
import com.nortazo.tamarind.ui.activity.review.ReviewActivity;
import com.nortazo.tamarind.ui.activity.review.ReviewEditorActivity;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.NumberUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fetch thread writes the loaded comment into fields that main-thread helpers read. View
 * fields are bound in init rather than onCreate, so they stay null until the first successful
 * fetch.
 */
public class CommentDetailActivity extends NoInternetBarActivity {

    /**
     * Same object as this, kept so anonymous listeners and worker threads can reach the activity
     * as an Activity.
     */
    private Activity activity;

    private View root;
    private FloatingActionButton btnClose;

    private FloatingActionButton btnAddComment;

    public LinearLayout layoutBook;
    public LinearLayout layoutBookCardView;
    public ImageView imgCover;
    public TextView txtTitle;
    public TextView txtAuthor;
    public ImageView imageUserVip;

    public LinearLayout layoutAction;

    public TextView txtNumOfComments;
    public LinearLayout layoutAddLike;
    public TextView txtNumOfLiked;
    public LikeButton btnLike;

    private Gson gson = new Gson();

    private RecyclerView recyclerView;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;

    /**
     * Replies of the loaded comment. getCommentDetail swaps in a new list on every fetch, so
     * showResult hands the current list to the adapter again.
     */
    private List<Comment> dataList = new ArrayList<>();
    private ChildCommentAdapter recyclerViewAdapter;

    public String lastCacheCoverUrl = null;

    public ImageView imgUserAvatar;
    public TextView txtUserName;
    public TextView txtReviewNote;
    public TextView txtQuoteNote;
    public ReadMoreTextView txtContent;
    public RelativeLayout layoutQuote;
    public ReadMoreTextView txtQuoteContent;
    public TextView txtQuoteBookName;
    public TextView txtQuoteAuthorName;
    public TextView txtContentReview;
    public TextView txtTime;

    private AlertDialog progressDialog;

    /**
     * Taken from the "commentId" intent extra; it stays null when the extra is missing, and every
     * refetch reuses it.
     */
    private String commentId;
    /**
     * Comment returned by the last successful fetch; null until then, and replaced as a whole on
     * each refetch rather than merged.
     */
    private Comment comment;
    private BookRelatedViewModel viewModel;
    private TextView txtMainTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_comment_detail);

        this.activity = this;

        // Only "commentId" is read here; nothing is fetched until onResume, which runs after
        // onCreate and again on every return to the activity.
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("commentId")) {
            this.commentId = bundle.getString("commentId");
        }
    }

    /**
     * Fetches the comment with the given id and, when found, rebuilds the whole screen from it. A
     * modal spinner blocks input meanwhile; the service call runs on a new thread, and only the UI
     * rebuild goes back to the main looper. An empty result leaves comment, dataList and all views
     * as they were, so on a first load the screen stays unbound.
     */
    private void getCommentDetail(String commentId) {
        this.progressDialog = new SpotsDialog(this.activity, R.style.Custom);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        // Captured locally so this thread dismisses the dialog it opened, even if a later call
        // replaces progressDialog with a new one.
        final AlertDialog dialog = this.progressDialog;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The service takes a list of ids; a one-element list is passed and only the
                    // first returned comment is used.
                    List<Comment> comments = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .getComment(Arrays.asList(new String[]{commentId}));
                    if (!CollectionUtils.isEmpty(comments)) {
                        comment = comments.get(0);
                        // Replies are stored as a map on the comment; its values are copied into a
                        // fresh list so they can be sorted, and a null map gives an empty list.
                        dataList = (comment.getUserComments() == null) ? new ArrayList<>() : new ArrayList<>(comment.getUserComments().values());
                        // Replies are sorted ascending by getTime(), oldest first.
                        Collections.sort(dataList, new Comparator<Comment>() {
                            @Override
                            public int compare(Comment o1, Comment o2) {
                                return o1.getTime().compareTo(o2.getTime());
                            }
                        });
                        // init touches views, so it has to run on the main thread; posting it here
                        // also means it runs after comment and dataList are assigned above.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                init(activity);
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // Runs whether the comment was found, not found or the fetch threw, so the
                    // spinner never outlives the attempt.
                    dialog.dismiss();
                }
            }
        });
        thread.start();
    }

    /**
     * Binds every view and fills it from comment. It runs after every successful fetch, so
     * listeners and the adapter are recreated each time rather than updated. initDataList has to
     * create recyclerView and its adapter before showResult uses them.
     */
    private void init(Activity activity) {
        loadAds(activity);

        imgUserAvatar = activity.findViewById(R.id.imgUserAvatar);
        txtUserName = activity.findViewById(R.id.txtUserName);
        imageUserVip = activity.findViewById(R.id.imageUserVip);
        txtReviewNote = activity.findViewById(R.id.txtReviewNote);
        txtQuoteNote = activity.findViewById(R.id.txtQuoteNote);
        txtContent = activity.findViewById(R.id.txtContent);
        layoutQuote = activity.findViewById(R.id.layoutQuote);
        txtQuoteContent = activity.findViewById(R.id.txtQuoteContent);
        txtQuoteBookName = activity.findViewById(R.id.txtQuoteBookName);
        txtQuoteAuthorName = activity.findViewById(R.id.txtQuoteAuthorName);
        txtContentReview = activity.findViewById(R.id.txtContentReview);
        txtTime = activity.findViewById(R.id.txtTime);

        this.layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        this.txtNoData = activity.findViewById(R.id.txtNoData);
        this.btnAddComment = activity.findViewById(R.id.btnAddComment);

        this.layoutBook = activity.findViewById(R.id.layoutBook);
        this.layoutBookCardView = activity.findViewById(R.id.layoutBookCardView);
        this.txtTitle = activity.findViewById(R.id.txtTitle);
        this.txtAuthor = activity.findViewById(R.id.txtAuthor);
        this.imgCover = activity.findViewById(R.id.imgCover);

        this.layoutAction = activity.findViewById(R.id.layoutAction);
        this.txtNumOfComments = activity.findViewById(R.id.txtNumOfComments);
        this.layoutAddLike = activity.findViewById(R.id.layoutAddLike);
        this.txtNumOfLiked = activity.findViewById(R.id.txtNumOfLiked);
        this.btnLike = activity.findViewById(R.id.btnLike);
        this.btnClose = activity.findViewById(R.id.btnClose);
        this.txtMainTitle = activity.findViewById(R.id.txtMainTitle);

        this.btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The press animation is started on the button and the activity is then finished.
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        initDataList(activity);
        showCommentInfo();
        checkBookInfo(activity);
        // Passing false leaves txtNoData untouched; an empty reply list only hides the result
        // layout.
        showResult(false);
        checkAddComment(activity);
        checkAction(activity);
        checkUserVip(activity);

        doOnChangeHomeCover();
    }

    /**
     * Fills the header with the author name, body, time and avatar, choosing one of three layouts
     * by comment type. A review shows its text in txtContentReview, which opens the full review on
     * tap. A quote shows the user's text plus the quoted passage and its book, with a long-press
     * menu. Any other type shows plain text in txtContent. An exception jumps to the outer catch
     * and leaves the later fields unset.
     */
    private void showCommentInfo() {
        try {
            //set data
            if (comment.getUser() != null) {
                txtUserName.setText(comment.getUser().getName());
                // The author name is drawn in the highlight colour when ConfigCacheService reports
                // the author's email as an admin, and in the normal text colour otherwise.
                int color = ConfigCacheService.isAdmin(comment.getUser().getEmail()) ?
                        activity.getResources().getColor(R.color.colorTextHighlight, null):
                        activity.getResources().getColor(R.color.colorText, null);
                txtUserName.setTextColor(color);
            } else {
                txtUserName.setText("N/A");
            }
            if (CommentType.review.equals(comment.getType())) {
                txtContent.setVisibility(View.GONE);
                layoutQuote.setVisibility(View.GONE);
                txtContentReview.setVisibility(View.VISIBLE);
                txtReviewNote.setVisibility(View.VISIBLE);
                txtQuoteNote.setVisibility(View.GONE);

                if (comment.getContent() != null) {
                    txtContentReview.setText(comment.getContent());
                } else {
                    txtContentReview.setText("");
                }

                txtContentReview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AlphaAnimationUtils.start(v);
                            try {
                                Bundle bundle = new Bundle();
                                // The review screen is opened by this comment's own id, passed as
                                // "reviewId".
                                bundle.putString("reviewId", comment.getId());
                                Intent intent = new Intent(activity, ReviewActivity.class);
                                intent.putExtras(bundle);
                                activity.startActivity(intent);
                            } catch (Exception ex) {
                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                            }
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                });
            } else if (CommentType.quote.equals(comment.getType())) {
                txtContent.setVisibility(View.VISIBLE);
                layoutQuote.setVisibility(View.VISIBLE);
                txtContentReview.setVisibility(View.GONE);
                txtReviewNote.setVisibility(View.GONE);
                txtQuoteNote.setVisibility(View.VISIBLE);

                if (comment.getContent() != null) {
                    txtContent.setText(comment.getContent());
                    // A quote with text also gives txtContent 10 dp margins on the left, top and
                    // right, converted to pixels for the screen density, and a bottom margin of 0.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) txtContent.getLayoutParams();
                    params.setMargins(UIUtils.dpiToPixel(activity, 10), UIUtils.dpiToPixel(activity, 10), UIUtils.dpiToPixel(activity, 10), 0);
                } else {
                    txtContent.setText("");
                }

                if (comment.getQuote() != null) {
                    txtQuoteContent.setText(comment.getQuote());
                } else {
                    txtQuoteContent.setText("");
                }

                // The quoted book comes from the nested "BOOK" map in extras. A missing map clears
                // both labels instead of leaving text from an earlier bind.
                if (comment.getExtras() != null && MapUtils.getObject(comment.getExtras(), "BOOK", null) != null) {
                    Map<String, String> bookData = (Map<String, String>) MapUtils.getObject(comment.getExtras(), "BOOK");
                    txtQuoteBookName.setText(MapUtils.getString(bookData, "BOOK_NAME", ""));
                    txtQuoteAuthorName.setText(MapUtils.getString(bookData, "BOOK_AUTHOR", ""));
                } else {
                    txtQuoteBookName.setText("");
                    txtQuoteAuthorName.setText("");
                }

                // One listener is shared by the quote block and its three text views, so a long
                // press on any of them opens the same menu anchored at layoutQuote.
                View.OnLongClickListener quoteLongClickEvent = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            PopupMenu menu = new PopupMenu(activity, layoutQuote);
                            menu.getMenuInflater().inflate(R.menu.quote_item_options_menu, menu.getMenu());
                            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    int itemId = menuItem.getItemId();
                                    if (itemId == R.id.btnCopy) {
                                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        // Copies three lines: the quoted passage, then the book
                                        // name, then the author name. They are read back from the
                                        // labels rather than from the comment, so empty labels
                                        // give empty lines.
                                        ClipData clip = ClipData.newPlainText("content", txtQuoteContent.getText().toString() + "\n" + txtQuoteBookName.getText().toString() + "\n" + txtQuoteAuthorName.getText().toString());
                                        clipboard.setPrimaryClip(clip);
                                        // The toast text is two named string resources, looked up
                                        // through the main activity instance and joined by a
                                        // space.
                                        OnShowToastEvent onShowToastEvent = OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_write_comment_quote") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO);
                                        EventBusUtils.post(onShowToastEvent);
                                    } else if (itemId == R.id.btnGoto) {
                                        // Opening the quote is left to whatever handles
                                        // OnOpenQuoteEvent on the bus.
                                        openQuote(comment);
                                    }
                                    return true;
                                }
                            });
                            menu.setGravity(Gravity.END);
                            menu.show();
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        }
                        // Returning false reports the long press to Android as not consumed.
                        return false;
                    }
                };

                layoutQuote.setOnLongClickListener(quoteLongClickEvent);
                txtQuoteContent.setOnLongClickListener(quoteLongClickEvent);
                txtQuoteBookName.setOnLongClickListener(quoteLongClickEvent);
                txtQuoteAuthorName.setOnLongClickListener(quoteLongClickEvent);

            } else {
                txtContent.setVisibility(View.VISIBLE);
                layoutQuote.setVisibility(View.GONE);
                txtContentReview.setVisibility(View.GONE);
                txtReviewNote.setVisibility(View.GONE);
                txtQuoteNote.setVisibility(View.GONE);

                if (comment.getContent() != null) {
                    txtContent.setText(comment.getContent());
                } else {
                    txtContent.setText("");
                }
            }

            // createdTime wins over time when both are set, and with neither the time label is
            // cleared. For a value three hours in the past, DateUtils gives a relative string such
            // as "3 hours ago".
            Long time = null;
            if (comment.getCreatedTime() != null) {
                time = comment.getCreatedTime();
            } else {
                time = comment.getTime();
            }
            if (time != null) {
                CharSequence timeString = DateUtils.getRelativeTimeSpanString(time);
                txtTime.setText(timeString);
            } else {
                txtTime.setText("");
            }

            //load avatar
            if (comment.getUser() == null) {
                // Without a user there is no photo or initial to draw, so the avatar keeps
                // whatever it showed before.
                return;
            }
            if (!StringUtils.isBlank(comment.getUser().getPhotoUrl())) {
                try {
                    Glide.with(activity).
                            load(comment.getUser().getPhotoUrl()).
                            transform(new CircleCrop()).
                            apply(GlideConst.defaultRequestOptions()).
                            placeholder(R.drawable.default_image).
                            error(R.drawable.default_image).
                            fallback(R.drawable.default_image).
                            into(imgUserAvatar);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            } else {
                try {
                    // With no photo URL, a round letter tile is drawn: the first character of the
                    // name on a colour that ColorGenerator derives from the user id, so the same
                    // id maps to the same colour. An empty or null name throws here and is only
                    // logged.
                    String name = String.valueOf(comment.getUser().getName().charAt(0));
                    int color = ColorGenerator.MATERIAL.getColor(comment.getUser().getId());
                    TextDrawable drawable = TextDrawable.builder()
                            .buildRound(name, color);
                    imgUserAvatar.setImageDrawable(drawable);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        } catch (Exception ex) {
            Log.e("TAMARIND", ex.getLocalizedMessage());
        }
    }

    /**
     * Posts the comment and this activity on the bus, so a subscriber elsewhere can navigate to
     * the quote.
     */
    private void openQuote(Comment comment) {
        OnOpenQuoteEvent onOpenQuoteEvent = new OnOpenQuoteEvent(comment, activity);
        EventBusUtils.post(onOpenQuoteEvent);
    }

    /**
     * Hides the book card first, so it stays hidden unless there is both a non-blank bookId and a
     * "BOOK" map in extras.
     */
    private void checkBookInfo(Activity activity) {
        try {
            this.layoutBook.setVisibility(View.GONE);
            Map extras = comment.getExtras();
            if (StringUtils.isNotBlank(comment.getBookId()) && (extras != null && MapUtils.getObject(extras, "BOOK") != null)) {
                Map<String, String> bookData = (Map<String, String>) extras.get("BOOK");
                showBookInfo(activity, bookData);
            }
        } catch (Exception ex) {
            Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Fills the book card from the "BOOK" map. The name and author fall back to empty text, while
     * a missing "BOOK_COVER" leaves imgCover as it was.
     */
    private void showBookInfo(Activity activity, Map<String, String> bookData) {
        try {
            this.layoutBook.setVisibility(View.VISIBLE);
            if (MapUtils.getString(bookData, "BOOK_NAME") != null) {
                this.txtTitle.setText(MapUtils.getString(bookData, "BOOK_NAME"));
            } else {
                this.txtTitle.setText("");
            }
            if (MapUtils.getString(bookData, "BOOK_AUTHOR") != null) {
                this.txtAuthor.setText(MapUtils.getString(bookData, "BOOK_AUTHOR"));
            } else {
                this.txtAuthor.setText("");
            }
            if (MapUtils.getString(bookData, "BOOK_COVER") != null) {
                try {
                    Glide.with(this.activity).
                            load(MapUtils.getString(bookData, "BOOK_COVER")).
                            apply(GlideConst.defaultRequestOptions()).
                            placeholder(R.drawable.default_image).
                            error(R.drawable.default_image).
                            fallback(R.drawable.default_image).
                            into(this.imgCover);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }

            // Read from the map, not from comment.getBookId, so the card can be non-clickable even
            // when checkBookInfo saw a non-blank bookId.
            final String bookId = MapUtils.getString(bookData, "BOOK_ID");

            View.OnClickListener bookClickEvent = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(layoutBookCardView);

                    OpenBookService openBookService = OpenBookService.getInstance();
                    openBookService.openBook(CommentDetailActivity.this.activity, bookId);
                }
            };

            if (MapUtils.getString(bookData, "BOOK_ID") != null) {
                this.layoutBookCardView.setClickable(true);
                this.layoutBookCardView.setOnClickListener(bookClickEvent);
            } else {
                this.layoutBookCardView.setClickable(false);
            }

        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Starts the asynchronous like-state check and then writes the counters at once; neither step
     * waits for the other.
     */
    private void checkAction(Activity activity) {
        try {
            checkAddLike(activity, comment);
            showActionResult(activity);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * MapUtils.getBoolean gives the default false for null extras or a missing "IS_PAID_USER" key,
     * so the VIP badge shows only when that flag reads as true.
     */
    private void checkUserVip(Activity activity) {
        try {
            if (MapUtils.getBoolean(comment.getExtras(), "IS_PAID_USER", Boolean.FALSE)) {
                this.imageUserVip.setVisibility(View.VISIBLE);
            } else {
                this.imageUserVip.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * A null statistic, a null count or a count of zero or less all display "0", and positive
     * counts go through NumberUtils.formatViewCount. The reply counter uses reviewCount and the
     * like counter uses favoriteCount.
     */
    private void showActionResult(Activity activity) {
        try {
            if (this.comment.getStatistic() != null) {
                BookStatistic bookStatistic = this.comment.getStatistic();
                if (bookStatistic.getReviewCount() != null && bookStatistic.getReviewCount() > 0) {
                    this.txtNumOfComments.setText(NumberUtils.formatViewCount(bookStatistic.getReviewCount()));
                } else {
                    this.txtNumOfComments.setText("0");
                }
            } else {
                this.txtNumOfComments.setText("0");
            }
            if (this.comment.getStatistic() != null) {
                BookStatistic bookStatistic = this.comment.getStatistic();
                if (bookStatistic.getFavoriteCount() != null && bookStatistic.getFavoriteCount() > 0) {
                    this.txtNumOfLiked.setText(NumberUtils.formatViewCount(bookStatistic.getFavoriteCount()));
                } else {
                    this.txtNumOfLiked.setText("0");
                }
            } else {
                this.txtNumOfLiked.setText("0");
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Hides the reply button by count and wires it to either the login screen or the reply dialog.
     * A null statistic or reviewCount keeps the button visible; a count of 99 shows it and 100
     * hides it.
     */
    private void checkAddComment(Activity activity) {
        // replies are closed once a comment reaches 100 of them
        if (this.comment.getStatistic() != null && this.comment.getStatistic().getReviewCount() != null && this.comment.getStatistic().getReviewCount() >= 100) {
            this.btnAddComment.setVisibility(View.GONE);
        } else {
            this.btnAddComment.setVisibility(View.VISIBLE);
        }

        this.btnAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Signed-out users get an info toast and the login screen instead of the dialog;
                // if starting login throws, an error toast is posted.
                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    try {
                        OnShowToastEvent onShowToastEvent = OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO);
                        EventBusUtils.post(onShowToastEvent);
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        OnShowToastEvent onShowToastEvent = OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR);
                        EventBusUtils.post(onShowToastEvent);
                    }
                } else {
                    // The dialog opens in reply mode against the loaded comment and is not
                    // cancelable. The activity has to be a FragmentActivity for the cast below.
                    CommentDialog commentDialog = new CommentDialog(activity, comment);
                    commentDialog.setReply(true);
                    commentDialog.setCancelable(false);
                    commentDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "commentDialog");
                }
            }
        });
    }

    /**
     * Reads off the main thread whether this device has liked the comment, then hands both the
     * button state and the listener to the main looper. The StateRepository key is
     * "HAS_COMMENT_LIKED_" followed by the comment id, and the key merely existing counts as
     * liked.
     */
    private void checkAddLike(Activity targetActivity, Comment comment) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //check favourite
                    String FAVOURITE_COMMENT_KEY = "HAS_COMMENT_LIKED_" + comment.getId();
                    boolean hasFavourite = new StateRepository(MyApplication.getAppContext().getApplicationContext()).isExists(FAVOURITE_COMMENT_KEY);
                    // showLikeInfo posts setLiked to the main looper before the listener post
                    // below, and the looper runs them in that order. So the stored state is
                    // applied to the button before the listener is attached.
                    showLikeInfo(targetActivity, hasFavourite);
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        // Both callbacks call handleLikeClick, which picks like or unlike from the
                        // stored key, not from the button's new state.
                        btnLike.setOnLikeListener(new OnLikeListener() {
                            @Override
                            public void liked(LikeButton likeButton) {
                                handleLikeClick(targetActivity, comment);
                            }

                            @Override
                            public void unLiked(LikeButton likeButton) {
                                handleLikeClick(targetActivity, comment);
                            }
                        });
                    });
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
        thread.start();
    }

    /**
     * Toggles the like by reading the stored key. If the key exists, the count drops by one and a
     * delete event is posted; otherwise it rises by one and an add event is posted. This method
     * only reads the key and never writes it. Example: favoriteCount 5 and no key give base 5,
     * newCount 6, a star event with delta +1 and an OnAddFavouriteCommentEvent.
     */
    private void handleLikeClick(Activity targetActivity, Comment comment) {
        try {
            String FAVOURITE_COMMENT_KEY = "HAS_COMMENT_LIKED_" + comment.getId();
            boolean hasFavourite = new StateRepository(MyApplication.getAppContext().getApplicationContext()).isExists(FAVOURITE_COMMENT_KEY);
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null statistic or a null count is treated as 0, so a first like gives
                        // 1 and an unlike from 0 gives -1.
                        long base = (comment.getStatistic() != null && comment.getStatistic().getFavoriteCount() != null) ? comment.getStatistic().getFavoriteCount() : 0;
                        long newCount = hasFavourite ? (base - 1) : (base + 1);
                        // The star event carries the base before the change, the signed delta and
                        // the book id set below.
                        OnAddCommentStarEvent onAddCommentStarEvent = new OnAddCommentStarEvent(comment.getId(), base, hasFavourite ? -1 : 1);
                        onAddCommentStarEvent.setBookId(comment.getBookId());
                        EventBusUtils.post(onAddCommentStarEvent);

                        // The counter and the button are updated in a later main-loop turn, after
                        // both bus events have been posted.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            try {
                                BookStatistic statistic = comment.getStatistic();
                                // A comment with no statistic gets an empty one, so the new count
                                // is kept and later reads in this screen see it.
                                if (statistic == null) {
                                    statistic = new BookStatistic();
                                    comment.setStatistic(statistic);
                                }
                                statistic.setFavoriteCount(newCount);
                                txtNumOfLiked.setText(NumberUtils.formatViewCount(comment.getStatistic().getFavoriteCount()));
                                showLikeInfo(targetActivity, !hasFavourite);
                            } catch (Exception ex) {
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        });

                        EventBusUtils.post(hasFavourite ? new OnDeleteFavouriteCommentEvent(comment.getId()) : new OnAddFavouriteCommentEvent(comment.getId()));
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Always posts to the main looper, so it can be called from worker threads, as checkAddLike
     * does.
     */
    private void showLikeInfo(Activity activity, boolean liked) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            try {
                this.btnLike.setLiked(liked);
            } catch (Exception ex) {
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            }
        });
    }

    /**
     * Shows the reply list when there are replies and hides it when there are none; txtNoData is
     * changed only when isShowNoData is true. Clearing the recycled view pool before notifying
     * drops cached row views, so every row is built again from the new list.
     */
    private void showResult(boolean isShowNoData) {
        if (CollectionUtils.isEmpty(this.dataList)) {
            this.layoutSearchResult.setVisibility(View.GONE);

            if (isShowNoData) {
                this.txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            this.recyclerViewAdapter.setDataList(this.dataList);
            this.recyclerView.getRecycledViewPool().clear();
            this.recyclerViewAdapter.notifyDataSetChanged();
            this.layoutSearchResult.setVisibility(View.VISIBLE);

            if (isShowNoData) {
                this.txtNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A one-column grid acts as a vertical list. The adapter starts with the current dataList and
     * later gets replacements through showResult.
     */
    private void initDataList(Activity activity) {
        this.recyclerView = activity.findViewById(R.id.recyclerView);

        NoCrashGridLayoutManager gridLayoutManager = new NoCrashGridLayoutManager(activity, 1);
        this.recyclerView.setLayoutManager(gridLayoutManager);
        this.recyclerView.setHasFixedSize(true);

        this.recyclerViewAdapter = new ChildCommentAdapter(this.activity, this.dataList);
        this.recyclerView.setAdapter(this.recyclerViewAdapter);
    }

    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Every return to the screen refetches the comment, so replies and counts pick up changes made
     * elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();
        getCommentDetail(this.commentId);
    }

    /**
     * Skips all ad setup when ConfigCacheService filters this app version. Otherwise users without
     * a subscription get a bottom banner, and subscribed users have the ad container hidden.
     */
    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout layoutAds = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, layoutAds, R.string.tamarind_book_related_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout layoutAds = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAds.setVisibility(View.GONE);
        }
    }

    /**
     * Bus events are delivered to this activity only between onStart and onStop.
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
     * Opens an editor for the comment carried by the event. Reviews go to ReviewEditorActivity
     * with their review and book ids; other types open a non-cancelable CommentDialog built from
     * the loaded comment and the event's comment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenEditorCommentEvent event) {
        Comment comment = event.getComment();
        if (CommentType.review.equals(comment.getType())) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("reviewId", comment.getId());
                bundle.putString("bookId", comment.getBookId());
                Intent intent = new Intent(this.activity, ReviewEditorActivity.class);
                intent.putExtras(bundle);
                this.activity.startActivity(intent);
            } catch (Exception ex) {
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            }
        } else {
            CommentDialog commentDialog = new CommentDialog(this.activity, this.comment, event.getComment());
            commentDialog.setCancelable(false);
            commentDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "commentEditDialog");
        }
    }

    /**
     * New, updated and deleted comment events all trigger a full refetch by the same id rather
     * than patching dataList, without checking which comment the event concerns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewCommentEvent event) {
        getCommentDetail(this.commentId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCommentEvent event) {
        getCommentDetail(this.commentId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteCommentEvent event) {
        getCommentDetail(this.commentId);
    }
}
