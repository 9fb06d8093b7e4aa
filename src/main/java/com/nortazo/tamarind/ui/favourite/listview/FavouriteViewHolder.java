package com.nortazo.tamarind.ui.favourite.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.BookItemType;
import com.google.android.ads.nativetemplates.TemplateView;

/**
 * Holds the views of one favourite book row. Each lookup yields null when the inflated layout
 * lacks that id.
 */
public class FavouriteViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutBookParent;
    public CardView cardViewBook;
    public LinearLayout layoutBook;

    public LinearLayout layoutImage;
    public CardView cardViewImage;
    public ImageView imgCover;
    public ImageView imgFullLabel;
    public CardView layoutLabelHot;
    public CardView layoutLabelStatus;
    public CardView layoutIconType;

    public TextView txtTitle;
    public TextView txtAuthor;
    public LinearLayout circularProgressLayout;
    public CircularProgressIndicator circularProgress;

    /**
     * Defaults to 1 until a caller assigns this row's type.
     */
    public int viewType = BookItemType.ITEM_NORMAL;

    public TemplateView nativeAdsTemplateViewBookItem;

    public FavouriteViewHolder(View view) {
        super(view);

        layoutBookParent = (LinearLayout) view.findViewById(R.id.layoutBookParent);
        cardViewBook = (CardView) view.findViewById(R.id.cardViewBook);
        layoutBook = (LinearLayout) view.findViewById(R.id.layoutBook);

        layoutImage = (LinearLayout) view.findViewById(R.id.layoutImage);
        cardViewImage = (CardView) view.findViewById(R.id.cardViewImage);
        imgCover = (ImageView) view.findViewById(R.id.imgCover);
        imgFullLabel = (ImageView) view.findViewById(R.id.imgFullLabel);
        layoutLabelHot = (CardView) view.findViewById(R.id.layoutLabelHot);
        layoutLabelStatus = (CardView) view.findViewById(R.id.layoutLabelStatus);
        layoutIconType = (CardView) view.findViewById(R.id.layoutIconType);

        txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtAuthor = (TextView) view.findViewById(R.id.txtAuthor);
        circularProgressLayout = (LinearLayout)view.findViewById(R.id.circularProgressLayout);
        circularProgress = (CircularProgressIndicator)view.findViewById(R.id.circularProgress);

        // Stays null for row layouts without the native ad template, so callers must check before
        // using it.
        nativeAdsTemplateViewBookItem = (TemplateView) view.findViewById(R.id.nativeAdsTemplateViewBookItem);
    }
}
