/*
 * Caches the chip container and its label from one inflated top-keyword item view, so the
 * adapter's bind step can set text and a click listener without looking the views up again.
 */
package com.nortazo.tamarind.ui.search.book.listview;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;
import com.google.android.flexbox.FlexboxLayout;

public class TopKeywordViewHolder extends RecyclerView.ViewHolder {

    public FlexboxLayout layoutCatName;
    public TextView txtName;

    public TopKeywordViewHolder(View itemView) {
        super(itemView);
        layoutCatName = itemView.findViewById(R.id.layoutCatName);
        txtName = itemView.findViewById(R.id.txtName);
    }

}
