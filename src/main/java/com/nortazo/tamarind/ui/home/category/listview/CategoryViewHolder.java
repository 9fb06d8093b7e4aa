/*
 * Looks up three views of the category_item layout once per holder: the name text, the parent
 * layout that plays the tap animation, and the name layout the adapters use as click target.
 */
package com.nortazo.tamarind.ui.home.category.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder {
	public TextView txtName;
	public LinearLayout layoutCatParent;
	public LinearLayout layoutCatName;

	public CategoryViewHolder(View itemView) {
		super(itemView);
		layoutCatParent = itemView.findViewById(R.id.layoutCatParent);
		layoutCatName = itemView.findViewById(R.id.layoutCatName);
		txtName = itemView.findViewById(R.id.txtName);
	}
}
