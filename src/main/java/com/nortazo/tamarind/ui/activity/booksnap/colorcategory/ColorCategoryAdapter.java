/*
 * Shows a list of Category records as tappable colored labels in a RecyclerView and sends a tap to
 * one of two screens depending on the category type. onCreateViewHolder inflates
 * category_item_color into a ColorCategoryViewHolder. onBindViewHolder fills in the name, colors
 * the card through LabelHotUtils and installs a click listener. A click plays an alpha animation,
 * starts the matching activity on a new thread and posts an OnSaveFavouriteCategoryEvent carrying
 * the category id. The adapter keeps the list reference passed in by the constructor or
 * setDataList, so callers must notify it after changing that list.
 */
package com.nortazo.tamarind.ui.activity.booksnap.colorcategory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.BookRelatedActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.CategoryType;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.quotations.activity.subject.QuotationsSubjectDetailActivity;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LabelHotUtils;

import java.util.Arrays;
import java.util.List;

public class ColorCategoryAdapter extends RecyclerView.Adapter<ColorCategoryViewHolder> {
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Read directly by getItemCount, so it must not be null once the adapter is attached.
     */
    private List<Category> dataList;

    public ColorCategoryAdapter(Context context, List<Category> dataList) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public ColorCategoryViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Inflates with the parent's context so the parent's theme applies, and passes
        // attachToRoot false because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item_color, parent, false);
        return new ColorCategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ColorCategoryViewHolder holder, int position) {
        // Any exception while binding is logged and swallowed, so a bad row is left partly bound
        // instead of crashing the list.
        try {
            final Category category = dataList.get(position);
            // A null name is shown as an empty string, so a recycled holder never keeps the
            // previous row's text.
            if (category.getName() != null) {
                holder.txtName.setText(category.getName());
            } else {
                holder.txtName.setText("");
            }
            // The listener is replaced on every bind and captures this position's final category,
            // so a recycled holder always opens the item it currently shows.
            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(holder.layoutCatName);
                    // Navigation runs on its own thread, while the favourite event below is posted
                    // right away on the click thread without waiting for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Normal categories open BookRelatedActivity, and subject or topic
                                // categories open QuotationsSubjectDetailActivity. Any other type
                                // starts nothing, but the event is still posted.
                                if (CategoryType.normal.equals(category.getType())) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                                    bundle.putString("relatedParentId", category.getParentId());
                                    // relatedId carries a list, so the single id is wrapped in a
                                    // one-element list before JsonUtils serializes it.
                                    List<String> inputs = Arrays.asList(category.getId());
                                    bundle.putString("relatedId", JsonUtils.objectToJson(inputs));
                                    bundle.putString("relatedNote", category.getName());
                                    Intent intent = new Intent(context, BookRelatedActivity.class);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                } else if (CategoryType.subject.equals(category.getType()) ||
                                        CategoryType.topic.equals(category.getType())) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("categoryId", category.getId());
                                    bundle.putString("title", category.getName());
                                    // The parent category's name goes into the prefix extra next
                                    // to the category's own title.
                                    bundle.putString("prefix", category.getParentName());
                                    Intent intent = new Intent(context, QuotationsSubjectDetailActivity.class);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                }
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();
                    // Posted on every tap, whatever the type and whether or not the activity start
                    // succeeded.
                    OnSaveFavouriteCategoryEvent event = new OnSaveFavouriteCategoryEvent(category.getId());
                    EventBusUtils.post(event);
                }
            });
            // Only the position and the card are passed, so the color follows the row position and
            // not the category.
            LabelHotUtils.customizeLabelColorCategory(position, holder.cardViewCatName);
        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Swaps the reference without notifying, so callers must call a notify method afterwards.
     */
    public void setDataList(List<Category> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }
}
