/*
 * Shows a list of categories, each row labelled with its parent and own name, and opens a screen
 * when a row is tapped. A tap plays an alpha animation, then picks the destination on a new
 * thread. Categories with a parent id open a book list or a quotation subject screen, chosen by
 * type. Top-level categories open a detail screen that receives the whole category as JSON. Every
 * tap also posts a favourite-category event carrying the category id.
 */
package com.nortazo.tamarind.ui.search.category.listview;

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
import com.nortazo.tamarind.CategoryDetailActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.CategoryType;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.home.category.listview.CategoryViewHolder;
import com.nortazo.tamarind.ui.quotations.activity.subject.QuotationsSubjectDetailActivity;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

public class CategoryDynamicAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

	private LayoutInflater mInflater;
	private Context context;
	/**
	 * Held by reference and may be null, which getItemCount treats as an empty list; setDataList
	 * swaps it without sending any change notification.
	 */
	private List<Category> dataList;
	private AlertDialog progressDialog;

	public CategoryDynamicAdapter(Context context, List<Category> dataList) {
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
	public void onBindViewHolder(final CategoryViewHolder holder, int position) {
		try {
			final Category category = this.dataList.get(position);
			// Parent "Science" and name "Physics" give "Science / Physics", a null parent gives
			// "Physics", and a null name gives empty text even when a parent is set.
			if (category.getName() != null)
				holder.txtName.setText(
						(category.getParentName() != null ? category.getParentName() + " / " : "") + category.getName());
			else
				holder.txtName.setText("");
			holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlphaAnimationUtils.start(holder.layoutCatParent);
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// A null parent id marks a top-level category; child categories
								// whose type is not normal, subject or topic open nothing.
								if (category.getParentId() != null) {
									if (CategoryType.normal == category.getType()) {
										Bundle bundle = new Bundle();
										bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
										bundle.putString("relatedId",
												JsonUtils.objectToJson(Arrays.asList(new String[]{category.getId()})));
										bundle.putString("relatedNote", category.getName());
										Intent intent = new Intent(context, BookRelatedActivity.class);
										intent.putExtras(bundle);
										context.startActivity(intent);
									} else if (CategoryType.subject == category.getType()
											|| CategoryType.topic == category.getType()) {
										Bundle bundle = new Bundle();
										bundle.putString("categoryId", category.getId());
										bundle.putString("title", category.getName());
										bundle.putString("prefix", category.getParentName());
										Intent intent = new Intent(context, QuotationsSubjectDetailActivity.class);
										intent.putExtras(bundle);
										context.startActivity(intent);
									}
								} else {
									Bundle bundle = new Bundle();
									// The whole category is serialized, so the detail screen gets
									// every field rather than just the id.
									bundle.putString("parentCategory", new Gson().toJson(category));
									Intent intent = new Intent(context, CategoryDetailActivity.class);
									intent.putExtras(bundle);
									context.startActivity(intent);
								}
							} catch (Exception e) {
								Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
							}
						}
					}).start();
					// Posted on the calling thread right after the navigation thread starts,
					// whichever screen is chosen.
					EventBusUtils.post(new OnSaveFavouriteCategoryEvent(category.getId()));
				}
			});

		} catch (Exception e) {
			// If binding fails before the listener is set, a recycled row may keep the text or
			// click listener from its previous binding.
			Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		}
	}

	public void setDataList(List<Category> dataList) {
		this.dataList = dataList;
	}

	@Override
	public int getItemCount() {
		return this.dataList == null ? 0 : this.dataList.size();
	}
}
