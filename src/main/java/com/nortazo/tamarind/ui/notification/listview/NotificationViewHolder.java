/*
 * Gives NotificationAdapter direct handles to the row container and its title, content and time
 * texts, so each bind writes straight into them.
 */
package com.nortazo.tamarind.ui.notification.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

/**
 * Looks up the row's views once per inflated item. The ids must exist in R.layout.notification_item.
 */
public class NotificationViewHolder extends RecyclerView.ViewHolder {
    /**
     * NotificationAdapter sets this container's alpha for the read state and puts the tap listener
     * on it, not on itemView.
     */
    public LinearLayout layoutNotification;
    public TextView txtTitle;
    public TextView txtContent;
    public TextView txtTime;

    public NotificationViewHolder(View itemView) {
        super(itemView);
        layoutNotification = itemView.findViewById(R.id.layoutNotification);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtContent = itemView.findViewById(R.id.txtContent);
        txtTime = itemView.findViewById(R.id.txtTime);
    }
}
