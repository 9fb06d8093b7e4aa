/*
 * Holds the views of one section row, looked up once by id, plus the inner book adapter that
 * ExtendBookAdapter replaces on each bind and compares against to drop fetch results from earlier
 * binds.
 */
package com.nortazo.tamarind.ui.activity.extend.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.ui.favourite.listview.FavouriteAdapter;

public class ExtendBookViewHolder
	extends RecyclerView.ViewHolder {
	public TextView txtName;
	public LinearLayout layoutTatCa;
	public ProgressBar progressData;
	public LinearLayout layoutData;
	public TextView txtNoData;
	public RecyclerView recyclerViewData;

	/**
	 * Set by the outer adapter, not here; null until the first bind.
	 */
	public FavouriteAdapter recyclerViewAdapter;

	public ExtendBookViewHolder(View view) {
		super(view);
		this.txtName = view.findViewById(R.id.txtName);
		this.layoutTatCa = view.findViewById(R.id.layoutTatCa);
		this.progressData = view.findViewById(R.id.progressData);
		this.layoutData = view.findViewById(R.id.layoutData);
		this.txtNoData = view.findViewById(R.id.txtNoData);
		this.recyclerViewData = view.findViewById(R.id.recyclerViewData);
	}
}
