/*
 * Shows quotations as RecyclerView rows from the quotations_item layout: HTML description, author
 * name and a formatted favourite count. Each bind also sets the content's side padding from the
 * screen width and picks text sizes from the plain-text length of the description. Tapping a row
 * fades it, then a background thread stores the quotation as JSON under the LAST_BOOK_NAVIGATE
 * state key and opens QuotationsDetailActivity with its id. resizeTextView and adjustLayoutContent
 * are static and take their views and context as arguments, so they can be called without an
 * adapter instance.
 */
package com.nortazo.tamarind.ui.quotations.activity.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.Quotations;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.quotations.activity.home.QuotationsDetailActivity;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.HtmlUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.NumberUtils;
import com.nortazo.tamarind.utils.UIUtils;

import java.util.List;

public class QuotationsAdapter extends RecyclerView.Adapter<QuotationsViewHolder> {

    /**
     * Plain-text length limits for resizeTextView: text longer than 100 characters shrinks one
     * step, longer than 200 a second step.
     */
    public static final int MAX_LENGTH_CONTENT_TO_ZOOM_IN_TEXT_SIZE_STEP1 = 100;
    public static final int MAX_LENGTH_CONTENT_TO_ZOOM_IN_TEXT_SIZE_STEP2 = 200;
    private LayoutInflater mInflater;
    private List<Quotations> dataList;
    private AlertDialog progressDialog;
    /**
     * adjustLayoutContent casts this context to Activity; if it is not one, the cast throws, the
     * error is logged and the padding stays as the layout defines it.
     */
    private Context context;

    // data is passed into the constructor
    public QuotationsAdapter(Context context, List<Quotations> data) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
    }


    @NonNull
    @Override
    public QuotationsViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R
                .layout.quotations_item, viewGroup, false);
        return new QuotationsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final QuotationsViewHolder holder, int position) {
        try {
            final Quotations quotations = dataList.get(position);

            //set content
            if (quotations.getDescription() != null) {
                // The description is rendered as HTML; compact mode separates block-level elements
                // with single line breaks.
                holder.txtContent.setText(Html.fromHtml(quotations.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.txtContent.setText("");
            }

            //set author
            if (quotations.getAuthor() != null) {
                holder.txtAuthor.setText(quotations.getAuthor().getName());
            } else {
                holder.txtAuthor.setText("");
            }

            //set favorite
            if (quotations.getStatistic() != null && quotations.getStatistic().getFavoriteCount() != null) {
                // Both the statistic and its count are checked, so a missing value shows "0"
                // rather than a blank field.
                holder.txtFavourite.setText(NumberUtils.formatViewCount(quotations.getStatistic().getFavoriteCount().longValue()));
            } else {
                holder.txtFavourite.setText("0");
            }

            //show details
            View.OnClickListener showDetailsFn = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlphaAnimationUtils.start(holder.layoutQuotations);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle data = new Bundle();
                                // Only the id goes into the extras; the whole quotation is written
                                // to the state store below.
                                data.putString("quotationsId", quotations.getId());

                                //save quoteLast
                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                // Saving comes before starting the activity, so if it throws, the
                                // catch below logs the error and the detail screen is not opened.
                                stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(quotations)));

                                Intent intent = new Intent(context, QuotationsDetailActivity.class);
                                intent.putExtras(data);
                                context.startActivity(intent);
                            } catch (Exception ex) {
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }).start();
                }
            };
            holder.layoutQuotations.setOnClickListener(showDetailsFn);

            //adjust padding of content layout
            adjustLayoutContent(this.context, holder.layoutContent);

            //adjust text size depends on content length
            resizeTextView(quotations.getDescription(), holder.txtContent, holder.txtAuthor);

        } catch (Exception ex) {
            Log.e("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Picks one of three content/author size pairs by length, with strict comparisons: 150
     * characters is over 100 but not over 200, giving 13sp and 11.5sp; exactly 200 also gives
     * 13sp; 80 gives 14.5sp and 12.5sp.
     */
    public static void resizeTextView(String htmlContent, TextView txtContent, TextView txtAuthor) {
        int contentLength = calcContentLength(htmlContent);
        if (contentLength > MAX_LENGTH_CONTENT_TO_ZOOM_IN_TEXT_SIZE_STEP2) {
            //very long
            txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            txtAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.5f);
        } else if (contentLength > MAX_LENGTH_CONTENT_TO_ZOOM_IN_TEXT_SIZE_STEP1) {
            //long
            txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            txtAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        } else {
            //normal
            txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
            txtAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        }
    }

    private static int calcContentLength(String htmlContent) {
        try {
            // The visible text is measured so markup does not push a short quote into a smaller
            // size; if conversion throws, the raw string length with tags included is used.
            return HtmlUtils.htmlToTextSafe(htmlContent).length();
        } catch (Exception ex) {
            return htmlContent.length();
        }
    }

    public static void adjustLayoutContent(Context context, LinearLayout layoutContent) {
        try {
            float paddingTop = context.getResources().getDimension(R.dimen.quotations_content_padding_top);
            float paddingBottom = context.getResources().getDimension(R.dimen.quotations_content_padding_bottom);
            int width = UIUtils.getScreenWidth((Activity) context);
            // left/right padding is 18% of the screen width
            float w = width * 18 / 100;
            // The same side padding goes left and right; top and bottom come from dimension
            // resources, and every value is truncated to whole pixels.
            layoutContent.setPadding((int) w, (int) paddingTop, (int) w, (int) paddingBottom);
        } catch (Exception ex) {
            Log.e("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns true as soon as any category's parentId equals the fixed id. A null list, null
     * element or null parentId throws inside the loop and the swallowed exception yields false,
     * even if a later item would have matched.
     */
    public static boolean checkCategoryIsCadao(List<Category> categories) {
        try {
            for (Category item : categories) {
                if (item.getParentId().equals("e91eef059a29580addf8ca7c9727e778")) {
                    return true;
                }
            }
        } catch (Exception ex) {
            //do nothing
        }

        return false;
    }

    public void setDataList(List<Quotations> dataList) {
        this.dataList = dataList;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        return dataList == null ? 0 : dataList.size();
    }

}
