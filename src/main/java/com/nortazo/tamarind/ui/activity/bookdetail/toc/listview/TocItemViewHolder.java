/*
 * Holds the views of one table-of-contents row for both the regular and the audio variant, looked
 * up once when the holder is created. The adapter shows one variant and hides the other on each
 * bind, so both sets must be present in the inflated row.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.toc.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

/**
 * layoutNameParent is shared by both variants: the adapter animates it when either name layout is
 * tapped, while every other field belongs to one variant only.
 */
public class TocItemViewHolder extends RecyclerView.ViewHolder {

    // Layout Regular
    public LinearLayout layoutNameParent;
    public LinearLayout layoutName;
    public TextView txtName;
    public LinearLayout layoutDownload;
    public ImageView btnDownload;

    // Layout Audio
    public LinearLayout layoutNameAudio;
    /**
     * Shows the chapter's weight plus one, as a one-based index.
     */
    public TextView txtWeight;
    public TextView txtNameAudio;
    public LinearLayout layoutDownloadAudio;
    public ImageView btnDownloadAudio;
    /**
     * Left blank by the adapter when the chapter has no duration or a zero duration.
     */
    public TextView txtDurationAudio;

    public TocItemViewHolder(@NonNull View itemView) {
        super(itemView);
        // Layout Regular
        this.layoutNameParent = itemView.findViewById(R.id.layoutNameParent);
        this.layoutName = itemView.findViewById(R.id.layoutName);
        this.txtName = itemView.findViewById(R.id.txtName);
        this.layoutDownload = itemView.findViewById(R.id.layoutDownload);
        this.btnDownload = itemView.findViewById(R.id.btnDownload);

        // Layout Audio
        this.layoutNameAudio = itemView.findViewById(R.id.layoutNameAudio);
        this.txtWeight = itemView.findViewById(R.id.txtWeight);
        this.txtNameAudio = itemView.findViewById(R.id.txtNameAudio);
        this.layoutDownloadAudio = itemView.findViewById(R.id.layoutDownloadAudio);
        this.btnDownloadAudio= itemView.findViewById(R.id.btnDownloadAudio);
        this.txtDurationAudio = itemView.findViewById(R.id.txtDurationAudio);
    }
}
