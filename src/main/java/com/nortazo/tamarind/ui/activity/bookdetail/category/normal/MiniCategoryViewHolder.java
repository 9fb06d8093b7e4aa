/*
 * Caches the outer row, the tappable name container and the name text of a category_item_mini row;
 * MiniCategoryAdapter listens on layoutCatName but animates layoutCatParent.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.category.normal;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

public class MiniCategoryViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutCatParent;
    public LinearLayout layoutCatName;
    public TextView txtName;

    public MiniCategoryViewHolder(View itemView) {
        super(itemView);
        this.layoutCatParent = itemView.findViewById(R.id.layoutCatParent);
        this.layoutCatName = itemView.findViewById(R.id.layoutCatName);
        this.txtName = itemView.findViewById(R.id.txtName);
    }
}
