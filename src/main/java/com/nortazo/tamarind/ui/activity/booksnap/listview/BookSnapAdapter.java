/*
 * Turns a list of Book objects into full-page cards for a RecyclerView. onBindViewHolder fills
 * each card's title, author, description, cover and counters, then wires the close, read, author,
 * favourite, comment and share actions. Sizing depends on orientation, tablet status and whether
 * the screen height is at most UIConst.ScreenHeight.H1280, and it reads and fills static caches on
 * BookSnapActivity: colours, bottom margin and category heights. Network and storage work runs on
 * freshly started threads, and icon and counter updates are posted back to the main looper.
 * Favourite state lives in StateRepository under per-book keys, which the remote check writes and
 * the toggle handler later reads.
 */
package com.nortazo.tamarind.ui.activity.booksnap.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.bumptech.glide.Glide;
import com.nortazo.tamarind.BookDetailActivity;
import com.nortazo.tamarind.BookRelatedActivity;
import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.ColorSettingInReel;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.ReadingStatus;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.model.UserFavouriteBook;
import com.nortazo.tamarind.model.dynamiclinks.PathEnum;
import com.nortazo.tamarind.model.event.OnAddFavouriteBookEvent;
import com.nortazo.tamarind.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.MyFirebaseDynamicLinksService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.tamarind.ui.activity.bookdetail.BookNameDialog;
import com.nortazo.tamarind.ui.activity.bookdetail.comment.BookCommentBottomDialog;
import com.nortazo.tamarind.ui.activity.booksnap.BookSnapActivity;
import com.nortazo.tamarind.ui.activity.booksnap.colorcategory.ColorCategoryAdapter;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.DateTimeUtils;
import com.nortazo.tamarind.utils.HtmlUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.Normalizer;
import com.nortazo.tamarind.utils.NumberUtils;
import com.nortazo.tamarind.utils.UIConst;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.firebase.auth.FirebaseAuth;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * The activity passed in is cast to FragmentActivity to show the title and comment dialogs, so it
 * needs to be one for those taps to work. The same activity is finished by the close button and
 * used to start author screens.
 */
public class BookSnapAdapter extends RecyclerView.Adapter<BookSnapViewHolder> {
    /**
     * Used for orientation, tablet and screen-height checks, for Glide loads, for the flexbox
     * manager and for starting the book detail, login and share activities.
     */
    private Context context;
    private List<Book> dataList;
    private Activity activity;
    /**
     * One field shared by every row: each share tap replaces it with a new dialog, and the worker
     * thread dismisses whatever dialog the field holds when it finishes.
     */
    private AlertDialog progressDialog;
    private ViewPager2 viewPager;

    /**
     * Category cap on screens no taller than H1280; with only one chip, the multi-line height
     * floors in calcCategoryHeightCache never apply there.
     */
    public static final int MAX_CATEGORY_SIZE_SMALL_DEVICE = 1;
    /**
     * Category cap on larger screens, and also the count at which calcCategoryHeightCache floors
     * the chip area at three one-line heights. Because prepareCategoryList trims to this value,
     * "size >= MAX_CATEGORY_SIZE" in practice means exactly five chips.
     */
    public static final int MAX_CATEGORY_SIZE = 5;

    public BookSnapAdapter(Context context, Activity activity, List<Book> dataList, ViewPager2 viewPager) {
        this.context = context;
        this.activity = activity;
        this.dataList = dataList;
        this.viewPager = viewPager;
    }

