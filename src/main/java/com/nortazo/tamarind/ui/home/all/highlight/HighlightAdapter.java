/*
 * Binds Book objects into highlight rows with title, author and genre lines, a cover loaded
 * through Glide, a "Full" badge, a favourite count and hot/status labels, sized from the screen
 * width. onCreateViewHolder inflates book_item_highlight and HighlightBookViewHolder caches its
 * views. onBindViewHolder fills them from dataList at the given position, then resize and
 * resizeLayout set the cover size and the image/info column weights. Tapping a row saves the book
 * as JSON state and opens BookDetailActivity from a worker thread. onViewRecycled cancels the
 * Glide load for a row's cover.
 */
package com.nortazo.tamarind.ui.home.all.highlight;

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
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.BookDetailActivity;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LabelHotUtils;
import com.nortazo.tamarind.utils.LabelStatusUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.NumberUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Adapter for highlighted books.
 */
public class HighlightAdapter extends RecyclerView.Adapter<HighlightBookViewHolder> {

    /**
     * Used for Glide loads, integer resources and starting the detail activity.
     */
    private Context context;
    /**
     * Read on every bind and by getItemCount, so it must not be null once the adapter is attached.
     */
    private List<Book> dataList;
    private AlertDialog progressDialog;
    private ViewPager2 viewPager;

    /**
     * Keeps the given list reference as is.
     */
    public HighlightAdapter(Context myCtx, List<Book> list, ViewPager2 viewPager){
        context = myCtx;
        dataList = list;
        this.viewPager = viewPager;
    }

