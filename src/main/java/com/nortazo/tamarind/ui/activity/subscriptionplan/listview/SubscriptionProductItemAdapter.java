/*
 * RecyclerView adapter over a list of SubscriptionProductItem that inflates
 * subscription_product_item rows and binds each plan's name, description, price and localized
 * register label. Each bind chooses between the register and registered layouts from isRegistered.
 * It also wires the register tap to post OnPurchaseBuyEvent with that row's item. setDataList can
 * swap the list, and a null list shows as empty.
 */
package com.nortazo.tamarind.ui.activity.subscriptionplan.listview;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.event.OnPurchaseBuyEvent;
import com.nortazo.tamarind.model.subscriptionplan.SubscriptionProductItem;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.LangUtils;

import java.util.List;

/**
 * Lists the subscription plans with name, description and price. The plan already held shows the
 * registered mark instead of the register button, which posts OnPurchaseBuyEvent.
 */
public class SubscriptionProductItemAdapter extends RecyclerView.Adapter<SubscriptionProductItemViewHolder> {

    private Activity activity;
    private List<SubscriptionProductItem> dataList;

    public SubscriptionProductItemAdapter(Activity activity, List<SubscriptionProductItem> dataList) {
        this.activity = activity;
        this.dataList = dataList;
    }

    @Override
    public SubscriptionProductItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row the parent's layout params but
        // leaves attaching the view to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_product_item, parent, false);
        return new SubscriptionProductItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SubscriptionProductItemViewHolder holder, int position) {
        try {
            // Declared final so the click listener below captures the item of this bind, not
            // whatever the position points to later.
            final SubscriptionProductItem item = dataList.get(position);
            holder.txtProductTitle.setText(item.getName());
            holder.txtProductDesc.setText(item.getDescription());
            holder.txtProductPrice.setText(item.getFormattedPrice());
            // A new LangUtils is built on each bind to look the label up by its resource name.
            holder.txtProductRegister.setText(new LangUtils(activity).getStringResourceByName("title_subscription_plan_register"));

            // Both branches set both layouts, because a recycled holder keeps the visibility left
            // by the row it showed before.
            if (item.isRegistered()) {
                holder.layoutProductRegister.setVisibility(View.GONE);
                holder.layoutProductRegistered.setVisibility(View.VISIBLE);
            } else {
                holder.layoutProductRegister.setVisibility(View.VISIBLE);
                holder.layoutProductRegistered.setVisibility(View.GONE);
            }

            // The listener is replaced on each bind; a registered row gets one too, but its layout
            // is GONE, so it cannot be tapped.
            holder.layoutProductRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    EventBusUtils.post(new OnPurchaseBuyEvent(item));
                }
            });
        } catch (Exception ex) {
            // Any failure while binding is only logged, so the row can be left partly filled
            // instead of the list crashing.
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The list is replaced without any notify call, so the caller has to refresh the adapter.
     */
    public void setDataList(List<SubscriptionProductItem> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 rows instead of a NullPointerException.
        return dataList == null ? 0 : dataList.size();
    }
}
