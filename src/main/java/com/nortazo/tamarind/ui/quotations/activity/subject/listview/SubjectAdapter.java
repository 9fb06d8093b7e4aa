/*
 * RecyclerView adapter that shows each Category as a row with its name followed by a small
 * superscript book count, and opens a detail screen when the row is tapped. onCreateViewHolder
 * inflates subject_item into a SubjectViewHolder, onBindViewHolder fills the label and attaches a
 * click listener to the name layout, and getItemCount reports zero while the list is null.
 * setDataList only swaps the list reference and never notifies the RecyclerView, so callers must
 * trigger the refresh themselves.
 */
package com.nortazo.tamarind.ui.quotations.activity.subject.listview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.quotations.activity.subject.QuotationsSubjectDetailActivity;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;

import java.util.List;

public class SubjectAdapter extends RecyclerView.Adapter<SubjectViewHolder> {
    private Context context;
    private List<Category> dataList;
    private AlertDialog progressDialog;
    private LayoutInflater mInflater;

    public SubjectAdapter(Context context, List<Category> dataList) {
        super();
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public SubjectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.subject_item, parent, false);
        return new SubjectViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(@NonNull final SubjectViewHolder holder, @SuppressLint("RecyclerView") int position) {
        try {
            // A null list or an out-of-range position throws here; the outer catch logs it and
            // leaves whatever the recycled holder showed before.
            final Category category = dataList.get(position);
            if (category.getName() != null) {
                // The name is parsed as HTML, so any markup in it is interpreted; for example,
                // name "Ethics" with count 12 renders "Ethics" followed by " (12)" in small raised
                // text.
                holder.txtName.setText(Html.fromHtml(category.getName() + "<sup><small> (" + category.getBookCount() + ")</small></sup>", Html.FROM_HTML_MODE_COMPACT));
            } else {
                // Clearing the text stops a recycled holder from keeping a previous category's
                // label.
                holder.txtName.setText("");
            }
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutCatParent);
                    // The launch runs on a new thread, so no order is guaranteed between the
                    // activity starting and the event posted below.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The receiving screen must read these same string keys; a null
                                // name or parent name is stored as a null extra.
                                Bundle bundle = new Bundle();
                                bundle.putString("categoryId", category.getId());
                                bundle.putString("title", category.getName());
                                bundle.putString("prefix", category.getParentName());
                                Intent intent = new Intent(context, QuotationsSubjectDetailActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                    thread.start();
                    // Posted on the click thread for every tap, so repeated taps post the same
                    // category id again.
                    EventBusUtils.post(new OnSaveFavouriteCategoryEvent(category.getId()));
                }
            };

            holder.layoutCatName.setOnClickListener(onClickListener);

        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public void setDataList(List<Category> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return dataList == null ? 0 : dataList.size();
    }

}
