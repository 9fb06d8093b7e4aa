/*
 * Holds the views of one book snap item, each found by id once in the constructor so an adapter
 * can bind them without searching the view tree again. Besides the cover, title, author, content,
 * three image layouts and the favourite, comment and share actions, it carries a nested
 * RecyclerView for category labels. That RecyclerView comes with its own dataListCategory list and
 * a recyclerViewAdapterCategory field for a ColorCategoryAdapter. This class fills the list with
 * nothing and leaves the adapter field null. Whatever binds the holder therefore has to create the
 * adapter and attach it to recyclerViewCategory.
 */
package com.nortazo.tamarind.ui.activity.booksnap.listview;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.ui.activity.booksnap.colorcategory.ColorCategoryAdapter;

import java.util.ArrayList;
import java.util.List;

public class BookSnapViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutClose;
    public LinearLayout layoutBackground;
    public LinearLayout layoutImageParentPadding;
    public ImageView imgCover;
    public TextView txtTitle;
    public TextView txtAuthor;
    public TextView txtContent;
    public LinearLayout layoutLeftImage;
    public LinearLayout layoutCenterImage;
    public LinearLayout layoutRightImage;
    public RecyclerView recyclerViewCategory;
    /**
     * Created once per holder, so a row reused for another book still holds the earlier book's
     * categories until something replaces them.
     */
    public List<Category> dataListCategory = new ArrayList<>();
    public ColorCategoryAdapter recyclerViewAdapterCategory;
    public LinearLayout layoutDocSach;
    public LinearLayout layoutBtnFavourite;
    public ImageButton btnFavourite;
    public TextView txtFavourite;
    public LinearLayout layoutBtnComment;
    public TextView txtComment;
    public LinearLayout layoutBtnShare;
    public LinearLayout layoutAction;
    public LinearLayout layoutNavPadding;

    public BookSnapViewHolder(@NonNull View itemView) {
        super(itemView);
        layoutClose = itemView.findViewById(R.id.layoutClose);
        layoutBackground = itemView.findViewById(R.id.layoutBackground);
        layoutImageParentPadding = itemView.findViewById(R.id.layoutImageParentPadding);
        imgCover = itemView.findViewById(R.id.imgCover);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtAuthor = itemView.findViewById(R.id.txtAuthor);
        txtContent = itemView.findViewById(R.id.txtContent);
        layoutLeftImage = itemView.findViewById(R.id.layoutLeftImage);
        layoutCenterImage = itemView.findViewById(R.id.layoutCenterImage);
        layoutRightImage = itemView.findViewById(R.id.layoutRightImage);

        // Only the view is looked up here; no layout manager or adapter is set on it in this
        // class.
        recyclerViewCategory = itemView.findViewById(R.id.recyclerViewCategory);

        layoutDocSach = itemView.findViewById(R.id.layoutDocSach);
        layoutBtnFavourite = itemView.findViewById(R.id.layoutBtnFavourite);
        btnFavourite = itemView.findViewById(R.id.btnFavourite);
        txtFavourite = itemView.findViewById(R.id.txtFavourite);
        layoutBtnComment = itemView.findViewById(R.id.layoutBtnComment);
        txtComment = itemView.findViewById(R.id.txtComment);
        layoutBtnShare = itemView.findViewById(R.id.layoutBtnShare);
        layoutAction = itemView.findViewById(R.id.layoutAction);
        layoutNavPadding = itemView.findViewById(R.id.layoutNavPadding);
    }
}
