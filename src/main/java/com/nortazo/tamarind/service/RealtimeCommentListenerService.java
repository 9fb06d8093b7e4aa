/*
 * Watches for new comments on the user's reading books and raises a system notification for each
 * eligible one. runCheck, on a worker thread, stops when the realtime-comment setting is off;
 * otherwise it takes the first page of reading books and registers one ValueEventListener per book
 * through the realtime service. Each data change is decoded as a Comment and passed to
 * showNotificationForComment. That method skips the comment when no user is signed in, when it is
 * the user's own comment, when it is already marked read, or when the read cap is reached;
 * otherwise it marks the comment read and posts a notification that opens BlankActivity with
 * OPEN_COMMENT_DETAIL. Cover images load through Picasso on the main looper, and coverTargets
 * keeps their targets alive until they finish.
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
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.nortazo.tamarind.BlankActivity;
import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Comment;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RealmReadingBook;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.User;
import com.nortazo.tamarind.model.fcm.ActionEnum;
import com.nortazo.tamarind.repository.ReadingBookRepository;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RealtimeCommentListenerService {
    public static final String CHANNEL_ID = "default";
    public static final String CHANNEL_NAME = "Default";
    public static final int notificationId = 9999;
    /**
     * A separate counter from MyFirebaseMessagingService.numMessages, so the two classes advance
     * their badge numbers independently even though they share a channel and notification id.
     */
    public static int numMessages;
    public static final int MAX_READ_MESSAGE = 3;
    /**
     * Static, so it is shared by all instances, but each constructor call resets it to 0, which
     * reopens the MAX_READ_MESSAGE allowance.
     */
    private static AtomicInteger readCounter = new AtomicInteger(0);
    private Context context;
    /**
     * Picasso holds targets weakly, so pending cover targets are kept here until they complete.
     * Only touched on the main looper.
     */
    private final Set<Target> coverTargets = new HashSet<>();

    /**
     * The context given here builds the intent, the PendingIntent and the NotificationManager for
     * every notification this instance posts.
     */
    public RealtimeCommentListenerService(Context context) {
        this.context = context;
        readCounter.set(0);
    }

    public void runCheck() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked on each runCheck, so turning the setting off stops new listeners
                    // from being registered but leaves existing ones in place.
                    if (!ConfigCacheService.getSettingEnableRealtimeComment()) {
                        return;
                    }

                    ReadingBookRepository readingBookRepository = new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext());
                    // Only page 0 with Const.PAGE_SIZE_10 rows is read, so books beyond the first
                    // page get no listener.
                    Page<RealmReadingBook> realmReadingBookPage = readingBookRepository.getAll(0, Const.PAGE_SIZE_10);

                    List<String> bookIds = new ArrayList<>();
                    for (RealmReadingBook row : realmReadingBookPage.getRows()) {
                        bookIds.add(row.getId());
                    }

                    IFirebaseRealtimeService firebaseRealtimeService = RealtimeServiceFactory.pickService();
                    for (String bookId : bookIds) {
                        // A new listener is created per book; onCancelled is empty, so database
                        // errors for that book pass silently.
                        ValueEventListener realtimeCommentValueEventListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                try {
                                    final Comment comment = dataSnapshot.getValue(Comment.class);
                                    showNotificationForComment(comment);
                                } catch (Exception e) {
                                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        };

                        firebaseRealtimeService.receiveNewComment(bookId, realtimeCommentValueEventListener);
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    private void showNotificationForComment(Comment comment) {
        try {
            // Notifications need a signed-in user to compare against the comment's author.
            if (UserService.getInstance().getCurrentUser() == null) {
                return;
            }

            User currentUser = UserService.getInstance().getCurrentUser();
            User commentUser = comment.getUser();

            // Check if the comment belongs to the current user
            if (currentUser.getId().equals(commentUser.getId())) {
                return;
            }

            // Check if already read
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // One read marker per comment id, for example "REALTIME_COMMENT_READ_c1"; a comment
            // with an existing marker is not notified again.
            String myId = "REALTIME_COMMENT_READ_" + comment.getId();
            if (stateRepository.isExists(myId)) {
                return;
            }

            // Check if reach max
            int count = readCounter.incrementAndGet();
            if (count > MAX_READ_MESSAGE) {
                return;
            }

            // The marker is saved before the notification is built, so a repeated onDataChange for
            // the same comment stops at the isExists check.
            RealmState realmState = new RealmState(myId, Boolean.toString(true));
            stateRepository.save(realmState);

            // Expects a "BOOK" map in the comment extras; a missing name becomes "", and a missing
            // cover leaves bookCover null, which takes the no-image path.
            Map<String, Object> book = (Map<String, Object>) comment.getExtras().get("BOOK");
            String bookName = MapUtils.getString(book, "BOOK_NAME", "");
            String bookCover = MapUtils.getString(book, "BOOK_COVER");

            // Relies on the static MainActivity.mainActivityInstance for string lookup; the
            // resource is formatted with the commenter's name first and the book name second.
            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
            String title = String.format(langUtils.getStringResourceByName("title_realtime_comment_noti_title"), commentUser.getName(), bookName);
            String body = comment.getContent();

            // These extras replace the message-data extras used by MyFirebaseMessagingService;
            // BlankActivity reads ACTION and COMMENT_ID from them.
            Intent intentDestination = new Intent(context, BlankActivity.class);
            intentDestination.putExtra("ACTION", ActionEnum.OPEN_COMMENT_DETAIL.name());
            intentDestination.putExtra("COMMENT_ID", comment.getId());

            // Request code 0 with FLAG_UPDATE_CURRENT means a single PendingIntent is reused and
            // carries the latest COMMENT_ID, and FLAG_MUTABLE satisfies the API 31 requirement.
            final PendingIntent pendingIntent = Build.VERSION.SDK_INT >= 31 ? PendingIntent.getActivity(context, 0, intentDestination, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getActivity(context, 0, intentDestination, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Create a new channel for the notification (on Android 8.0 and higher)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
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

            if (bookCover != null && !StringUtils.isBlank(bookCover.toString())) {
                // Show notification
                Handler handler = new Handler(Looper.getMainLooper());
                // Picasso's into must run on the main thread, so the load is posted there, which
                // also keeps all access to coverTargets on the main looper.
                handler.post(() -> Picasso.get().load(bookCover).into(new Target() {
                    {
                        // The instance initializer registers the target as soon as it is
                        // constructed, before Picasso receives it, so a strong reference exists
                        // for the whole load.
                        coverTargets.add(this);
                    }

                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Removed first on both success and failure, so the set holds only loads
                        // still in flight.
                        coverTargets.remove(this);
                        try {
                            notificationBuilder.setLargeIcon(bitmap);
                            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                            notificationManager.notify(notificationId, notificationBuilder.build());
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        coverTargets.remove(this);
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                }));
            } else {
                // Without a cover the notification is posted immediately, replacing whatever
                // notificationId currently shows.
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
