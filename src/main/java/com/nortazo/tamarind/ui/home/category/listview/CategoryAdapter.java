/*
 * Binds categories to grid items showing each name and, on tap, opens a screen chosen by the
 * category type. Normal categories open BookRelatedActivity with related type CATEGORY, the id
 * wrapped in a one-element JSON list and the name as note. Subject and topic categories open
 * QuotationsSubjectDetailActivity with id, name and parent name. Every tap also posts a
 * favourite-category event with the id, and other types only post that event.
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

import com.nortazo.tamarind.BookRelatedActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.CategoryType;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.quotations.activity.subject.QuotationsSubjectDetailActivity;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.JsonUtils;

import java.util.Arrays;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

	private Context context;
	/**
	 * Held by reference, so changes made by the owner show after it notifies the adapter; null
	 * counts as empty.
	 */
	private List<Category> dataList;
	private LayoutInflater mInflater;
	private AlertDialog progressDialog;

	// data is passed into the constructor
	public CategoryAdapter(Context context, List<Category> dataList) {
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
			// Replaced on every bind, so the listener always captures the category now at this
			// position.
			holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The animation plays on the parent layout while the name layout takes the
					// click.
					AlphaAnimationUtils.start(holder.layoutCatParent);
					// The intent is built and started on a separate thread; any exception there is
					// only logged.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								if (CategoryType.normal == category.getType()) {
									Bundle mBundle = new Bundle();
									mBundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
									// The id goes as a one-element list run through
									// JsonUtils.objectToJson rather than as a plain string.
									mBundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(category.getId())));
									mBundle.putString("relatedNote", category.getName());
									Intent intent = new Intent(context, BookRelatedActivity.class);
									intent.putExtras(mBundle);
									context.startActivity(intent);
								} else if (CategoryType.subject == category.getType() || CategoryType.topic == category.getType()) {
									Bundle bundle = new Bundle();
									bundle.putString("categoryId", category.getId());
									bundle.putString("title", category.getName());
									bundle.putString("prefix", category.getParentName());
									Intent intent = new Intent(context, QuotationsSubjectDetailActivity.class);
									intent.putExtras(bundle);
									context.startActivity(intent);
								}
							} catch (Exception e) {
								Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
							}
						}
					}).start();
					// Posted right after starting the thread without waiting for it, and for every
					// category type.
					EventBusUtils.post(new OnSaveFavouriteCategoryEvent(category.getId()));
				}
			});
		} catch (Exception e) {
			Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		}
	}

	// total number of rows
	@Override
	public int getItemCount() {
		// Returns 0 for a null list instead of throwing.
		return this.dataList == null ? 0 : this.dataList.size();
	}

	public void setDataList(List<Category> dataList) {
		this.dataList = dataList;
	}
}
