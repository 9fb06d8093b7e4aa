/*
 * Holds the views of one public collection row. They are looked up once when the row is created,
 * so each bind in the adapter reuses them instead of searching the view tree again.
 */
package com.nortazo.tamarind.ui.activity.publiccollection.listview;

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
     * Cover slots filled in order by the adapter; unused slots are set to GONE.
     */
    public ImageView imgCover;
    public ImageView imgCover2;
    public ImageView imgCover3;
    public ImageView imgCover4;
    /**
     * Title card whose background color the adapter sets on every bind.
     */
    public CardView layoutTitle;
    public TextView txtTitle;
    public ImageView imgUserAvatar;
    public TextView txtUserName;
    public TextView txtTime;
    public TextView txtFavourite;

    /**
     * Every id must exist in the inflated row layout; otherwise a field stays null, and the
     * adapter's use of it throws inside its catch-all.
     */
    public UserCollectionViewHolder(View itemView){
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
        imgUserAvatar = itemView.findViewById(R.id.imgUserAvatar);
        txtUserName = itemView.findViewById(R.id.txtUserName);
        txtTime = itemView.findViewById(R.id.txtTime);
        txtFavourite = itemView.findViewById(R.id.txtFavourite);
    }
}
