/*
 * Looks up the row's parent layout, clickable name layout and name text once per row view, so each
 * bind in the adapter sets text and listeners without searching the view tree again.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.purchase.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

public class PurchaseItemViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutCatName;
    public LinearLayout layoutCatParent;
    public TextView txtName;

    public PurchaseItemViewHolder(View itemView) {
        super(itemView);
        layoutCatParent = itemView.findViewById(R.id.layoutCatParent);
        layoutCatName = itemView.findViewById(R.id.layoutCatName);
        txtName = itemView.findViewById(R.id.txtName);
    }
}
