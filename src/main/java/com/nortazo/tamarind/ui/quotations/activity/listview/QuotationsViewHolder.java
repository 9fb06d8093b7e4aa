/*
 * Holds the five views of one quotations_item row, found by id once per created row so binds reuse
 * them: content, author and favourite-count texts, the inner content layout that gets padding, and
 * the outer layout that takes clicks and the fade animation.
 */
package com.nortazo.tamarind.ui.quotations.activity.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

public class QuotationsViewHolder extends RecyclerView.ViewHolder {
    public TextView txtContent;
    public TextView txtAuthor;
    public TextView txtFavourite;
    public LinearLayout layoutContent;
    public LinearLayout layoutQuotations;

    public QuotationsViewHolder(View itemView) {
        super(itemView);
        layoutQuotations = itemView.findViewById(R.id.layoutQuotations);
        layoutContent = itemView.findViewById(R.id.layoutContent);
        txtContent = itemView.findViewById(R.id.txtContent);
        txtAuthor = itemView.findViewById(R.id.txtAuthor);
        txtFavourite = itemView.findViewById(R.id.txtFavourite);
    }
}
