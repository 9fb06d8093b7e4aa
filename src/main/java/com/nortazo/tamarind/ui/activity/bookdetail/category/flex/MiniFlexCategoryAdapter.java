/*
 * Shows a list of Category objects as tappable name chips in a RecyclerView, inflating each row
 * from category_item_mini_flex into a MiniFlexCategoryViewHolder. A tap fades the chip, then
 * starts a new thread that opens one of two screens depending on the category's type, and posts an
 * event carrying the category id on the event bus. The adapter keeps the caller's list reference,
 * and setDataList only swaps that reference, so the caller must notify the adapter after replacing
 * it.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.category.flex;

import android.app.AlertDialog;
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

import java.util.Arrays;
import java.util.List;

public class MiniFlexCategoryAdapter extends RecyclerView.Adapter<MiniFlexCategoryViewHolder> {

    /**
     * 這是一個array列表，儲存要顯示的分類
     */
    private List<Category> dataList;

    /**
     * Intents for both target screens are built from this context and started through it inside
     * the click handler.
     */
    private Context context;
    private LayoutInflater mInflater;
    private AlertDialog progressDialog;

    /**
     * 构造方法，传入数据
     * @param context
     * @param data
     */
    public MiniFlexCategoryAdapter(Context context, List<Category> data) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
    }

    /**
     * 在RecyclerView需要一个新的ViewHolder的时候调用，此方法用来初始化我们自定义的布局。
     * @param parent
     * @param viewType
     * @return
     */
    @Override
    public MiniFlexCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 实例化展示的view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item_mini_flex, parent, false);
        // 实例化viewholder
        MiniFlexCategoryViewHolder viewHolder = new MiniFlexCategoryViewHolder(v);
        return viewHolder;
    }

    /**
     * 在当前方法中，将布局与对应的JavaBean数据关联
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(final MiniFlexCategoryViewHolder holder, int position) {
        try {
            // A position outside dataList throws here and is caught by the outer handler, so the
            // holder keeps whatever text and listener it was last bound with.
            Category category = dataList.get(position);

            if (category.getName() != null) {
                holder.txtName.setText(category.getName());
            } else {
                // A null name clears the text explicitly, so a recycled holder never keeps the
                // previous item's name.
                holder.txtName.setText("");
            }

            // The listener is replaced on every bind and captures this bind's category, so a
            // recycled chip always acts on the item it currently shows.
            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(holder.layoutCatName);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 關連書
                                if (CategoryType.normal == category.getType()) {
                                    // Normal categories open the related-books screen, with type
                                    // CATEGORY, the parent id, the category name as note, and the
                                    // id wrapped in a one-element list serialized by JsonUtils.
                                    Bundle bundle = new Bundle();
                                    bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                                    bundle.putString("relatedParentId", category.getParentId());
                                    bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(category.getId())));
                                    bundle.putString("relatedNote", category.getName());

                                    Intent intent = new Intent(context, BookRelatedActivity.class);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                }
                                // 主題（語句）
                                else if (CategoryType.subject == category.getType() || CategoryType.topic == category.getType() ) {
                                    // Subject and topic categories open the quotations detail
                                    // screen, passing the parent name as the title prefix; a
                                    // category of any other type opens nothing.
                                    Bundle bundle = new Bundle();
                                    bundle.putString("categoryId", category.getId());
                                    bundle.putString("title", category.getName());
                                    bundle.putString("prefix", category.getParentName());

                                    Intent intent = new Intent(context, QuotationsSubjectDetailActivity.class);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                }
                            } catch (Exception e) {
                                // Failures while building or starting the intent are only logged,
                                // and the tap otherwise has no visible effect.
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();

                    // Posted on the UI thread right after the worker starts, without waiting for
                    // it, so the event goes out for every tap, whichever branch ran or even if
                    // none matched.
                    EventBusUtils.post(new OnSaveFavouriteCategoryEvent(category.getId()));
                }
            });
        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }

    public void setDataList(List<Category> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // dataList must be non-null before RecyclerView asks for the count.
        return dataList.size();
    }
}
