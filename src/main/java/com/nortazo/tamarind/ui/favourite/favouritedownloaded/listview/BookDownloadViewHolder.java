/*
 * Holds the views of one downloaded-book row, found by id once when the holder is created, so each
 * bind fills them without searching the layout again. Any id missing from the row layout leaves
 * its field null.
 */
package com.nortazo.tamarind.ui.favourite.favouritedownloaded.listview;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

public class BookDownloadViewHolder extends RecyclerView.ViewHolder {

    //Views
    public CardView cardViewImage;

    //Cover
    public ImageView imgCover;
    public ImageView imgFullLabel;
    public CardView layoutLabelHot;
    /**
     * resize caps its width at the cover width minus 60.
     */
    public TextView txtLabelHot;
    public CardView layoutLabelStatus;

    //Data
    public TextView txtTitle;
    public TextView txtAuthor;
    public TextView txtSize;

    //Dung luong
    public ImageButton imageStorage;

    //Button
    public LinearLayout layoutDelete;
    /**
     * Looked up here, but the adapter attaches the delete click listener to layoutDelete, not to
     * this button.
     */
    public ImageButton btnDelete;

    /**
     * Briefly animated when the row is tapped.
     */
    public LinearLayout layoutBook;
    /**
     * Both layoutImage and layoutInfo open the detail screen and get their weights from
     * resizeLayout.
     */
    public LinearLayout layoutImage;
    public LinearLayout layoutInfo;

    public BookDownloadViewHolder(View itemView) {
        super(itemView);

        layoutBook = itemView.findViewById(R.id.layoutBook);

        layoutImage = itemView.findViewById(R.id.layoutImage);
        layoutInfo = itemView.findViewById(R.id.layoutInfo);
        cardViewImage = itemView.findViewById(R.id.cardViewImage);

        imgCover = itemView.findViewById(R.id.imgCover);
        imgFullLabel = itemView.findViewById(R.id.imgFullLabel);
        layoutLabelHot = itemView.findViewById(R.id.layoutLabelHot);
        layoutLabelStatus = itemView.findViewById(R.id.layoutLabelStatus);

        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtAuthor = itemView.findViewById(R.id.txtAuthor);

        // Serves as the anchor for the tooltip shown on the first row.
        imageStorage = itemView.findViewById(R.id.imageStorage);
        txtSize = itemView.findViewById(R.id.txtSize);

        layoutDelete = itemView.findViewById(R.id.layoutDelete);
        btnDelete = itemView.findViewById(R.id.btnDelete);
        txtLabelHot = itemView.findViewById(R.id.txtLabelHot);

    }
}
