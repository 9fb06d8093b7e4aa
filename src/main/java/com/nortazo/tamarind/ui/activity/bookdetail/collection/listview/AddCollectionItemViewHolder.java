/*
 * Holds the views of one collection row, looked up once when the row is inflated, so the adapter
 * can fill them on every bind.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.collection.listview;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

public class AddCollectionItemViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutNameParent, layoutName;
    public TextView txtName, txtNumOfBooks;
    public CheckBox cbSelect;

    public AddCollectionItemViewHolder(final View itemView) {
        // Both row layouts must define all five ids; a missing one leaves its field null, and the
        // adapter's bind then fails and is logged.
        super(itemView);
        layoutNameParent = itemView.findViewById(R.id.layoutNameParent);
        layoutName = itemView.findViewById(R.id.layoutName);
        txtName = itemView.findViewById(R.id.txtName);
        txtNumOfBooks = itemView.findViewById(R.id.txtNumOfBooks);
        cbSelect = itemView.findViewById(R.id.cbSelect);
    }
}
