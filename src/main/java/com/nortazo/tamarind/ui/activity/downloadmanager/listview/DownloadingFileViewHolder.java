/*
 * Row holder for the download manager list. Its constructor looks up each child view of the item
 * layout once by id and keeps it in a public field. The adapter can then set the text, cover,
 * progress and click handlers on a recycled holder without repeating the lookups.
 */
package com.nortazo.tamarind.ui.activity.downloadmanager.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mackhartley.roundedprogressbar.RoundedProgressBar;
import com.nortazo.tamarind.R;

/**
 * Caches the views of downloading_file_item once per holder; the adapter fills and wires them.
 */
public class DownloadingFileViewHolder extends RecyclerView.ViewHolder {

    public CardView cardViewDownloadItem;
    public LinearLayout layoutImage;
    public ImageView imgCover;
    public TextView txtTitle;
    public LinearLayout layoutStatus;
    public TextView txtStatus;
    public TextView txtTime;
    public TextView txtProgress;
    public RoundedProgressBar progressBar;
    public LinearLayout layoutStop;

    public DownloadingFileViewHolder(View itemView) {
        super(itemView);

        // findViewById returns null when an id is missing from the inflated layout, so each id
        // here must exist in downloading_file_item; otherwise the field stays null and the
        // adapter's first use of it fails.
        cardViewDownloadItem = itemView.findViewById(R.id.cardViewDownloadItem);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        layoutStatus = itemView.findViewById(R.id.layoutStatus);
        txtStatus = itemView.findViewById(R.id.txtStatus);
        txtTime = itemView.findViewById(R.id.txtTime);
        txtProgress = itemView.findViewById(R.id.txtProgress);
        // RoundedProgressBar comes from a separate library, not the framework ProgressBar, so its
        // progress is set through that library's own API.
        progressBar = itemView.findViewById(R.id.progressBar);
        layoutStop = itemView.findViewById(R.id.layoutStop);
    }
}
