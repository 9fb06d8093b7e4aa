/*
 * Binds a list of Book objects into RecyclerView rows inflated from book_item, filling in title,
 * author, cover, category chips, labels, favourite count and time, and opening a detail screen
 * when a row is tapped. onCreateViewHolder inflates the row, and RecentViewHolder looks up its
 * views. onBindViewHolder then fills them, calling initCategory (which relies on
 * prepareCategoryList), resize, resizeLayout and three label helpers. The dataList, showTime and
 * showFavourite fields are read on every bind, and the setters do not notify the RecyclerView, so
 * changes appear only in rows bound afterwards. onViewRecycled clears the Glide request on the
 * cover so a reused row does not keep an old image.
 */
package com.nortazo.tamarind.ui.home.recent.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.BookDetailActivity;
import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.activity.bookdetail.category.flex.MiniFlexCategoryAdapter;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.DateTimeUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LabelBookTypeUtils;
import com.nortazo.tamarind.utils.LabelHotUtils;
import com.nortazo.tamarind.utils.LabelStatusUtils;
import com.nortazo.tamarind.utils.NumberUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class RecentAdapter extends RecyclerView.Adapter<RecentViewHolder> {
    /**
     * Upper bound on category chips per row; prepareCategoryList trims longer lists to this many.
     */
    public static final int MAX_CATEGORY_SIZE = 3;
    private List<Book> dataList;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Defaults used by the two-argument constructor: time shown, favourite count hidden.
     */
    private boolean showTime = true;
    private boolean showFavourite = false;
    /**
     * Replaced with a fresh SpotsDialog on every row tap.
     */
    private AlertDialog progressDialog;

    /**
     * Keeps the default flags, so time is shown and the favourite count is hidden.
     */
    public RecentAdapter(Context context, List<Book> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    public RecentAdapter(Context context, List<Book> dataList, boolean showTime, boolean showFavourite) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        this.showTime = showTime;
        this.showFavourite = showFavourite;
    }

    @Override
    public RecentViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Inflates against the parent with attachToRoot false, so the row gets the parent's layout
        // params while RecyclerView does the attaching itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_item, parent, false);
        final RecentViewHolder holder = new RecentViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecentViewHolder holder, int position) {
        // Any exception while binding is logged and the row is left partly filled instead of
        // crashing the list.
        try {
            Book book = dataList.get(position);

            // Null fields are set to empty text so a recycled row does not keep the previous
            // book's values.
            if (book.getName() != null) {
                holder.txtTitle.setText(book.getName());
            } else {
                holder.txtTitle.setText("");
            }
            if (book.getAuthor() != null) {
                holder.txtAuthor.setText(book.getAuthor().getName());
            } else {
                holder.txtAuthor.setText("");
            }
            initCategory(holder, book);
            try {
                // placeholder, error and fallback all use default_image, covering loading, failed
                // loads and a null URL. An exception thrown while building the request is logged
                // here so the rest of the row still binds.
                Glide.with(this.context).load(BookCoverUtils.getCoverUrl(book)).apply(GlideConst.defaultRequestOptions()).placeholder(R.drawable.default_image).error(R.drawable.default_image).fallback(R.drawable.default_image).into(holder.imgCover);
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }

            // The Full label is visible only for story_epub books whose status equals "Full",
            // ignoring case. Every other case hides it explicitly, which resets recycled rows.
            if (BookType.story_epub == book.getBookType()) {
                if ("Full".equalsIgnoreCase(book.getStatus())) {
                    holder.imgFullLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.imgFullLabel.setVisibility(View.GONE);
                }
            } else {
                holder.imgFullLabel.setVisibility(View.GONE);
            }

            // A missing statistic or missing count shows "0"; otherwise the count is formatted by
            // NumberUtils.formatViewCount.
            if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
                holder.txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount().longValue()));
            } else {
                holder.txtFavourite.setText("0");
            }
            if (book.getTime() != null) {
                holder.txtTime.setText(DateTimeUtils.formatTime(book.getTime().longValue(), Const.YYYYMMDDHHSS));
            } else {
                holder.txtTime.setText("");
            }

            // The listener captures this row's book and holder. It plays the alpha animation, then
            // on a new thread stores the book as JSON under LAST_BOOK_NAVIGATE and starts
            // BookDetailActivity with the book id under "bookId".
            View.OnClickListener bookClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBook);
                    progressDialog = new SpotsDialog(context, R.style.Custom);
                    final Thread mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("bookId", book.getId());
                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                // The state is saved before the activity is started, so it is
                                // written first within the thread.
                                stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));
                                Intent bookDetail = new Intent(context, BookDetailActivity.class);
                                bookDetail.putExtras(bundle);
                                context.startActivity(bookDetail);
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                    mThread.start();
                }
            };
            holder.layoutBook.setOnClickListener(bookClickListener);

            // Sizes and weights are recomputed on every bind because they depend on the
            // orientation and device class at bind time.
            resize(holder);
            resizeLayout(holder);
            LabelHotUtils.customizeLabelBookItem(book, holder.layoutLabelHot);
            LabelStatusUtils.customizeLabelBookItem(book, holder.layoutLabelStatus);
            LabelBookTypeUtils.customizeLabelBookItem(book, holder.layoutIconType);

            // The two visibility toggles follow the adapter-wide flags, not the individual book.
            if (showFavourite) {
                holder.layoutFavourite.setVisibility(View.VISIBLE);
            } else {
                holder.layoutFavourite.setVisibility(View.GONE);
            }
            if (showTime) {
                holder.layoutTime.setVisibility(View.VISIBLE);
            } else {
                holder.layoutTime.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Each bind creates a new wrapping FlexboxLayoutManager and a new MiniFlexCategoryAdapter. As
     * a result, chips flow onto extra lines instead of scrolling.
     */
    private void initCategory(RecentViewHolder holder, Book book) {
        final FlexboxLayoutManager flexboxLayoutManager1 = new FlexboxLayoutManager(context);
        flexboxLayoutManager1.setFlexWrap(FlexWrap.WRAP);

        holder.recyclerViewCategory.setLayoutManager(flexboxLayoutManager1);

        // Must run before the adapter is built, because the adapter is created from
        // holder.dataListCategory.
        prepareCategoryList(holder, book);

        holder.recyclerViewAdapterCategory = new MiniFlexCategoryAdapter(context, holder.dataListCategory);
        holder.recyclerViewCategory.setAdapter(holder.recyclerViewAdapterCategory);
    }

    /**
     * story_epub, summary_epub, audio and comic books use their supplementary categories, and any
     * other type uses its single main category. For example, five supplementary categories are cut
     * to the first three.
     */
    private void prepareCategoryList(RecentViewHolder holder, Book book) {
        List<Category> list = new ArrayList<>();
        if (BookType.story_epub == book.getBookType()) {
            list.addAll(book.getSupplementCategories());
        } else if (BookType.summary_epub == book.getBookType()) {
            list.addAll(book.getSupplementCategories());
        } else if (BookType.audio == book.getBookType()) {
            list.addAll(book.getSupplementCategories());
        } else if (BookType.comic == book.getBookType()) {
            list.addAll(book.getSupplementCategories());
        } else {
            list.add(book.getCategory());
        }

        if (list.size() > MAX_CATEGORY_SIZE) {
            list = list.subList(0, MAX_CATEGORY_SIZE);
        }
        holder.dataListCategory = list;
    }

    private void resize(RecentViewHolder holder) {
        // The cover width is the screen width minus 30, divided by 10 (tablet landscape), 6
        // (tablet portrait), 5 (phone landscape) or 3 (phone portrait). Example: a 1080-wide phone
        // in portrait gives 1050 / 3 = 350 wide and (int)(350 * 20.5 / 14.5) = 494 high. The cast
        // requires context to be an Activity.
        int width = UIUtils.getScreenWidth((Activity) context) - 30;
        int cardCoverWidth;
        int cardCoverHeight;
        if (UIUtils.isTablet(context)) {
            if (UIUtils.isLandscape(context)) {
                cardCoverWidth = width / 10;
            } else {
                cardCoverWidth = width / 6;
            }
        } else {
            if (UIUtils.isLandscape(context)) {
                cardCoverWidth = width / 5;
            } else {
                cardCoverWidth = width / 3;
            }
        }
        // Keep the cover at a 14.5 x 20.5 aspect ratio
        cardCoverHeight = (int) (cardCoverWidth * 20.5 / 14.5);
        holder.cardViewImage.getLayoutParams().width = cardCoverWidth;
        holder.cardViewImage.getLayoutParams().height = cardCoverHeight;
        holder.cardViewImage.requestLayout();
        // The hot label is capped 60 narrower than the cover so it fits inside it.
        holder.txtLabelHot.setMaxWidth(cardCoverWidth - 60);
        holder.txtLabelHot.requestLayout();
    }

    /**
     * Splits the row between the image and info columns using weights from integer resources, with
     * separate values for landscape.
     */
    private void resizeLayout(RecentViewHolder holder) {
        LinearLayout layoutImage = holder.layoutImage;
        LinearLayout layoutInfo = holder.layoutInfo;
        if (UIUtils.isLandscape(context)) {
            layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_image_weight_landscape)));
            layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_info_weight_landscape)));
        } else {
            layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_image_weight)));
            layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_info_weight)));
        }
    }

    public void setDataList(List<Book> dataList) {
        this.dataList = dataList;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public void setShowFavourite(boolean showFavourite) {
        this.showFavourite = showFavourite;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public void onViewRecycled(final RecentViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // Clearing cancels any pending load for this ImageView before the holder is reused.
            Glide.with(this.context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
