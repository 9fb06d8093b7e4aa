/*
 * Binds a list of Category objects to category_item_mini rows held by MiniCategoryViewHolder,
 * showing each category's name. A tap on the name area fades the whole row, opens the
 * related-books screen for that category on a new thread, and posts an event with the category id.
 * Unlike the flex variant, every category opens the same screen whatever its type. setDataList
 * only swaps the list reference, so the caller must notify the adapter after replacing it.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.category.normal;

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
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.JsonUtils;

import java.util.Arrays;
import java.util.List;

public class MiniCategoryAdapter extends RecyclerView.Adapter<MiniCategoryViewHolder> {

    /**
     * 這是一個array列表，儲存要顯示的分類
     */
    private List<Category> dataList;

    private Context context;
    private LayoutInflater mInflater;
    private AlertDialog progressDialog;

    /**
     * 构造方法，传入数据
     * @param context
     * @param data
     */
    public MiniCategoryAdapter(Context context, List<Category> data) {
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
    public MiniCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 实例化展示的view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item_mini, parent, false);
        // 实例化viewholder
        MiniCategoryViewHolder viewHolder = new MiniCategoryViewHolder(v);
        return viewHolder;
    }

    /**
     * 在当前方法中，将布局与对应的JavaBean数据关联
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(final MiniCategoryViewHolder holder, int position) {
        try {
            // A bad position throws here and is caught below, so the holder keeps its previous
            // text and listener.
            Category category = dataList.get(position);

            if (category.getName() != null) {
                holder.txtName.setText(category.getName());
            } else {
                // Clearing on a null name stops a recycled row from showing the previous
                // category's name.
                holder.txtName.setText("");
            }

            // The listener is replaced on every bind and captures the current category, so
            // recycled rows act on the item they now display.
            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The animation targets the outer row, not layoutCatName, which received the
                    // tap, so the whole item fades.
                    AlphaAnimationUtils.start(holder.layoutCatParent);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The related-books screen gets type CATEGORY, the parent id, the
                                // name as note, and the id wrapped in a one-element list
                                // serialized by JsonUtils.
                                Bundle bundle = new Bundle();
                                bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                                bundle.putString("relatedParentId", category.getParentId());
                                bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(category.getId())));
                                bundle.putString("relatedNote", category.getName());

                                Intent intent = new Intent(context, BookRelatedActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                // Failures while building or starting the intent are only logged.
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();

                    // Posted on the UI thread without waiting for the worker, so the favourite
                    // event is sent even if opening the screen fails.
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
