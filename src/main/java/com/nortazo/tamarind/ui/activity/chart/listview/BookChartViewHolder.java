/*
 * Looks up each child view of a chart row once by id and keeps it in a public field. The adapter
 * can then set text, images, visibility, sizes and the click handler on recycled rows without
 * searching the view tree again.
 */
package com.nortazo.tamarind.ui.activity.chart.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

public class BookChartViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutRank;
    public LinearLayout layoutImage;
    public LinearLayout layoutInfo;
    public TextView txtRank;
    public CardView cardViewImage;
    public ImageView imgCover;
    public ImageView imgFullLabel;
    public TextView txtTitle;
    public TextView txtAuthor;
    public TextView txtFavourite;
    public LinearLayout layoutBookParent;
    public LinearLayout layoutBook;
    /**
     * These three cards are filled by the label utilities, and txtLabelHot's maximum width is set
     * from the cover width.
     */
    public CardView layoutLabelHot, layoutLabelStatus, layoutIconType;
    public TextView txtLabelHot;


    /**
     * findViewById returns null for any id missing from the inflated layout; the adapter's bind
     * would then throw, and its catch logs the error.
     */
    public BookChartViewHolder(View itemView) {
        super(itemView);
        layoutBookParent = itemView.findViewById(R.id.layoutBookParent);
        layoutBook = itemView.findViewById(R.id.layoutBook);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        cardViewImage = itemView.findViewById(R.id.cardViewImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        imgFullLabel = itemView.findViewById(R.id.imgFullLabel);
        layoutLabelHot = itemView.findViewById(R.id.layoutLabelHot);
        layoutLabelStatus = itemView.findViewById(R.id.layoutLabelStatus);
        layoutIconType = itemView.findViewById(R.id.layoutIconType);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtAuthor = itemView.findViewById(R.id.txtAuthor);
        txtFavourite = itemView.findViewById(R.id.txtFavourite);
        layoutRank = itemView.findViewById(R.id.layoutRank);
        txtRank = itemView.findViewById(R.id.txtRank);
        layoutInfo = itemView.findViewById(R.id.layoutInfo);
        txtLabelHot = itemView.findViewById(R.id.txtLabelHot);
    }
}
