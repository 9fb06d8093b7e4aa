/*
 * Caches the views of one quotations_item_highlight card, each looked up once by id when the
 * holder is created. The adapter then binds into these fields directly. The category list and chip
 * adapter are the only non-view state, and the adapter replaces both on every bind.
 */
package com.nortazo.tamarind.ui.quotations.activity.home.highlight;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.ui.activity.bookdetail.category.flex.MiniFlexCategoryAdapter;

import java.util.ArrayList;
import java.util.List;

public class HighlightQuotationsViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutQuotations;

    public LinearLayout layoutContent;

    public ImageView layoutBackground;

    public TextView txtContent;

    public TextView txtAuthor;

    public LinearLayout layoutAuthorNoteParent;

    public LinearLayout layoutAuthorNote;

    public TextView txtAuthorNoteTitle;

    public TextView txtAuthorNoteDesc;

    public ImageView layoutNext;

    public ImageView layoutPrevious;

    public RecyclerView recyclerViewCategory;

    /**
     * This starts as null and is assigned only when the adapter builds the chip row for a bound
     * item.
     */
    public MiniFlexCategoryAdapter recyclerViewAdapterCategory;

    /**
     * The adapter swaps in a new list on each bind, so this initial empty list only covers a
     * holder that has not been bound yet.
     */
    public List<Category> dataListCategory = new ArrayList<>();

    public TextView txtFavourite;

    /**
     * The lookups assume the inflated layout contains every id. A missing one leaves its field
     * null, and using that field then fails later in the adapter's bind.
     */
    public HighlightQuotationsViewHolder(View itemView) {
        super(itemView);
        layoutQuotations = itemView.findViewById(R.id.layoutQuotations);
        layoutContent = itemView.findViewById(R.id.layoutContent);
        layoutBackground = itemView.findViewById(R.id.layoutBackground);
        txtContent = itemView.findViewById(R.id.txtContent);
        txtAuthor = itemView.findViewById(R.id.txtAuthor);
        layoutAuthorNoteParent = itemView.findViewById(R.id.layoutAuthorNoteParent);
        layoutAuthorNote = itemView.findViewById(R.id.layoutAuthorNote);
        txtAuthorNoteTitle = itemView.findViewById(R.id.txtAuthorNoteTitle);
        txtAuthorNoteDesc = itemView.findViewById(R.id.txtAuthorNoteDesc);
        layoutNext = itemView.findViewById(R.id.layoutNext);
        layoutPrevious = itemView.findViewById(R.id.layoutPrevious);
        recyclerViewCategory = itemView.findViewById(R.id.recyclerViewCategory);
        txtFavourite = itemView.findViewById(R.id.txtFavourite);
    }

}
