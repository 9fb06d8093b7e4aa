/*
 * Row holder for the subscription plan list: its constructor resolves the title, description,
 * price and register views once, and SubscriptionProductItemAdapter reads these public fields on
 * every bind.
 */
package com.nortazo.tamarind.ui.activity.subscriptionplan.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

/**
 * Looks up the row's views once per inflated item. The ids must exist in
 * R.layout.subscription_product_item.
 */
public class SubscriptionProductItemViewHolder extends RecyclerView.ViewHolder {
    public TextView txtProductTitle;
    public TextView txtProductDesc;
    public TextView txtProductPrice;
    public TextView txtProductRegister;
    /**
     * Two layouts share one slot: on each bind the adapter makes exactly one of them visible, the
     * register button or the registered mark, depending on the plan.
     */
    public LinearLayout layoutProductRegister;
    public LinearLayout layoutProductRegistered;

    public SubscriptionProductItemViewHolder(View itemView) {
        super(itemView);
        txtProductTitle = itemView.findViewById(R.id.txtProductTitle);
        txtProductDesc = itemView.findViewById(R.id.txtProductDesc);
        txtProductPrice = itemView.findViewById(R.id.txtProductPrice);
        txtProductRegister = itemView.findViewById(R.id.txtProductRegister);
        layoutProductRegister = itemView.findViewById(R.id.layoutProductRegister);
        layoutProductRegistered = itemView.findViewById(R.id.layoutProductRegistered);
    }
}
