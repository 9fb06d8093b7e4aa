/*
 * Binds a list of UserKeyword items into flex-layout chips. Each chip shows the keyword name, and
 * tapping it animates the chip and posts an OnOpenSearchKeywordEvent with that name on the event
 * bus. The adapter keeps the list reference it is given, so the owner's changes to that list
 * appear after the owner calls a notify method. setDataList swaps the reference without notifying,
 * so the caller must refresh afterwards.
 */
package com.nortazo.tamarind.ui.search.book.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.UserKeyword;
import com.nortazo.tamarind.model.event.OnOpenSearchKeywordEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;

import java.util.List;

public class TopKeywordAdapter extends RecyclerView.Adapter<TopKeywordViewHolder> {

    private LayoutInflater mInflater;
    private Context context;
    private List<UserKeyword> dataList;

    public TopKeywordAdapter(Context context, List<UserKeyword> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public TopKeywordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches item views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.top_keyword_item_flex, parent, false);
        TopKeywordViewHolder holder = new TopKeywordViewHolder(view);
        return holder;
    }

    private AlertDialog progressDialog;

    @Override
    public void onBindViewHolder(final TopKeywordViewHolder holder, int position) {
        try {
            final UserKeyword data = dataList.get(position);

            // A null entry is shown with an empty label. Tapping it reaches data.getName() on
            // null, and the listener's catch logs that instead of posting an event.
            if (data != null) {
                holder.txtName.setText(data.getName());
            } else {
                holder.txtName.setText("");
            }

            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AlphaAnimationUtils.start(holder.layoutCatName);
                        EventBusUtils.post(new OnOpenSearchKeywordEvent(data.getName()));
                    } catch (Exception e2) {
                        Log.e("TAMARIND", "Unexpected error: " + e2.getMessage(), e2);
                    }
                }
            });

        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public void setDataList(List<UserKeyword> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return dataList == null ? 0 : dataList.size();
    }

}
