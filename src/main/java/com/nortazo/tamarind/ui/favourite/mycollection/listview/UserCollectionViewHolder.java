/*
 * Holds the views of one user_collection_item card, looked up by id once when the holder is
 * created; the adapter then shows or hides the four covers and resets the icon and texts on every
 * bind.
 */
package com.nortazo.tamarind.ui.favourite.mycollection.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

public class UserCollectionViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutBookParent;
    public LinearLayout layoutBook;
    public LinearLayout layoutImage;
    public CardView cardViewImage;
    /**
     * Set on every bind to either the public or the lock drawable.
     */
    public ImageView imgPublicAccess;
    public ImageView imgCover;
    /**
     * imgCover2 to imgCover4 are shown only when the collection has at least two, three or four
     * covers.
     */
    public ImageView imgCover2;
    public ImageView imgCover3;
    public ImageView imgCover4;
    public CardView layoutTitle;
    public TextView txtTitle;
    public TextView txtNumOfItems;
    public TextView txtFavourite;

    /**
     * findViewById is cast to each field's type on assignment, so a view of another type under one
     * of these ids throws here; an id missing from the layout leaves its field null, and the
     * adapter's catch then logs the failed bind.
     */
    public UserCollectionViewHolder(View itemView) {
        super(itemView);
        layoutBookParent = itemView.findViewById(R.id.layoutBookParent);
        layoutBook = itemView.findViewById(R.id.layoutBook);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        cardViewImage = itemView.findViewById(R.id.cardViewImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        imgCover2 = itemView.findViewById(R.id.imgCover2);
        imgCover3 = itemView.findViewById(R.id.imgCover3);
        imgCover4 = itemView.findViewById(R.id.imgCover4);
        layoutTitle = itemView.findViewById(R.id.layoutTitle);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        imgPublicAccess = itemView.findViewById(R.id.imgPublicAccess);
        txtNumOfItems = itemView.findViewById(R.id.txtNumOfItems);
        txtFavourite = itemView.findViewById(R.id.txtFavourite);
    }
}
