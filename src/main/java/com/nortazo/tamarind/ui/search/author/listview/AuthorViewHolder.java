/*
 * Looks up the three views of an author_item row once, by id, so the adapter can bind without
 * repeated searches: layoutAuthorParent is animated on tap, layoutAuthorName receives the click,
 * and txtName shows the author's name.
 */
package com.nortazo.tamarind.ui.search.author.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

public class AuthorViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutAuthorParent;
    public LinearLayout layoutAuthorName;
    public TextView txtName;

    public AuthorViewHolder(@NonNull View itemView) {
        super(itemView);
        layoutAuthorParent = itemView.findViewById(R.id.layoutAuthorParent);
        layoutAuthorName = itemView.findViewById(R.id.layoutAuthorName);
        txtName = itemView.findViewById(R.id.txtName);
    }
}
