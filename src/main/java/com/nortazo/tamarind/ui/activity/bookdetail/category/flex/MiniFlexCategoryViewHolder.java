/*
 * Caches the chip container and name text of a category_item_mini_flex row, so
 * MiniFlexCategoryAdapter can set the text and attach the click handler on each bind without
 * looking the views up again.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.category.flex;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;
import com.google.android.flexbox.FlexboxLayout;

public class MiniFlexCategoryViewHolder extends RecyclerView.ViewHolder {
    public FlexboxLayout layoutCatName;
    public TextView txtName;

    public MiniFlexCategoryViewHolder(View itemView) {
        super(itemView);

        this.layoutCatName = itemView.findViewById(R.id.layoutCatName);
        this.txtName = itemView.findViewById(R.id.txtName);
    }
}
