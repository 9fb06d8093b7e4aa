/*
 * Holds the views of one book_item row, each found by id once in the constructor so that
 * TopAdapter can bind them directly. It also carries the row's category list and nested chip
 * adapter, both of which TopAdapter replaces on every bind.
 */
package com.nortazo.tamarind.ui.home.top.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.ui.activity.bookdetail.category.flex.MiniFlexCategoryAdapter;

import java.util.ArrayList;
import java.util.List;

public class TopViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutInfo;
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
    public RecyclerView recyclerViewCategory;
    public TextView txtFavourite;
    public TextView txtTime;
    public LinearLayout layoutFavourite;
    public LinearLayout layoutTime;
    public TextView txtLabelHot;

    /**
     * Starts empty and is replaced on each bind by the list from prepareCategoryList, which holds
     * at most three entries.
     */
    public List<Category> dataListCategory = new ArrayList<>();
    /**
     * Null until the first bind; after that it is rebuilt on every bind around the new category
     * list.
     */
    public MiniFlexCategoryAdapter recyclerViewAdapterCategory;

    /**
     * Each lookup returns null if book_item has no view with that id, so the layout must define
     * every id used here.
     */
    public TopViewHolder(View itemView) {
        super(itemView);

        layoutInfo = itemView.findViewById(R.id.layoutInfo);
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
        recyclerViewCategory = itemView.findViewById(R.id.recyclerViewCategory);
        txtFavourite = itemView.findViewById(R.id.txtFavourite);
        txtTime = itemView.findViewById(R.id.txtTime);
        layoutFavourite = itemView.findViewById(R.id.layoutFavourite);
        layoutTime = itemView.findViewById(R.id.layoutTime);
        txtLabelHot = itemView.findViewById(R.id.txtLabelHot);
    }
}
