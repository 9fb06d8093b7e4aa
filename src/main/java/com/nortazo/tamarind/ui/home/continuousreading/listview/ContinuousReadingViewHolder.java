/*
 * Keeps references to the views of one continue-reading row. They are looked up once from the
 * inflated layout, so binding does not repeat findViewById. layoutBook is the view whose width the
 * adapter changes.
 */
package com.nortazo.tamarind.ui.home.continuousreading.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;
import com.mackhartley.roundedprogressbar.RoundedProgressBar;

public class ContinuousReadingViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutInfo;
    public LinearLayout layoutBook;
    public LinearLayout layoutImage;
    public ImageView imgCover;
    public TextView txtTitle;
    public RoundedProgressBar progressBar;

    /**
     * If an id is missing from the layout, its field stays null, and the adapter's binding then
     * throws and only logs.
     */
    public ContinuousReadingViewHolder(View itemView) {
        super(itemView);
        layoutInfo = itemView.findViewById(R.id.layoutInfo);
        layoutBook = itemView.findViewById(R.id.layoutBook);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        progressBar = itemView.findViewById(R.id.progressBar);
    }
}
