/*
 * Keeps the views of one cell in the full continue-reading list, each found once by id. It matches
 * ContinuousReadingViewHolder plus layoutDelete, the control whose click listener and position tag
 * the full adapter sets on each bind.
 */
package com.nortazo.tamarind.ui.home.continuousreading.listview.full;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;
import com.mackhartley.roundedprogressbar.RoundedProgressBar;

public class ContinuousReadingFullViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutInfo;
    public LinearLayout layoutBook;
    public LinearLayout layoutImage;
    public ImageView imgCover;
    public TextView txtTitle;
    public RoundedProgressBar progressBar;
    public LinearLayout layoutDelete;

    /**
     * If an id is missing from the inflated layout, its field stays null, and the adapter's bind
     * then throws and only logs the error.
     */
    public ContinuousReadingFullViewHolder(View itemView) {
        super(itemView);
        layoutInfo = itemView.findViewById(R.id.layoutInfo);
        layoutBook = itemView.findViewById(R.id.layoutBook);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        progressBar = itemView.findViewById(R.id.progressBar);
        layoutDelete = itemView.findViewById(R.id.layoutDelete);
    }
}
