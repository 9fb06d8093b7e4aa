/*
 * Keeps the views of one favourites list row so an adapter can bind a book item without searching
 * the view tree each time. The constructor looks up every widget by id when the holder is created.
 * findViewById returns null for an id that is absent from the inflated layout, so a holder built
 * from a layout that lacks some of these views leaves those fields null, and binding code must
 * check them before use.
 */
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
     * Starts as the normal item type; it is public and mutable, so the code that creates the
     * holder can record a different row type on it.
     */
    public int viewType = BookItemType.ITEM_NORMAL;

    public TemplateView nativeAdsTemplateViewBookItem;

    /**
     * The view passed in becomes itemView through super, and every lookup below searches inside
     * that row.
     */
    public FavouriteViewHolder(View view) {
        super(view);

        layoutBookParent = view.findViewById(R.id.layoutBookParent);
        cardViewBook = view.findViewById(R.id.cardViewBook);
        layoutBook = view.findViewById(R.id.layoutBook);

        layoutImage = view.findViewById(R.id.layoutImage);
        cardViewImage = view.findViewById(R.id.cardViewImage);
        imgCover = view.findViewById(R.id.imgCover);
        imgFullLabel = view.findViewById(R.id.imgFullLabel);
        layoutLabelHot = view.findViewById(R.id.layoutLabelHot);
        layoutLabelStatus = view.findViewById(R.id.layoutLabelStatus);
        layoutIconType = view.findViewById(R.id.layoutIconType);

        txtTitle = view.findViewById(R.id.txtTitle);
        txtAuthor = view.findViewById(R.id.txtAuthor);
        circularProgressLayout = view.findViewById(R.id.circularProgressLayout);
        circularProgress = view.findViewById(R.id.circularProgress);

        nativeAdsTemplateViewBookItem = view.findViewById(R.id.nativeAdsTemplateViewBookItem);
    }
}
