/*
 * Holds direct references to the views of one book_item_highlight row, looked up by id once when
 * the holder is created so each bind can set text, images and sizes without searching again. All
 * fields are public and are read and changed directly by HighlightAdapter.
 */
package com.nortazo.tamarind.ui.home.all.highlight;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

public class HighlightBookViewHolder extends RecyclerView.ViewHolder {
    /**
     * layoutImage and layoutInfo receive horizontal weights from the adapter, and layoutBook takes
     * the row click.
     */
    public LinearLayout layoutBook, layoutImage, layoutInfo, cardViewImageParent;
    /**
     * Width and height of this card are set from screen width on every bind.
     */
    public CardView cardViewImage;
    public ImageView imgCover, imgFullLabel;
    public CardView layoutLabelHot, layoutLabelStatus;
    public TextView txtTitle, txtAuthor, txtCategory, txtFavourite;
    public LinearLayout layoutFavourite;
    /**
     * Its maximum width is capped as a share of the cover width.
     */
    public TextView txtLabelHot;

    public HighlightBookViewHolder(View itemView) {
        super(itemView);
        layoutBook = itemView.findViewById(R.id.layoutBook);

        layoutImage = itemView.findViewById(R.id.layoutImage);
        layoutInfo = itemView.findViewById(R.id.layoutInfo);

        cardViewImageParent = itemView.findViewById(R.id.cardViewImageParent);
        cardViewImage = itemView.findViewById(R.id.cardViewImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        imgFullLabel = itemView.findViewById(R.id.imgFullLabel);

        layoutLabelHot = itemView.findViewById(R.id.layoutLabelHot);
        layoutLabelStatus = itemView.findViewById(R.id.layoutLabelStatus);

        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtAuthor = itemView.findViewById(R.id.txtAuthor);
        txtAuthor = itemView.findViewById(R.id.txtAuthor);
        txtCategory = itemView.findViewById(R.id.txtCategory);
        txtFavourite = itemView.findViewById(R.id.txtFavourite);
        layoutFavourite = itemView.findViewById(R.id.layoutFavourite );
        txtLabelHot = itemView.findViewById(R.id.txtLabelHot );
    }
}
