/*
 * Binds parent categories to the same item layout and holder as CategoryAdapter, showing each
 * name. A tap plays the alpha animation, serializes the whole category to JSON with Gson and opens
 * CategoryDetailActivity with it under "parentCategory". CategoryFragment passes in its shared
 * list and calls setDataList and notifyDataSetChanged itself.
 */
package com.nortazo.tamarind.ui.home.category.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.CategoryDetailActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.google.gson.Gson;

import dmax.dialog.SpotsDialog;

import java.util.List;

public class CategoryParentAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

	private Context context;
	/**
	 * Held by reference; getItemCount reads its size directly, so it must not be null.
	 */
	private List<Category> dataList;
	private LayoutInflater mInflater;
	private AlertDialog progressDialog;

	// data is passed into the constructor
	public CategoryParentAdapter(Context context, List<Category> dataList) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
		return new CategoryViewHolder(view);
	}

	@Override
	public void onBindViewHolder(CategoryViewHolder holder, int position) {
		try {
			final Category category = this.dataList.get(position);
			// A null name clears the text so a recycled holder does not keep the previous item's
			// name.
			if (category.getName() != null) {
				holder.txtName.setText(category.getName());
			} else {
				holder.txtName.setText("");
			}
			holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlphaAnimationUtils.start(holder.layoutCatParent);
					progressDialog = new SpotsDialog(context, R.style.Custom);
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Bundle mBundle = new Bundle();
								// The whole category is sent as Gson JSON, so the receiving
								// activity has to parse the same shape.
								mBundle.putString("parentCategory", new Gson().toJson(category));
								Intent intent = new Intent(context, CategoryDetailActivity.class);
								intent.putExtras(mBundle);
								context.startActivity(intent);
							} catch (Exception e) {
								Log.e("TAMARIND", e.getLocalizedMessage(), e);
							}
						}
					}).start();
				}
			});
		} catch (Exception e) {
			Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		}
	}

	// total number of rows
	@Override
	public int getItemCount() {
		return this.dataList.size();
	}

	/**
	 * Only swaps the reference; the caller has to notify the adapter afterwards, as
	 * CategoryFragment does.
	 */
	public void setDataList(List<Category> dataList) {
		this.dataList = dataList;
	}
}
