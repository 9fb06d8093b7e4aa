/*
 * Holds the views of one book_item row, looked up once by id in the constructor so that
 * RecentAdapter's bind can set them directly. All fields are public and written by the adapter.
 * recyclerViewAdapterCategory and dataListCategory are replaced on every bind, by initCategory and
 * prepareCategoryList respectively.
 */
package com.nortazo.tamarind.ui.home.recent.listview;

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

public class RecentViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutBook;
    public TextView txtTitle;
    public TextView txtAuthor;
    public LinearLayout layoutImage;
    public CardView cardViewImage;
    public ImageView imgCover;
    public ImageView imgFullLabel;
    public LinearLayout layoutInfo;
    public TextView txtTime;
    public TextView txtFavourite;
    public LinearLayout layoutTime;
    public LinearLayout layoutFavourite;
    public CardView layoutLabelHot;
    public TextView txtLabelHot;
    public CardView layoutLabelStatus;
    public CardView layoutIconType;
    public RecyclerView recyclerViewCategory;

    /**
     * Chip adapter set by RecentAdapter.initCategory; null until the first bind.
     */
    public MiniFlexCategoryAdapter recyclerViewAdapterCategory;
    /**
     * Starts empty and is replaced by the trimmed category list before the chip adapter is built.
     */
    public List<Category> dataListCategory = new ArrayList<>();

    /**
     * findViewById returns null for an id missing from the inflated layout, so each field is set
     * only if book_item contains that id.
     */
    public RecentViewHolder(View view) {
        super(view);
        layoutInfo = view.findViewById(R.id.layoutInfo);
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
        recyclerViewCategory = view.findViewById(R.id.recyclerViewCategory);
        txtFavourite = view.findViewById(R.id.txtFavourite);
        txtTime = view.findViewById(R.id.txtTime);
        layoutFavourite = view.findViewById(R.id.layoutFavourite);
        layoutTime = view.findViewById(R.id.layoutTime);
        txtLabelHot = view.findViewById(R.id.txtLabelHot);
    }
}
