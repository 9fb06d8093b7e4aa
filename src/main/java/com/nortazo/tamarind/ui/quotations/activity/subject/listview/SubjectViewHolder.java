/*
 * Looks up the three views of a subject_item row once, by id, so the adapter can bind without
 * repeated searches: layoutCatParent is the view animated on tap, layoutCatName receives the
 * click, and txtName holds the label.
 */
package com.nortazo.tamarind.ui.quotations.activity.subject.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

public class SubjectViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutCatParent;
    public LinearLayout layoutCatName;
    public TextView txtName;

    public SubjectViewHolder(@NonNull View itemView) {
        super(itemView);
        layoutCatParent = itemView.findViewById(R.id.layoutCatParent);
        layoutCatName = itemView.findViewById(R.id.layoutCatName);
        txtName = itemView.findViewById(R.id.txtName);
    }
}
