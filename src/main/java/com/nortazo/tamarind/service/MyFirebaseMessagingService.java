/*
 * Receives push-messaging callbacks. A refreshed registration token is saved under
 * "LAST_FCM_TOKEN" and posted on the event bus. An incoming message either becomes a data event,
 * when it has no notification body, or a system notification whose tap opens BlankActivity with
 * the message's data copied into the intent. When the notification carries an image URL, Picasso
 * loads it on the main looper and the notification is posted from the load callback; otherwise it
 * is posted at once. Whichever path a message takes, onPostMessageReceived runs afterwards from
 * the finally block and turns the "ACTION" data key into follow-up events.
 */
package com.nortazo.tamarind.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.nortazo.tamarind.BlankActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.event.OnAddFcmTokenEvent;
import com.nortazo.tamarind.model.event.OnClearNotificationCacheEvent;
import com.nortazo.tamarind.model.event.OnReceiveDataNotificationEvent;
import com.nortazo.tamarind.model.event.OnSaveSuggestionBookEvent;
import com.nortazo.tamarind.model.fcm.ActionEnum;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * These channel values and notificationId match those in RealtimeCommentListenerService, so
     * both classes post into the same channel under the same notification id.
     */
    public static final String CHANNEL_ID = "default";
    public static final String CHANNEL_NAME = "Default";
    /**
     * Every notify call in this class uses this one id, so a new notification replaces the one
     * currently shown rather than stacking beside it.
     */
    public static final int notificationId = 9999;
    /**
     * Static badge counter, pre-incremented for each notification built, so the first message
     * shows 1 and the third shows 3; nothing in this class resets it, and it lasts only as long as
     * the process.
     */
    public static int numMessages;

    /**
     * The token is saved first so it persists, and only then is OnAddFcmTokenEvent posted; any
     * failure in either step is logged and swallowed, so the callback itself does not throw.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        try {
            // Save token last
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            RealmState realmState = new RealmState("LAST_FCM_TOKEN", s);
            stateRepository.save(realmState);

            OnAddFcmTokenEvent onAddFcmTokenEvent = new OnAddFcmTokenEvent(s);
            EventBusUtils.post(onAddFcmTokenEvent);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            super.onMessageReceived(remoteMessage);
            // A message counts as a notification only when it has both a notification part and a
            // body; a data-only message, or one with a title but no body, goes to the bus and
            // returns early, yet the finally block still runs onPostMessageReceived for it.
            if (remoteMessage.getNotification() == null || remoteMessage.getNotification().getBody() == null) {
                // No notification body, just post the data event
                OnReceiveDataNotificationEvent onReceiveDataNotificationEvent = new OnReceiveDataNotificationEvent(remoteMessage.getData());
                EventBusUtils.post(onReceiveDataNotificationEvent);
                return;
            }

            RemoteMessage.Notification notification = remoteMessage.getNotification();
            String title = notification.getTitle();
            String body = notification.getBody();
            Uri imageUrl = notification.getImageUrl();
            Intent intentDestination = new Intent(this, BlankActivity.class);
            // Each data pair becomes a string extra, so BlankActivity receives the same keys the
            // message carried, for example ACTION and BOOK_ID.
            if (remoteMessage.getData() != null && !remoteMessage.getData().isEmpty()) {
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    intentDestination.putExtra(entry.getKey(), entry.getValue());
                }
            }

            // From API 31 a PendingIntent must declare its mutability, so FLAG_MUTABLE is added
            // there. Because the request code is always 0 and the target is the same activity,
            // FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras with the newest
            // message's data.
            final PendingIntent pendingIntent = Build.VERSION.SDK_INT >= 31 ? PendingIntent.getActivity(this, 0, intentDestination, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getActivity(this, 0, intentDestination, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Create a new channel for the notification (on Android 8.0 and higher)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            // BigTextStyle lets a long body expand in the shade; the image path below swaps it for
            // BigPictureStyle.
            notificationBuilder.setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_launcher_round_xxxhdpi)
                    .setTicker(title)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(pendingIntent)
                    .setNumber(++numMessages);

            // A blank URL is treated like no URL. Picasso's into(Target) must be called on the
            // main thread, which is why the load is posted to the main looper.
            if (imageUrl != null && !StringUtils.isBlank(imageUrl.toString())) {
                // Show notification
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> Picasso.get().load(imageUrl).into(new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        try {
                            // The image becomes the large icon, and BigPictureStyle replaces the
                            // BigTextStyle set earlier, so the expanded view shows the picture
                            // instead of the full body text.
                            notificationBuilder.setLargeIcon(bitmap);
                            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                            notificationManager.notify(notificationId, notificationBuilder.build());
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // This path only logs; no notification is posted for the message here.
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                }));
            } else {
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        } finally {
            // Running this in finally means action dispatch happens whether the message took the
            // data path, the notification path or threw.
            onPostMessageReceived(remoteMessage);
        }
    }

    /**
     * Returns without posting anything when data is null or has no "ACTION" key. Among the listed
     * actions only OPEN_BOOK does work; the others are accepted and still lead to the cache-clear
     * event below.
     */
    private void onPostMessageReceived(RemoteMessage remoteMessage) {
        try {
            if (remoteMessage.getData() == null) {
                return;
            }
            Map<String, String> data = remoteMessage.getData();
            if (!data.containsKey("ACTION")) {
                return;
            }

            // valueOf is case-sensitive and throws on an unknown name. For example, "OPEN_BOOK"
            // reaches openBook, but "open_book" throws; the exception is logged in the catch and
            // the cache-clear event is skipped.
            ActionEnum action = ActionEnum.valueOf(MapUtils.getString(data, "ACTION"));
            switch (action) {
                case OPEN_BOOK:
                    openBook(data);
                    break;
                case OPEN_AUTHOR:
                    break;
                case OPEN_CATEGORY:
                    break;
                case OPEN_COLLECTION:
                    break;
                case OPEN_ERROR_REPORT:
                    break;
                default:
                    // Reached by enum constants that have no case here, for example
                    // OPEN_COMMENT_DETAIL, which RealtimeCommentListenerService puts into its
                    // intents.
                    Log.d("TAMARIND", "Other action: " + action);
            }

            // Clear cache
            OnClearNotificationCacheEvent onClearNotificationCacheEvent = new OnClearNotificationCacheEvent();
            // Posted after any recognised action, including those whose case does nothing.
            EventBusUtils.post(onClearNotificationCacheEvent);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Posts OnSaveSuggestionBookEvent carrying the BOOK_ID value; when the key is absent, nothing
     * is posted.
     */
    private void openBook(Map<String, String> data) {
        try {
            if (!data.containsKey("BOOK_ID")) {
                return;
            }

            String bookId = MapUtils.getString(data, "BOOK_ID");
            OnSaveSuggestionBookEvent onSaveSuggestionBookEvent = new OnSaveSuggestionBookEvent(bookId);
            EventBusUtils.post(onSaveSuggestionBookEvent);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