    @Override
    public HighlightBookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_item_highlight, parent, false);
        return new HighlightBookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(com.nortazo.tamarind.ui.home.all.highlight.HighlightBookViewHolder holder, int position) {
        try {
            final Book book = dataList.get(position);
            if (book.getName() != null) {
                holder.txtTitle.setText(book.getName());
            } else {
                holder.txtTitle.setText("");
            }

            if (book.getAuthor() != null) {
                // The prefix is looked up by resource name through the main activity instance, so
                // the label follows that activity's language setup.
                String authorLabel = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_author");
                holder.txtAuthor.setText(authorLabel + ": " + book.getAuthor().getName());
            } else {
                holder.txtAuthor.setText("");
            }
            // The genre line is built only when category ids exist; the primary category wins,
            // otherwise supplement names are joined, e.g. supplements A and B give "<label>: A,
            // B", and with neither the line ends at ": ".
            if (book.getAllCategoryIds() != null) {
                String categoryLabel = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_genre");
                StringBuilder categories = new StringBuilder();
                if (book.getCategory() != null) {
                    categories.append(book.getCategory().getName());
                } else if (!CollectionUtils.isEmpty(book.getSupplementCategories())) {
                    List<String> categoryNames = new ArrayList<>();
                    for (Category category : book.getSupplementCategories()) {
                        categoryNames.add(category.getName());
                    }
                    categories.append(StringUtils.join(categoryNames, ", "));
                }
                holder.txtCategory.setText(categoryLabel + ": " + categories.toString());
            } else {
                holder.txtCategory.setText("");
            }
            // Cover loading has its own try so a Glide failure is logged without stopping the rest
            // of the bind.
            try {
                // The default image serves while loading, on load error and, through fallback,
                // when the cover URL is null.
                Glide.with(context).load(BookCoverUtils.getCoverUrl(book)
                ).diskCacheStrategy(GlideConst.defaultDiskCacheStrategy()
                ).apply(GlideConst.defaultRequestOptions()
                ).placeholder(R.drawable.default_image
                ).error(R.drawable.default_image
                ).fallback(R.drawable.default_image).into(holder.imgCover);
            } catch (Exception ex) {
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            }

            // The badge shows only for story_epub books whose status equals "Full", ignoring case;
            // every other case hides it so a recycled row drops an old badge.
            if (BookType.story_epub == book.getBookType()) {
                if ("Full".equalsIgnoreCase(book.getStatus())) {
                    holder.imgFullLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.imgFullLabel.setVisibility(View.GONE);
                }
            } else {
                holder.imgFullLabel.setVisibility(View.GONE);
            }

            // A missing statistic or a null count both show "0" instead of a formatted number.
            if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
                holder.txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount().longValue()));
            } else {
                holder.txtFavourite.setText("0");
            }


            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(holder.layoutBook);
                    progressDialog = new SpotsDialog(context, R.style.Custom);

                    // The work runs on a new thread per tap, and any exception inside it is only
                    // logged.
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            try {
                                Bundle arguments = new Bundle();
                                arguments.putString("bookId", book.getId());
                                StateRepository stateRepo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                // The tapped book is stored as JSON under LAST_BOOK_NAVIGATE
                                // before the detail activity is started.
                                stateRepo.save(new RealmState("LAST_BOOK_NAVIGATE",
                                        JsonUtils.objectToJson(book)));
                                Intent navigate = new Intent(context, BookDetailActivity.class);
                                navigate.putExtras(arguments);
                                // The detail activity gets only the book id through the "bookId"
                                // extra.
                                context.startActivity(navigate);
                            } catch (Exception ex) {
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    });
                    t.start();
                }
            };

            holder.layoutBook.setOnClickListener(clickListener);
            // Sizing runs on every bind, so each row follows the current orientation and device
            // type.
            resize(holder);
            resizeLayout(holder);

            LabelHotUtils.customizeLabelBookHighlight(book, holder.layoutLabelHot);
            LabelStatusUtils.customizeLabelBookHighlight(book, holder.layoutLabelStatus);

            // visibility of favorite info
            holder.layoutFavourite.setVisibility(View.VISIBLE);


        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The cover width is a share of screen width minus 10 px: 3.2/10 on phone portrait, 1/10 on
     * phone landscape, 1/10 or 1.6/10 on tablet landscape or portrait. For a 1080 px phone in
     * portrait: (int)(345.6) - 10 = 335 wide.
     */
    private void resize(HighlightBookViewHolder holder) {
        double screenWidth = UIUtils.getScreenWidth(MainActivity.mainActivityInstance);
        int maxWidth = (int)(screenWidth * 3.2 /10) - 10;
        if(UIUtils.isTablet(MyApplication.getAppContext())){
            maxWidth = (int)(UIUtils.isLandscape(MyApplication.getAppContext()) ? (screenWidth * 1 /10 ) :  (screenWidth * 1.6 /10 )) - 10;
        } else {// mobile
            if(UIUtils.isLandscape(MyApplication.getAppContext())){
                maxWidth = (int)(screenWidth * 1 /10 ) - 10;
            }
        }
        // Height keeps a 14.5:20.5 cover ratio; for 335 wide, 335 * 20.5 / 14.5 = 473.6, cast to
        // 473.
        int minHeight = (int)(maxWidth * 20.5 /14.5 );
        holder.cardViewImage.getLayoutParams().width = maxWidth;
        holder.cardViewImage.getLayoutParams().height= minHeight;
        holder.cardViewImage.requestLayout();

        // The hot label may take 78% of the cover width on phone portrait and 60% elsewhere; for
        // 335 that gives (int)261.3 = 261.
        float widgetMaxLabelWidthRatio = 0.60F;
        if(!UIUtils.isTablet(MyApplication.getAppContext()) && !UIUtils.isLandscape(MyApplication.getAppContext())){
            widgetMaxLabelWidthRatio = 0.78F;
        }

        int widgetMaxLabelWidth = (int) (maxWidth * widgetMaxLabelWidthRatio);
        holder.txtLabelHot.setMaxWidth(widgetMaxLabelWidth);
        holder.txtLabelHot.requestLayout();
    }
    /**
     * Phone landscape uses fixed 25/75 weights for the image and info columns; every other case
     * reads both weights from integer resources, which can differ by resource qualifier.
     */
    private void resizeLayout(HighlightBookViewHolder holder) {
        LinearLayout layoutImage = holder.layoutImage;
        LinearLayout layoutInfo = holder.layoutInfo;

        // Mobile landscape
        if(!UIUtils.isTablet(context) && UIUtils.isLandscape(context)){
            layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(25.0f));
            layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(75.0f));
        } else {
            int weightCoverImage = context.getResources().getInteger(R.integer.book_item_highlight_layout_image_weight);
            int weightInfo = context.getResources().getInteger(R.integer.book_item_highlight_layout_info_weight);
            layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(weightCoverImage));
            layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(weightInfo));
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Only swaps the reference; the adapter is not notified here, so callers must trigger the
     * refresh.
     */
    public void setDataList(List<Book> dataList) {
        this.dataList = dataList;
    }

    @Override
    public void onViewRecycled(HighlightBookViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // Clearing the request stops a late cover load for an earlier book from landing in a
            // reused image view.
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception ex){
            Log.e("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
