/*
 * Binds each Notification of a list into a row held by NotificationViewHolder. Each row shows the
 * title and content as given, the creation time as relative text, and is faded to half opacity
 * when StateRepository holds that notification's read key. A tap fades the row the same way and
 * posts an OnOpenNotificationEvent with the item. When the item has extras, the tap also copies
 * them into a Bundle and passes it, with the activity, to MyFirebaseMessagingHandler. The list can
 * be swapped later through setDataList.
 */
package com.nortazo.tamarind.ui.notification.listview;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Notification;
import com.nortazo.tamarind.model.event.OnOpenNotificationEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.MyFirebaseMessagingHandler;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;

import java.util.List;
import java.util.Map;

/**
 * Lists notifications with title, content and relative time. Rows already opened (the
 * LAST_NOTIFICATION_READ_FLAG_ key MyApplication saves) are dimmed. A tap marks the row read and
 * routes its extras like a tapped push message.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationViewHolder> {

    /**
     * Used at bind time for its application context and at tap time as the context given to the
     * message handler.
     */
    private Activity activity;
    /**
     * May be null; getItemCount then reports zero rows, so nothing is ever bound.
     */
    private List<Notification> dataList;

    public NotificationAdapter(Activity activity, List<Notification> dataList) {
        this.activity = activity;
        this.dataList = dataList;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout params resolve against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NotificationViewHolder holder, int position) {
        try {
            // RecyclerView only asks for positions below getItemCount, which is the size of this
            // same list.
            final Notification item = dataList.get(position);
            // Empty text is set explicitly so a recycled row never keeps the previous item's text.
            holder.txtTitle.setText(item.getTitle() != null ? item.getTitle() : "");
            holder.txtContent.setText(item.getContent() != null ? item.getContent() : "");
            if (item.getCreatedTime() != null) {
                // DateUtils renders the millisecond time against now, so the same item reads
                // differently each time it is rebound.
                holder.txtTime.setText(DateUtils.getRelativeTimeSpanString(item.getCreatedTime()));
            } else {
                holder.txtTime.setText("");
            }

            // The read state is looked up again on every bind rather than kept in the holder, so a
            // row that scrolls back shows whatever the repository holds at that moment.
            StateRepository stateRepository = new StateRepository(activity.getApplicationContext());
            // Only the presence of the key matters, not its stored value; the key is the fixed
            // prefix followed by the notification id.
            boolean isRead = stateRepository.isExists("LAST_NOTIFICATION_READ_FLAG_" + item.getId());
            // Full opacity is set explicitly too, so a recycled row that was dimmed for a read
            // item does not stay dimmed for an unread one.
            holder.layoutNotification.setAlpha(isRead ? 0.5f : 1f);

            // Each bind replaces the listener, so a recycled row always acts on its current item,
            // captured as final above.
            holder.layoutNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    EventBusUtils.post(new OnOpenNotificationEvent(item));
                    // Dims at once to match the look onBindViewHolder gives rows whose read key is
                    // saved.
                    view.setAlpha(0.5f);

                    // Without extras there is nothing to route; only the event and the dimming
                    // happen.
                    if (item.getExtras() != null) {
                        Bundle bundle = new Bundle();
                        // Every extra becomes a String entry of the Bundle, and keys cannot repeat
                        // because they come from a Map.
                        for (Map.Entry<String, String> entry : item.getExtras().entrySet()) {
                            bundle.putString(entry.getKey(), entry.getValue());
                        }
                        // The same entry point a received push message goes through, so a tapped
                        // row is routed as that message would be.
                        MyFirebaseMessagingHandler.getInstance().onMessageReceived(activity, bundle);
                    }
                }
            });
        } catch (Exception ex) {
            // A failure while binding one row is logged and leaves that row partly filled instead
            // of stopping the whole list.
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The list is replaced without any notify call, so the caller has to refresh the adapter.
     */
    public void setDataList(List<Notification> dataList) {
        // The reference is stored as given, so later changes made to that list show up on the next
        // bind or size check.
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }
}
