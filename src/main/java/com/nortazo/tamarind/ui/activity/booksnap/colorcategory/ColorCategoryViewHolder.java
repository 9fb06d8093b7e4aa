/*
 * Caches the three views of one category label row (the clickable FlexboxLayout, the CardView that
 * gets colored and the name TextView), finding each by id once so binding does not repeat the
 * lookup.
 */
package com.nortazo.tamarind.ui.activity.booksnap.colorcategory;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;
import com.google.android.flexbox.FlexboxLayout;

public class ColorCategoryViewHolder extends RecyclerView.ViewHolder {
    public FlexboxLayout layoutCatName;
    public CardView cardViewCatName;
    public TextView txtName;

    public ColorCategoryViewHolder(@NonNull View itemView) {
        super(itemView);
        layoutCatName = itemView.findViewById(R.id.layoutCatName);
        cardViewCatName = itemView.findViewById(R.id.cardViewCatName);
        txtName = itemView.findViewById(R.id.txtName);
    }
}
