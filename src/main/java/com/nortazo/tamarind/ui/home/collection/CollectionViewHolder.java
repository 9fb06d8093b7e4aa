/*
 * Holds the four views of one collection row so the adapter can bind them without searching the
 * view tree on every bind. The lookups are done once, when a row is created.
 */
package com.nortazo.tamarind.ui.home.collection;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

public class CollectionViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutBook;
    public RelativeLayout layoutImage;
    public ImageView imgCover;
    public TextView txtTitle;

    public CollectionViewHolder(View itemView) {
        super(itemView);

        // Each ID must exist in the inflated row layout; otherwise the field stays null and
        // binding fails.
        layoutBook = itemView.findViewById(R.id.layoutBook);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        txtTitle = itemView.findViewById(R.id.txtTitle);
    }
}
