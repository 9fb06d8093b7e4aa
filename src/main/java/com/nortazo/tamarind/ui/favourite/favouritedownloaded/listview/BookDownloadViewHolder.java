package com.nortazo.tamarind.ui.favourite.favouritedownloaded.listview;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

/**
 * Caches the views of book_item_download once per holder so binding does not repeat lookups. The
 * adapter fills, resizes and wires these fields.
 */
public class BookDownloadViewHolder extends RecyclerView.ViewHolder {

    //Views
    public CardView cardViewImage;

    //Cover
    public ImageView imgCover;
    public ImageView imgFullLabel;
    public CardView layoutLabelHot;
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
    public ImageButton btnDelete;

    public LinearLayout layoutBook;
    public LinearLayout layoutImage;
    public LinearLayout layoutInfo;

    public BookDownloadViewHolder(View itemView) {
        super(itemView);

        layoutBook = (LinearLayout) itemView.findViewById(R.id.layoutBook);

        layoutImage = (LinearLayout) itemView.findViewById(R.id.layoutImage);
        layoutInfo = (LinearLayout) itemView.findViewById(R.id.layoutInfo);
        cardViewImage = (CardView) itemView.findViewById(R.id.cardViewImage);

        imgCover = (ImageView) itemView.findViewById(R.id.imgCover);
        imgFullLabel = (ImageView) itemView.findViewById(R.id.imgFullLabel);
        layoutLabelHot = (CardView) itemView.findViewById(R.id.layoutLabelHot);
        layoutLabelStatus = (CardView) itemView.findViewById(R.id.layoutLabelStatus);

        txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
        txtAuthor = (TextView) itemView.findViewById(R.id.txtAuthor);

        // imageStorage anchors the downloaded-books tooltip on the first row.
        imageStorage = (ImageButton) itemView.findViewById(R.id.imageStorage);
        txtSize = (TextView) itemView.findViewById(R.id.txtSize);

        // layoutDelete carries the bound position as its tag, and the adapter's delete menu reads
        // it back.
        layoutDelete = (LinearLayout) itemView.findViewById(R.id.layoutDelete);
        btnDelete = (ImageButton) itemView.findViewById(R.id.btnDelete);
        txtLabelHot = (TextView) itemView.findViewById(R.id.txtLabelHot);

    }
}
