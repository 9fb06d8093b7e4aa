/*
 * Holds the views of one book_item_favourite_selection card, looked up by id once when the holder
 * is created so the adapter can rebind them on reuse without new lookups.
 */
package com.nortazo.tamarind.ui.favourite.mycollection.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;
import com.google.android.material.checkbox.MaterialCheckBox;

public class FavouriteSelectionViewHolder extends RecyclerView.ViewHolder {

    /**
     * Faded on each tap and given its width and height in resize.
     */
    public LinearLayout layoutBookParent;
    public LinearLayout layoutBook;
    public LinearLayout layoutImage;
    public CardView cardViewImage;
    public ImageView imgCover;
    public CardView layoutLabelHot;
    public CardView layoutLabelStatus;
    public CardView layoutIconType;
    public TextView txtTitle;
    public TextView txtAuthor;
    public MaterialCheckBox checkboxSelect;

    /**
     * findViewById is cast to each field's type on assignment, so a view of another type under one
     * of these ids throws here, and an id missing from the layout leaves that field null.
     */
    public FavouriteSelectionViewHolder(View itemView) {
        super(itemView);
        layoutBookParent = itemView.findViewById(R.id.layoutBookParent);
        layoutBook = itemView.findViewById(R.id.layoutBook);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        cardViewImage = itemView.findViewById(R.id.cardViewImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        layoutLabelHot = itemView.findViewById(R.id.layoutLabelHot);
        layoutLabelStatus = itemView.findViewById(R.id.layoutLabelStatus);
        layoutIconType = itemView.findViewById(R.id.layoutIconType);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtAuthor = itemView.findViewById(R.id.txtAuthor);
        checkboxSelect = itemView.findViewById(R.id.checkboxSelect);
    }
}
