/*
 * Holds the three views of one alphabet_item row, looked up by id once when the row is created so
 * each bind reuses them; layoutName takes the click and layoutNameParent gets the fade animation.
 */
package com.nortazo.tamarind.ui.quotations.activity.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

public class AlphabetViewHolder extends RecyclerView.ViewHolder {
    public TextView txtName;
    public LinearLayout layoutName;
    public LinearLayout layoutNameParent;

    public AlphabetViewHolder(View itemView) {
        super(itemView);
        layoutNameParent = itemView.findViewById(R.id.layoutNameParent);
        layoutName = itemView.findViewById(R.id.layoutName);
        txtName = itemView.findViewById(R.id.txtName);
    }
}
