/*
 * Fills each row of a ranked book list from a list of Book objects. Binding writes the rank,
 * title, author, cover, favorite count and labels into a BookChartViewHolder, sizes the cover from
 * the screen width, and sets the column weights for the current orientation. A tap animates the
 * row and then, on a new thread, either posts a quick-view bottom sheet onto the row view or saves
 * the book as state and opens the detail screen with its id. The list is held by reference and
 * swapped by setDataList, and the context must be an Activity because resize casts it.
 */
package com.nortazo.tamarind.ui.activity.chart.listview;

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
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.HomeSettingService;
import com.nortazo.tamarind.ui.activity.bookdetail.BookQuickViewBottomDialog;
import com.nortazo.tamarind.ui.activity.bookdetail.BookQuickViewBottomDialogService;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LabelBookTypeUtils;
import com.nortazo.tamarind.utils.LabelHotUtils;
import com.nortazo.tamarind.utils.LabelStatusUtils;
import com.nortazo.tamarind.utils.NumberUtils;
import com.nortazo.tamarind.utils.UIUtils;

import dmax.dialog.SpotsDialog;

import java.util.List;

public class BookChartAdapter extends RecyclerView.Adapter<BookChartViewHolder> {
    private LayoutInflater mInflater;
    private Context context;
    private List<Book> dataList;
    private AlertDialog progressDialog;

    public BookChartAdapter(Context context, List<Book> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public BookChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_item_chart, parent, false);
        return new BookChartViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BookChartViewHolder holder, int position) {
        // Any exception thrown while binding is logged and the remaining steps are skipped, so a
        // recycled row can keep values from the book it showed before.
        try{
            final Book book = dataList.get(position);
            // The rank shown is the list position plus one, so position 0 shows "1"; idx only
            // decides whether any rank is shown at all.
            if (book.getIdx() != null) {
                holder.txtRank.setText(String.valueOf(position + 1));
            } else {
                // Empty text is set on purpose so that a recycled holder does not keep the
                // previous book's rank, title or author.
                holder.txtRank.setText("");
            }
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
            // The cover load has its own try so that a failure here does not stop the labels and
            // click handler from being bound; placeholder, error and fallback all show the default
            // image.
            try {
                Glide.with(context)
                        .load(BookCoverUtils.getCoverUrl(book))
                        .diskCacheStrategy(GlideConst.defaultDiskCacheStrategy())
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(holder.imgCover);
            } catch (Exception ex) {
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            }
            // The full label is shown only for story_epub books whose status equals "Full",
            // ignoring case; every other case hides it, which resets recycled rows.
            if (BookType.story_epub == book.getBookType()) {
                if ("Full".equalsIgnoreCase(book.getStatus())) {
                    holder.imgFullLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.imgFullLabel.setVisibility(View.GONE);
                }
            } else {
                holder.imgFullLabel.setVisibility(View.GONE);
            }
            // A missing statistic or favorite count shows "0" rather than leaving the old row's
            // count.
            if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
                holder.txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount().longValue()));
            } else {
                holder.txtFavourite.setText("0");
            }

            // A new listener is made on every bind, capturing this row's book and holder.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlphaAnimationUtils.start(holder.layoutBook);
                    progressDialog = new SpotsDialog(context, R.style.Custom);
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                if(!ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) && HomeSettingService.getEnableQuickView() ){
                                    // The bottom sheet is built and shown through post, so that
                                    // work runs on the view's UI thread rather than on this
                                    // background thread.
                                    holder.layoutBook.post(new Runnable() {
                                        public void run() {
                                            BookQuickViewBottomDialog bookQuickViewBottomDialog = new BookQuickViewBottomDialog(context, book, true);
                                            BookQuickViewBottomDialogService.getInstance().show(context, bookQuickViewBottomDialog);
                                        }
                                    });
                                }else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("bookId", book.getId());
                                    bundle.putBoolean("fromChartScreen", true);
                                    // The tapped book is saved as JSON under "LAST_BOOK_NAVIGATE"
                                    // before the detail activity starts.
                                    new StateRepository(MyApplication.getAppContext().getApplicationContext()).save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                                    Intent intent = new Intent(context, BookDetailActivity.class);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                }
                            } catch (Exception ex) {
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }).start();
                }
            };

            holder.layoutBook.setOnClickListener(clickListener);
            // Sizes and weights are recomputed on every bind because they depend on the current
            // device type and orientation.
            resize(holder);
            resizeLayout(holder);
            //custom status hot, full, type
            LabelHotUtils.customizeLabelBookChart(book, holder.layoutLabelHot);
            LabelStatusUtils.customizeLabelBookChart(book, holder.layoutLabelStatus);
            LabelBookTypeUtils.customizeLabelBookChart(book, holder.layoutIconType);
        }catch (Exception e){
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The cover width is a share of the screen width less 20, and its height follows a 14.5:20.5
     * ratio. For example, on a portrait phone with a width of 1080: 1060 × 2.9 / 10 = 307, the
     * height is 307 × 20.5 / 14.5 = 434, and the hot label's maximum width is 307 × 0.6 = 184.
     */
    private void resize(BookChartViewHolder holder) {
        Activity activity = (Activity) context;
        int imageWidth = 0;
        int imageHeight = 0;
        double screenWidth = UIUtils.getScreenWidth(activity) - 20;
        int scaleDivide = 10;
        double layoutRankScale = 2.9;

        //image width ratio by device type and orientation
        if (UIUtils.isTablet(context)) {
            if (UIUtils.isLandscape(context)) {
                layoutRankScale = 1.0;
            } else {
                layoutRankScale = 1.45;
            }
        } else {
            if (UIUtils.isLandscape(context)) {
                layoutRankScale = 1.45;
            }
        }
        imageWidth = (int) (screenWidth * layoutRankScale / scaleDivide);
        imageHeight = (int) (imageWidth * 20.5 / 14.5);

        //resize size table image
        holder.cardViewImage.getLayoutParams().width = imageWidth;
        holder.cardViewImage.getLayoutParams().height = imageHeight;
        holder.cardViewImage.requestLayout();

        //resize width layoutLabelHot
        int widthLabelHot = (int) (imageWidth * 0.6);
        holder.txtLabelHot.setMaxWidth(widthLabelHot);
        holder.txtLabelHot.requestLayout();
    }

    /**
     * Replaces the layout params of the rank, image and info columns with horizontal weights read
     * from integer resources, using the landscape set when the device is in landscape.
     */
    private void resizeLayout(BookChartViewHolder holder) {
        LinearLayout layoutRank = holder.layoutRank;
        LinearLayout layoutImage = holder.layoutImage;
        LinearLayout layoutInfo = holder.layoutInfo;

        if (UIUtils.isLandscape(context)) {
            layoutRank.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_rank_weight_landscape)));
            layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_image_weight_landscape)));
            layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_info_weight_landscape)));
        } else {
            layoutRank.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_rank_weight)));
            layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_image_weight)));
            layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_info_weight)));
        }
    }

    /**
     * Only the reference changes here; the caller must notify the adapter for the list to redraw.
     */
    public void setDataList(List<Book> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return dataList == null ? 0 : dataList.size();
    }
}
