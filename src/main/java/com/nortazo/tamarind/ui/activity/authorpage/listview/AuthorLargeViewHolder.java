/*
 * Holds the views of one author grid cell, looked up once by id when the holder is built so the
 * adapter can bind and resize them without repeated lookups.
 */
package com.nortazo.tamarind.ui.activity.authorpage.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

public class AuthorLargeViewHolder extends RecyclerView.ViewHolder {

    /**
     * layoutAuthor is the whole cell whose width resizeLayout sets; layoutImage is the image
     * frame, set to 75 percent of that width.
     */
    public LinearLayout layoutAuthor;
    public LinearLayout layoutImage;
    public TextView txtName;
    public ImageView imgCover;

    public AuthorLargeViewHolder(View itemView) {
        super(itemView);

        layoutAuthor = itemView.findViewById(R.id.layoutAuthor);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        txtName = itemView.findViewById(R.id.txtName);
    }
}