    @NonNull
    @Override
    public BookSnapViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout is picked when the holder is created, not when it is bound, and viewType is
        // ignored. A holder therefore keeps the orientation that was current when it was inflated.
        int layoutId = UIUtils.isLandscape(context) ? R.layout.book_snap_item_landscape : R.layout.book_snap_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new BookSnapViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final BookSnapViewHolder holder, final int position) {
        // Any exception thrown during binding is logged and leaves the rest of this row unfilled,
        // instead of crashing the list.
        try {

            Book book = dataList.get(position);

            // Sizing and background are applied before content so every reused holder is reset to
            // the current screen rules. Favourite, comment and share listeners are attached next,
            // each capturing this row's book.
            adjustMarginBottom(holder);

            randomBackground(holder, position);

            resizeLayout(holder);

            resizeLayoutAction(holder);

            //Check book in favourite
            checkFavourite(holder, book);

            //Check review comment
            checkComment(holder, book);

            //Share
            checkShare(holder, book);

            // Closes the whole screen rather than just this card. The slide-right transition is
            // applied after finish(), and a failure there is only logged.
            holder.layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    //Close activity
                    activity.finish();
                    try {
                        Animatoo.INSTANCE.animateSlideRight(activity);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });

            // Holders are reused, so any title click listener left over from a previously bound
            // book is removed first. The layout check below adds it back only when this title is
            // cut off.
            holder.txtTitle.setOnClickListener(null);
            if (book.getName() != null) {
                // An alternate name is shown on a second line in parentheses. For example, name
                // "Dune" with alt name "Arrakis" displays "Dune", then "(Arrakis)" on the next
                // line; a blank alt name adds nothing.
                holder.txtTitle.setText(book.getName() + (StringUtils.isNotBlank(book.getAltName()) ? ("\n(" + book.getAltName() + ")") : ""));

                holder.txtTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            // The listener removes itself on its first call, so the check runs
                            // once per bind after the text has been laid out and getLayout() can
                            // be non-null.
                            holder.txtTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            Layout layout = holder.txtTitle.getLayout();
                            if (layout != null) {
                                int lines = layout.getLineCount();
                                if (lines > 0) {
                                    // Only the last visible line can carry an ellipsis when
                                    // maxLines truncates, so a positive count there means the
                                    // title is cut off. Only then does tapping the title open
                                    // BookNameDialog with the full name.
                                    int ellipsisCount = layout.getEllipsisCount(lines - 1);
                                    if (ellipsisCount > 0) {
                                        //Text is truncated
                                        holder.txtTitle.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                AlphaAnimationUtils.start(view);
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
            } else {
                holder.txtTitle.setText("");
            }
            holder.layoutDocSach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    // openBook does its storage write and activity start on a background thread,
                    // so the tap returns immediately.
                    openBook(book);
                }
            });

            if (book.getAuthor() != null) {
                holder.txtAuthor.setText(book.getAuthor().getName());
            } else {
                holder.txtAuthor.setText("");
            }
            // The listener is set even when the book has no author; openAuthor then fails on the
            // null author, and the failure is only logged.
            holder.txtAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    openAuthor(book.getAuthor());
                }
            });


            if (book.getDescription() != null) {
                // The description is stored as HTML and rendered in compact mode; the visible
                // length is limited by the maxLines set in resizeLayout.
                holder.txtContent.setText(Html.fromHtml(book.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.txtContent.setText("");
            }

            try {
                // The same default_image is used while loading, on a load error and when the cover
                // URL is null. Requests are cancelled for recycled holders in onViewRecycled.
                Glide.with(context).load(BookCoverUtils.getCoverUrl(book)).apply(GlideConst.defaultRequestOptions()).centerCrop()
                        .placeholder(R.drawable.default_image).error(R.drawable.default_image)
                        .fallback(R.drawable.default_image).into(holder.imgCover);
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
            // NumberUtils.formatViewCount formats the count; a missing statistic or favourite
            // count shows the literal "0". updateFavouriteCount later changes this text in place
            // after a toggle.
            if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
                holder.txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount()));
            } else {
                holder.txtFavourite.setText("0");
            }
            if (book.getStatistic() != null && book.getStatistic().getReviewCount() != null) {
                holder.txtComment.setText(NumberUtils.formatViewCount(book.getStatistic().getReviewCount()));

                // After two seconds, the server review count may be replaced by a locally cached
                // one, so a count stored elsewhere under BOOK_REVIEW_COUNT_<id> wins over the
                // bundled statistic.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        // If the holder has been rebound to another row during the delay, it no
                        // longer shows this book and the update is dropped. Without this check, a
                        // recycled card could show the wrong book's count.
                        if (holder.getAdapterPosition() != position) {
                            return;
                        }
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                        String keyBookReviewCount = "BOOK_REVIEW_COUNT_" + book.getId();
                        // The cached count is used only while its entry is still inside the
                        // Const.TWO_DAY window. Older entries leave the server figure in place.
                        if (stateRepository.isExistsWithExpiration(keyBookReviewCount, Const.TWO_DAY)) {
                            Long bookReviewCount = Long.valueOf(stateRepository.getValueById(keyBookReviewCount));
                            holder.txtComment.setText(NumberUtils.formatViewCount(bookReviewCount));
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 2000);

            } else {
                holder.txtComment.setText("0");
            }

            // Categories are set last because their height logic reads holder.dataListCategory,
            // which prepareCategoryList fills during this call.
            initCategory(holder, book);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void adjustMarginBottom(BookSnapViewHolder holder) {
        // Sizes the bottom spacer from the height BookSnapActivity stores in marginBottom. While
        // that Optional is empty, the spacer collapses to 0.
        holder.layoutNavPadding.getLayoutParams().height = BookSnapActivity.marginBottom.isPresent() ? BookSnapActivity.marginBottom.get() : 0;
        holder.layoutNavPadding.requestLayout();
    }

    private void randomBackground(BookSnapViewHolder holder, int position) {
        try {
            // Colours come from a precomputed static cache keyed by position modulo COLOR_SIZE, so
            // rows that many positions apart reuse the same entry. A bind for an index missing
            // from the cache throws, and the error is only logged.
            int index = position % BookSnapActivity.COLOR_SIZE;
            ColorSettingInReel cachedColor = BookSnapActivity.colorCache.get(index);
            // Gradient entries blend four colours along the orientation for this position; plain
            // entries are drawn as a two-stop gradient of the same colour, which gives a solid
            // fill.
            if (cachedColor.isColorGradient()) {
                int[] colors = {cachedColor.getColor1(), cachedColor.getColor2(), cachedColor.getColor3(), cachedColor.getColor4()};
                GradientDrawable gradientDrawable = new GradientDrawable(randomGradientOrientation(position), colors);
                float[] radius = new float[8];
                for (int i = 0; i < 8; i++) {
                    radius[i] = 30.0f;
                }
                gradientDrawable.setCornerRadii(radius);
                gradientDrawable.setCornerRadius(0f);
                holder.layoutBackground.setBackground(gradientDrawable);
            } else {
                int[] colors = {cachedColor.getColor1(), cachedColor.getColor1()};
                GradientDrawable gradientDrawable = new GradientDrawable(randomGradientOrientation(position), colors);
                holder.layoutBackground.setBackground(gradientDrawable);
            }

            // The background is drawn at one-third opacity, whichever branch built it.
            holder.layoutBackground.setAlpha(0.33f);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Maps a row position to one of eight directions that step clockwise around the compass. Each
     * block of five consecutive rows shares a direction, and the cycle repeats every 40 rows. For
     * example, position 12 gives 12 / 5 = 2 and RIGHT_LEFT, while position 43 gives 8 % 8 = 0 and
     * TOP_BOTTOM.
     */
    public static GradientDrawable.Orientation randomGradientOrientation(int position) {
        int index = position / 5 % 8;
        switch (index) {
            case 0:
                return GradientDrawable.Orientation.TOP_BOTTOM;
            case 1:
                return GradientDrawable.Orientation.TR_BL;
            case 2:
                return GradientDrawable.Orientation.RIGHT_LEFT;
            case 3:
                return GradientDrawable.Orientation.BR_TL;
            case 4:
                return GradientDrawable.Orientation.BOTTOM_TOP;
            case 5:
                return GradientDrawable.Orientation.BL_TR;
            case 6:
                return GradientDrawable.Orientation.LEFT_RIGHT;
            case 7:
                return GradientDrawable.Orientation.TL_BR;
            // Reached only for a negative index, such as position -7 giving -1; non-negative
            // positions always land in cases 0 to 7.
            default:
                return GradientDrawable.Orientation.TOP_BOTTOM;
        }
    }

    private void initCategory(BookSnapViewHolder holder, Book book) {
        //Flow Layout
        FlexboxLayoutManager fbLayoutManager = new FlexboxLayoutManager(context);
        // Wrapping flexbox rows with centred items let the category chips flow onto several lines.
        // This is why the height logic below reasons in multiples of a one-line height.
        fbLayoutManager.setFlexWrap(FlexWrap.WRAP);
        fbLayoutManager.setAlignItems(AlignItems.CENTER);
        fbLayoutManager.setJustifyContent(JustifyContent.CENTER);
        holder.recyclerViewCategory.setLayoutManager(fbLayoutManager);

        //Add Category
        prepareCategoryList(holder, book);

        //RecyclerView for color category
        holder.recyclerViewAdapterCategory = new ColorCategoryAdapter(context, holder.dataListCategory);
        // A new ColorCategoryAdapter is built on every bind from the freshly prepared list, so
        // chips from a previously bound book never remain.
        holder.recyclerViewCategory.setAdapter(holder.recyclerViewAdapterCategory);

        //Calc cache category height
        calcCategoryHeightCache(holder, book);
    }

    private void calcCategoryHeightCache(BookSnapViewHolder holder, Book book) {
        try {
            // When this book's chip area has been measured before, the cached height is applied at
            // once without waiting for layout. The same minimum floors as the measuring branch are
            // applied first.
            if (BookSnapActivity.categoryHeightCache.containsKey(book.getId())) {
                int cachedHeight = BookSnapActivity.categoryHeightCache.get(book.getId());
                if (holder.dataListCategory != null && BookSnapActivity.categoryHeightOneLine.isPresent()) {
                    // Floors the height by chip count: five chips get at least three one-line
                    // heights, and three or four get at least two. For example, with a 40 px
                    // one-line height and five chips cached at 80 px, the height becomes 120 px;
                    // three chips cached at 70 px become 80 px.
                    if (holder.dataListCategory.size() >= MAX_CATEGORY_SIZE && cachedHeight < BookSnapActivity.categoryHeightOneLine.get() * 3) {
                        cachedHeight = BookSnapActivity.categoryHeightOneLine.get() * 3;
                    } else if (holder.dataListCategory.size() >= 3 && cachedHeight < BookSnapActivity.categoryHeightOneLine.get() * 2) {
                        cachedHeight = BookSnapActivity.categoryHeightOneLine.get() * 2;
                    }
                }

                //Show height
                holder.recyclerViewCategory.getLayoutParams().height = cachedHeight;
                holder.recyclerViewCategory.requestLayout();
            } else {
                // On the first bind for this book, the chip area's natural height is measured
                // after layout and stored by book id. Later binds then take the cached branch.
                holder.recyclerViewCategory.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            holder.recyclerViewCategory.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int height = holder.recyclerViewCategory.getMeasuredHeight();
                            BookSnapActivity.categoryHeightCache.put(book.getId(), height);
                            // The first measured book that has exactly one chip fixes the static
                            // one-line height. Until that happens, no floor can be applied, and
                            // measured heights are used as they are.
                            if (!BookSnapActivity.categoryHeightOneLine.isPresent() && holder.dataListCategory != null && holder.dataListCategory.size() == 1) {
                                BookSnapActivity.categoryHeightOneLine = Optional.of(height);
                            }

                            // The floors match the cached branch, except that the layout height is
                            // changed only when a floor raises it. The unfloored measurement has
                            // already gone into the cache.
                            if (holder.dataListCategory != null && BookSnapActivity.categoryHeightOneLine.isPresent()) {
                                if (holder.dataListCategory.size() >= MAX_CATEGORY_SIZE && height < BookSnapActivity.categoryHeightOneLine.get() * 3) {
                                    height = BookSnapActivity.categoryHeightOneLine.get() * 3;

                                    //Show height
                                    holder.recyclerViewCategory.getLayoutParams().height = height;
                                    holder.recyclerViewCategory.requestLayout();
                                } else if (holder.dataListCategory.size() >= 3 && height < BookSnapActivity.categoryHeightOneLine.get() * 2) {
                                    height = BookSnapActivity.categoryHeightOneLine.get() * 2;

                                    //Show height
                                    holder.recyclerViewCategory.getLayoutParams().height = height;
                                    holder.recyclerViewCategory.requestLayout();
                                }


                            }
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                });
            }

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void prepareCategoryList(BookSnapViewHolder holder, Book book) {
        //Add Category
        List copyCategories = new ArrayList<>();
        // Story, summary, audio and comic books show their supplement categories. Every other type
        // shows only its single main category.
        if (BookType.story_epub == book.getBookType()) {
            copyCategories.addAll(book.getSupplementCategories());
        } else if (BookType.summary_epub == book.getBookType()) {
            copyCategories.addAll(book.getSupplementCategories());
        } else if (BookType.audio == book.getBookType()) {
            copyCategories.addAll(book.getSupplementCategories());
        } else if(BookType.comic == book.getBookType()) {
            copyCategories.addAll(book.getSupplementCategories());
        } else {
            copyCategories.add(book.getCategory());
        }

        int maxCategoryForDevice = MAX_CATEGORY_SIZE;
        // Screens no taller than H1280 are limited to one chip; others are limited to five.
        if (UIUtils.getScreenHeight(context) <= UIConst.ScreenHeight.H1280.getValue()) {
            maxCategoryForDevice = MAX_CATEGORY_SIZE_SMALL_DEVICE;
        }
        if (copyCategories.size() > maxCategoryForDevice) {
            // subList returns a view of the first entries; it is copied into a new ArrayList right
            // below, so the holder gets an independent list. For example, seven supplement
            // categories on a tall screen keep only the first five.
            copyCategories = copyCategories.subList(0, maxCategoryForDevice);
        }

        holder.dataListCategory = new ArrayList<>(copyCategories);
    }

    private void resizeLayout(BookSnapViewHolder holder) {
        // The same H1280 height test used for category trimming also marks the device as small for
        // line limits and padding.
        boolean forceBuildForSmallDevice = UIUtils.getScreenHeight(context) <= UIConst.ScreenHeight.H1280.getValue();

        //Adjust max line according screen
        boolean showImageParentPadding;
        // landscape
        if (UIUtils.isLandscape(context)) {
            showImageParentPadding = UIUtils.isTablet(context);

            // Landscape description limits are 4 lines on small screens and 8 otherwise; tablets
            // use 12, which overrides the small-screen value.
            int maxLine = forceBuildForSmallDevice ? 4 : 8;
            if (UIUtils.isTablet(context)) {
                maxLine = 12;
            }
            holder.txtContent.setMaxLines(maxLine);
            holder.txtContent.requestLayout();
        } else {
            showImageParentPadding = !forceBuildForSmallDevice;

            // Portrait limits are 5 on small screens and 10 otherwise; tablets use 14, which again
            // overrides the small-screen value.
            int maxLine = forceBuildForSmallDevice ? 5 : 10;
            if (UIUtils.isTablet(context)) {
                maxLine = 14;
            }
            holder.txtContent.setMaxLines(maxLine);
            holder.txtContent.requestLayout();
        }

        // In landscape the padding above the image shows only on tablets; in portrait it shows on
        // every screen taller than H1280.
        if (showImageParentPadding) {
            holder.layoutImageParentPadding.setVisibility(View.VISIBLE);
        } else {
            holder.layoutImageParentPadding.setVisibility(View.GONE);
        }
    }

    private void resizeLayoutAction(BookSnapViewHolder holder) {
        // Only landscape holders get their action column's layout weight changed, using the tablet
        // or phone value from integer resources. Portrait holders keep the weight from their XML
        // layout.
        if (UIUtils.isLandscape(context)) {
            if (UIUtils.isTablet(context)) {
                holder.layoutAction.setLayoutParams(
                        UIUtils.createWeightVerticalLayout(
                                activity.getResources().getInteger(R.integer.book_snap_landscape_action_weight_tablet)
                        )
                );
            } else {
                holder.layoutAction.setLayoutParams(
                        UIUtils.createWeightVerticalLayout(
                                activity.getResources().getInteger(R.integer.book_snap_landscape_action_weight)
                        )
                );
            }
        }
    }

    private void openBook(Book book) {
        // The whole book is serialized and saved under LAST_BOOK_NAVIGATE before the intent is
        // sent. The saved copy therefore already exists when BookDetailActivity starts with only
        // the id in its extras. The key is overwritten on every open.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("bookId", book.getId());

                    //Save book to state for reuse later
                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                    Intent intent = new Intent(context, BookDetailActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }).start();
    }

    private void openAuthor(Author author) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An author without a description gets a related-books list filtered to that
                    // author instead of a detail page.
                    if (StringUtils.isBlank(author.getDescription())) {
                        Bundle bundle = new Bundle();
                        bundle.putString("relatedType", RelatedTypeEnum.AUTHOR.name());
                        // relatedId carries a JSON array holding one id, and relatedNote carries
                        // the author's name.
                        bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(author.getId())));
                        bundle.putString("relatedNote", author.getName());

                        Intent intent = new Intent(activity, BookRelatedActivity.class);
                        intent.putExtras(bundle);

                        activity.startActivity(intent);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("authorId", author.getId());

                        //Save author to state for reuse later
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        // As in openBook, the author is saved under LAST_AUTHOR_NAVIGATE before
                        // AuthorDetailActivity starts with just the id.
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

    private void checkFavourite(BookSnapViewHolder holder, Book book) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // A Firebase sign-in leads to the remote check. Without one, the button only sends the
        // user to login, and checkFavouriteRemote falls back the same way when UserService has no
        // current user.
        if (mAuth.getCurrentUser() != null) {
            checkFavouriteRemote(holder, book);
        } else {
            checkFavouriteLocalAskLogin(holder);
        }
    }

    private void checkFavouriteLocalAskLogin(BookSnapViewHolder holder) {
        LinearLayout layoutBtnFavourite = holder.layoutBtnFavourite;
        // Signed-out cards always show the empty heart, and a tap posts a sign-in toast and opens
        // LoginActivity instead of changing anything.
        holder.btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_white_border);
        layoutBtnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(layoutBtnFavourite);
                askLogin(holder);
            }
        });
    }

    private void askLogin(BookSnapViewHolder holder) {
        try {
            // The toast is posted before the login screen starts. If starting it fails, a second
            // error toast follows.
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

            Bundle bundle = new Bundle();

            //Start new activity
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }

    private void checkFavouriteRemote(BookSnapViewHolder holder, Book book) {
        // Both a Firebase user and a UserService user are needed, because adding and deleting
        // favourites read the id and the user object from UserService.
        if (UserService.getInstance().getCurrentUser() == null) {
            checkFavouriteLocalAskLogin(holder);
            return;
        }

        LinearLayout layoutBtnFavourite = holder.layoutBtnFavourite;
        ImageButton btnFavourite = holder.btnFavourite;

        // The Firebase-backed service is shared by the initial check and the click handler below.
        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        //Check had in favourite
        layoutBtnFavourite.setClickable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //Check if book is in favourites
                    String bookIdTmp = searchService.isFavouriteBook(book.getId(), FirebaseAuth.getInstance().getUid());

                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                    String keyName = "HAD_FAVOURITE_BOOK_" + book.getId();
                    //Save to memory for reuse
                    if (StringUtils.isNotBlank(bookIdTmp)) {
                        // The key HAD_FAVOURITE_BOOK_<id> is saved with the value "true" only when
                        // the lookup returns a non-blank id, and is deleted otherwise. Its
                        // existence alone later decides whether a tap deletes or adds.
                        stateRepository.save(new RealmState(keyName, Boolean.valueOf(StringUtils.isNotBlank(bookIdTmp)).toString()));
                    } else {
                        stateRepository.delete(keyName);
                    }

                    //Show
                    boolean hadFavourite = StringUtils.isNotBlank(bookIdTmp);
                    // The icon is switched on the main thread to the red heart for a favourite or
                    // the bordered heart otherwise.
                    new Handler(Looper.getMainLooper()).post(() -> btnFavourite.setImageResource(hadFavourite ? R.drawable.ic_baseline_favorite_30_red : R.drawable.ic_baseline_favorite_30_white_border));
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // The button is re-enabled even when the lookup throws, so a failed check
                    // still leaves it usable.
                    new Handler(Looper.getMainLooper()).post(() -> layoutBtnFavourite.setClickable(true));
                }
            }
        }).start();

        layoutBtnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(layoutBtnFavourite);
                try {
                    // Posted rather than applied at once, so the disable runs right after this
                    // handler returns. It is queued ahead of the re-enable that either worker
                    // thread posts from its finally block.
                    new Handler(Looper.getMainLooper()).post(() -> layoutBtnFavourite.setClickable(false));
                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    String keyName = "HAD_FAVOURITE_BOOK_" + book.getId();
                    // A stored HAD_FAVOURITE_BOOK key means the initial check found this book, so
                    // the tap removes it; a missing key means the tap adds it.
                    if (stateRepository.isExists(keyName)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The delete uses the UserService user id. The icon, an
                                    // OnDeleteBookFavouriteEvent, a toast and a count drop of one
                                    // follow only if the remote delete does not throw.
                                    String userId = UserService.getInstance().getCurrentUser().getId();

                                    //Delete in firebase
                                    searchService.deleteFavouriteBook(userId, book.getId());
                                    //Show icon remove favourite
                                    new Handler(Looper.getMainLooper()).post(() -> btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_white_border));
                                    //Show toast
                                    EventBusUtils.post(new OnDeleteBookFavouriteEvent(book.getId()));
                                    EventBusUtils.post(new OnShowToastEvent("title_book_favourite_deleted", CuteToast.DELETE));
                                    //Update cache
                                    updateFavouriteCount(holder, book, -1);
                                } catch (Exception ex) {
                                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                                } finally {
                                    new Handler(Looper.getMainLooper()).post(() -> layoutBtnFavourite.setClickable(true));
                                }
                            }
                        }).start();
                    } else {

                        // Stars are updated only when the click handler runs on the UI thread,
                        // because runOnUiThread then executes this block immediately. It uses
                        // MainActivity.mainActivityInstance as the repository context.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    //Update star
                                    StateRepository stateRepository = new StateRepository(MainActivity.mainActivityInstance);
                                    String cacheKey = "LAST_ADD_FAVOURITE_TIME_" + book.getId();
                                    // Throttles star updates per book: if
                                    // LAST_ADD_FAVOURITE_TIME_<id> was saved less than
                                    // Const.ONE_DAY ago, adding again changes no star counters,
                                    // though the favourite itself is still saved below.
                                    if (stateRepository.isExists(cacheKey) && System.currentTimeMillis() - Long.valueOf(stateRepository.getValueById(cacheKey)) < Const.ONE_DAY) {
                                        //Do nothing
                                    } else {
                                        // The timestamp is stored before the network calls start,
                                        // so a failed star update still counts toward the one-day
                                        // limit.
                                        stateRepository.save(new RealmState(cacheKey, String.valueOf(System.currentTimeMillis())));

                                        // A null favourite count is sent as 0. A null statistic
                                        // throws here, and the error is logged after the timestamp
                                        // has already been saved.
                                        long starCount = book.getStatistic().getFavoriteCount() == null ? 0 : book.getStatistic().getFavoriteCount();
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    //Update firebase
                                                    searchService.addStar(book.getId(), starCount, 1);
                                                } catch (Exception ex) {
                                                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                                                }
                                            }
                                        }).start();
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    //Update firebase
                                                    searchService.addStar("top_day_" + DateTimeUtils.currentDay(), book.getId(), 1);
                                                    // The book's star is also added to rolling day,
                                                    // week, month and year counters plus a lifetime
                                                    // counter, keyed by the current period from
                                                    // DateTimeUtils. A failure stops the remaining
                                                    // counters in this thread.
                                                    searchService.addStar("top_week_" + DateTimeUtils.currentWeek(), book.getId(), 1);
                                                    searchService.addStar("top_month_" + DateTimeUtils.currentMonth(), book.getId(), 1);
                                                    searchService.addStar("top_year_" + DateTimeUtils.currentYear(), book.getId(), 1);
                                                    searchService.addStar("top_lifetime", book.getId(), 1);
                                                } catch (Exception ex) {
                                                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                                                }
                                            }
                                        }).start();
                                    }
                                } catch (Exception ex) {
                                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                                }
                            }
                        });

                        // The favourite record gets a random UUID. Its search keywords are built
                        // from the book name plus the author name; a book without an author uses
                        // an empty author name.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UserFavouriteBook userFavouriteBook = new UserFavouriteBook();
                                    userFavouriteBook.setId(UUID.randomUUID().toString());
                                    userFavouriteBook.setBookId(book.getId());
                                    String authorName = book.getAuthor() != null ? book.getAuthor().getName() : "";
                                    userFavouriteBook.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword((book.getName() + " " + authorName))));
                                    userFavouriteBook.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword((book.getName() + " " + authorName))));
                                    userFavouriteBook.setUser(UserService.getInstance().getCurrentUser());
                                    userFavouriteBook.setTime(System.currentTimeMillis());
                                    // Extras store the book type name, language, status, author
                                    // name and an UNREAD reading status alongside the favourite
                                    // record.
                                    Map<String, Object> extras = new HashMap<>();
                                    extras.put("BOOK_TYPE", book.getBookType().name());
                                    extras.put("LANG", book.getLang());
                                    extras.put("STATUS", book.getStatus());
                                    extras.put("AUTHOR_NAME", authorName);
                                    extras.put("READING_STATUS", ReadingStatus.UNREAD.name());
                                    userFavouriteBook.setExtras(extras);

                                    //Save to firebase
                                    searchService.addFavouriteBook(userFavouriteBook);
                                    //Show icon had favourite
                                    new Handler(Looper.getMainLooper()).post(() -> btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_red));

                                    //Update cache
                                    updateFavouriteCount(holder, book, 1);
                                    //Show toast
                                    EventBusUtils.post(new OnAddFavouriteBookEvent(book.getId()));
                                    // The red icon, the +1 count, the OnAddFavouriteBookEvent and
                                    // the toast all follow a successful addFavouriteBook call. If
                                    // that call throws, only the re-enable in finally runs.
                                    EventBusUtils.post(new OnShowToastEvent("title_book_favourite_added", CuteToast.SAVE));
                                } catch (Exception ex) {
                                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                                } finally {
                                    new Handler(Looper.getMainLooper()).post(() -> layoutBtnFavourite.setClickable(true));
                                }
                            }
                        }).start();
                    }
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
        // setOnClickListener makes the view clickable again, so it is turned off here. Because the
        // check thread posts its re-enable to the main looper, which is busy running this method,
        // the re-enable always comes after this line.
        layoutBtnFavourite.setClickable(false);
    }

    private void checkComment(BookSnapViewHolder holder, Book book) {
        holder.layoutBtnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens the comment sheet for this book; a ClassCastException from a host that
                    // is not a FragmentActivity is caught and logged.
                    BookCommentBottomDialog newCommentDialog = new BookCommentBottomDialog(activity, book);
                    newCommentDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "bookCommentBottomDialog");
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    private void updateFavouriteCount(BookSnapViewHolder holder, Book book, int value) {
        try {
            if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
                // Changes the Book object itself, so rebinding the same instance shows the new
                // count. For example, 12 with value -1 becomes 11 and is shown through
                // formatViewCount.
                book.getStatistic().setFavoriteCount(book.getStatistic().getFavoriteCount() + value);

                new Handler(Looper.getMainLooper()).post(() -> holder.txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount())));
            } else {
                // Without a statistic or a favourite count there is nothing to adjust, so the text
                // is reset to "0" and nothing is stored.
                new Handler(Looper.getMainLooper()).post(() -> holder.txtFavourite.setText("0"));
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkShare(BookSnapViewHolder holder, Book book) {
        holder.layoutBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {

                    // The non-cancellable waiting dialog appears on the tap, before any link work,
                    // and the worker's finally block dismisses it. Failure to build the dialog
                    // shows the "can not share" toast.
                    progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The deep link is the dynamic_links_uri string resource followed
                                // by "/books/" and the book id, with strings resolved through
                                // MainActivity.mainActivityInstance.
                                Uri deepLink = Uri.parse(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("dynamic_links_uri") + "/" + PathEnum.books.name() + "/" + book.getId());
                                String appName = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name");
                                String appNameDescription = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name_description");
                                String title = book.getName();
                                String contentDescription = HtmlUtils.htmlToText(book.getDescription());
                                int maxFetchDescription = 200;
                                // Plain-text descriptions longer than 200 characters are cut to
                                // 200 and given "...". For example, a 250-character text becomes
                                // 203 characters.
                                if (contentDescription.length() > maxFetchDescription) {
                                    contentDescription = contentDescription.substring(0, maxFetchDescription) + "...";
                                }
                                String imageLink = BookCoverUtils.getCoverUrl(book);

                                //URI
                                Uri imageUri = Uri.parse(imageLink);

                                // The Firebase dynamic link is built from the deep link, the title
                                // and the cover URL, with an empty description argument. It is
                                // appended at the end of the share text.
                                Uri dynamicLink = MyFirebaseDynamicLinksService.getInstance().generateSharingLink(deepLink, title, "", imageUri);

                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                                // The share text joins title, description, app name, app tagline
                                // and link with blank lines between them; the subject is the title
                                // alone.
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title + "\n\n" + contentDescription + "\n\n" + appName + "\n\n" + appNameDescription + "\n\n" + dynamicLink);
                                try {
                                    // When no app can handle the chooser, a warning toast is
                                    // posted instead of an error being logged.
                                    context.startActivity(Intent.createChooser(shareIntent, "Share"));
                                } catch (ActivityNotFoundException ex) {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                                }
                            } catch (Exception ex) {
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                try {
                                    // Runs after success or failure, so the waiting dialog never
                                    // stays up. A failure while dismissing is logged instead of
                                    // escaping the thread.
                                    progressDialog.dismiss();
                                } catch (Exception ex) {
                                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                                }
                            }
                        }
                    }).start();
                } catch (Exception ex) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the current list; after setDataList swaps it, the new size applies once the
        // RecyclerView is told to refresh.
        return dataList.size();
    }

    public void setDataList(List<Book> dataList) {
        // Replaces the list reference only and does not notify the adapter, so a caller needs to
        // trigger a refresh for the change to show.
        this.dataList = dataList;
    }

    @Override
    public void onViewRecycled(@NonNull BookSnapViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // Cancels any pending cover load for the recycled ImageView, so a late result for an
            // earlier book cannot appear on the row it is reused for.
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
