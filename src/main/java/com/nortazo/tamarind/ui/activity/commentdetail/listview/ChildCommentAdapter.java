/*
 * Binds a list of reply comments to RecyclerView rows. Each row shows the author's name
 * (highlighted for admins), the text, a relative time, an avatar or a round letter tile, a liked
 * count, a paid-user badge and, for the signed-in author, an edit/delete menu. Like state is read
 * from StateRepository on a background thread and applied on the main thread. Toggling a like
 * posts event-bus events and updates the count locally. Delete goes through a confirm dialog that
 * sends CONFIRM or CANCEL to a ConfirmDeletedItem handler, which deletes through the search
 * service on a worker thread and then removes the row from the shared dataList on the UI thread.
 */
package com.nortazo.tamarind.ui.activity.commentdetail.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.BookStatistic;
import com.nortazo.tamarind.model.Comment;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.event.OnAddChildCommentStarEvent;
import com.nortazo.tamarind.model.event.OnAddFavouriteCommentEvent;
import com.nortazo.tamarind.model.event.OnDeleteCommentEvent;
import com.nortazo.tamarind.model.event.OnDeleteFavouriteCommentEvent;
import com.nortazo.tamarind.model.event.OnOpenEditorCommentEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.NumberUtils;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ChildCommentAdapter extends RecyclerView.Adapter<ChildCommentViewHolder> {
    /**
     * Message codes the delete dialog sends to its Handler; ConfirmDeletedItem acts only on
     * CONFIRM, and a CANCEL message does nothing.
     */
    public static final int CANCEL = 1;
    public static final int CONFIRM = 0;

    /**
     * Rows are read from this list by position; the delete path removes entries from this same
     * list object, so the caller's list shrinks too.
     */
    private List<Comment> dataList;
    private Context context;
    private AlertDialog progressDialog;
    private LayoutInflater mInflater;

    /**
     * The context is used for resources, Glide, dialogs and popups, and is later cast to Activity
     * for runOnUiThread, so an Activity context is expected.
     */
    public ChildCommentAdapter(Context context, List<Comment> list) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = list;
    }

    @Override
    public ChildCommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item_child, parent, false);
        return new ChildCommentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ChildCommentViewHolder holder, int position) {
        try {
            Comment comment = dataList.get(position);

            // Show user name
            if (comment.getUser() != null) {
                holder.txtUserName.setText(comment.getUser().getName());
                int colorText;

                // Admin status is decided by the author's email, and admin names get the highlight
                // color.
                if (ConfigCacheService.isAdmin(comment.getUser().getEmail()))
                    colorText = context.getResources().getColor(R.color.colorTextHighlight, null);
                else
                    colorText = context.getResources().getColor(R.color.colorText, null);

                holder.txtUserName.setTextColor(colorText);

            } else holder.txtUserName.setText("N/A");

            // Show comment content
            if (comment.getContent() != null)
                holder.txtContent.setText(comment.getContent());
            else holder.txtContent.setText("");

            // Set time post
            Long time;
            // createdTime takes priority and time is the fallback; both are epoch millis, shown as
            // text like "5 minutes ago", and if both are null the time text is blank.
            if (comment.getCreatedTime() != null)
                time = comment.getCreatedTime();
            else time = comment.getTime();

            if (time != null)
                holder.txtTime.setText(DateUtils.getRelativeTimeSpanString(time));
            else holder.txtTime.setText("");


            // Set avatar image
            if (comment.getUser() == null)
                holder.layoutDelete.setVisibility(View.GONE);
            else {
                // When there is no author, the options area is hidden and the avatar is not
                // touched. A non-blank photo URL is loaded as a circle, with the default image as
                // placeholder, error and fallback.
                if (StringUtils.isBlank(comment.getUser().getPhotoUrl()) == false) {
                    try {
                        Glide.with(context)
                                .load(comment.getUser().getPhotoUrl())
                                .transform(new CircleCrop())
                                .apply(GlideConst.defaultRequestOptions())
                                .placeholder(R.drawable.default_image)
                                .error(R.drawable.default_image)
                                .fallback(R.drawable.default_image)
                                .into(holder.imgUserAvatar);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                } else {
                    try {
                        // The letter tile uses the first character of the name and a color derived
                        // from the user id, so the same user always gets the same color; an empty
                        // or null name throws, is logged, and leaves the image unchanged.
                        String firstLetter = String.valueOf(comment.getUser().getName().charAt(0));
                        int color = ColorGenerator.MATERIAL.getColor(comment.getUser().getId());

                        TextDrawable drawable = TextDrawable.builder().buildRound(firstLetter, color);
                        holder.imgUserAvatar.setImageDrawable(drawable);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }

                }

                // Action delete
                try {
                    // The options area is visible only when the signed-in user's id equals the
                    // author's id; the early return on failure also skips the listener,
                    // checkAction and checkUserVip for this row.
                    if (UserService.getInstance().getCurrentUser() != null &&
                            UserService.getInstance().getCurrentUser().getId().equals(comment.getUser().getId()))
                        holder.layoutDelete.setVisibility(View.VISIBLE);
                    else
                        holder.layoutDelete.setVisibility(View.GONE);
                } catch (Exception ex) {
                    Log.e("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    return;
                }
            }

            // The position comes from the view tag set at bind time. Edit posts an editor event
            // for the captured comment. Delete opens a confirm dialog whose handler keeps that
            // row's object and position.
            View.OnClickListener onOptionMenuClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    int deletedPosition = (int) view.getTag();
                    Object deletedObject = dataList.get(deletedPosition);
                    // The popup is anchored to the author name view of the same row.
                    PopupMenu popupMenu = new PopupMenu(context, holder.txtUserName);

                    popupMenu.getMenuInflater().inflate(R.menu.comment_item_options_menu, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            if (itemId == R.id.btnEdit) {
                                EventBusUtils.post(new OnOpenEditorCommentEvent(comment));
                            } else if (itemId == R.id.btnDelete) {
                                // The handler is created here on the main thread, so the dialog's
                                // CONFIRM/CANCEL messages are handled on the main looper.
                                AlertDialog dialog = newAskOption(new ConfirmDeletedItem(deletedObject, deletedPosition));
                                dialog.show();
                            }

                            return true;
                        }
                    });

                    popupMenu.setGravity(Gravity.TOP | Gravity.LEFT);
                    popupMenu.show();
                }
            };

            holder.layoutDelete.setOnClickListener(onOptionMenuClickListener);
            // The tag holds the position at bind time; after a delete, notifyItemRangeChanged
            // rebinds the following rows so their tags catch up.
            holder.layoutDelete.setTag(position);

            checkAction(holder, comment);
            checkUserVip(holder, comment);
        } catch (Exception ex) {
            Log.e("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Button labels are looked up by resource name through MainActivity's instance. Each button
     * sends its code to the handler and then dismisses. The dialog is returned unshown, and the
     * caller shows it.
     */
    private AlertDialog newAskOption(Handler handler) {
        AlertDialog dialog;
        String askForDelete = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        String yes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String no = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(askForDelete)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        handler.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        handler.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                });

        dialog = builder.create();
        return dialog;
    }

    private void showResult(String msg) {
        // The toast is not shown here; it is posted as an INFO event for whoever listens on the
        // event bus.
        OnShowToastEvent event = OnShowToastEvent.fromMsg(msg, CuteToast.INFO);
        EventBusUtils.post(event);
    }

    /**
     * Like state and like count are handled separately, so a failure in one does not stop the
     * other.
     */
    private void checkAction(ChildCommentViewHolder holder, Comment comment) {
        try {
            checkAddLike(holder, comment);
            showActionResult(holder, comment);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkUserVip(ChildCommentViewHolder holder, Comment comment) {
        try {
            // MapUtils.getBoolean falls back to false when the extras map is null, the key is
            // missing or the value is not a boolean, so the badge is hidden by default.
            boolean isPaidUser = MapUtils.getBoolean(comment.getExtras(),
                    "IS_PAID_USER",
                    false);

            if (isPaidUser)
                holder.imageUserVip.setVisibility(View.VISIBLE);
            else
                holder.imageUserVip.setVisibility(View.GONE);
        } catch (Exception ex) {
            Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
        }
    }

    private void showActionResult(ChildCommentViewHolder holder, Comment comment) {
        try {
            if (comment.getStatistic() != null) {
                BookStatistic stat = comment.getStatistic();
                // Only a positive count is formatted; null, zero or a negative count all show "0".
                if (stat.getFavoriteCount() != null && stat.getFavoriteCount() > 0)
                    holder.txtNumOfLiked.setText(NumberUtils.formatViewCount(stat.getFavoriteCount()));
                else
                    holder.txtNumOfLiked.setText("0");
            } else
                holder.txtNumOfLiked.setText("0");

        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkAddLike(ChildCommentViewHolder holder, Comment comment) {
        // The tag marks which comment this holder is bound to, for the check at 277. The listener
        // is cleared so taps before the async state load cannot act on a comment the holder showed
        // earlier.
        holder.btnLike.setTag(comment);
        holder.btnLike.setOnLikeListener(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A comment counts as liked when a HAS_COMMENT_LIKED_ key with its id exists
                    // in StateRepository; the lookup runs off the main thread.
                    String commentLike = "HAS_COMMENT_LIKED_" + comment.getId();
                    boolean isLiked = new StateRepository(
                            MyApplication.getAppContext().getApplicationContext()).isExists(commentLike);

                    new Handler(Looper.getMainLooper()).post(() -> {
                        // This is an identity check: if the holder was rebound to another comment
                        // while the lookup ran, the stale result is dropped.
                        if (holder.btnLike.getTag() != comment)
                            return;
                        // showLikeInfo posts one more message to the main looper, so setLiked runs
                        // after the listener below is installed.
                        showLikeInfo(holder, isLiked);
                        holder.btnLike.setOnLikeListener(new OnLikeListener() {
                            @Override
                            public void liked(LikeButton likeButton) {
                                // Both callbacks take the same path because handleLikeClick
                                // decides the direction from the stored key, not from which
                                // callback fired.
                                handleLikeClick(holder, comment);
                            }

                            @Override
                            public void unLiked(LikeButton likeButton) {
                                handleLikeClick(holder, comment);
                            }
                        });
                    });

                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();

        // A tap anywhere on the like area is forwarded to the like button, so it follows the same
        // listener path.
        holder.layoutAddLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    holder.btnLike.performClick();
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * The stored key is read on the calling thread, the listener's thread, before the UI work is
     * scheduled; this method never writes that key.
     */
    private void handleLikeClick(ChildCommentViewHolder holder, Comment comment) {
        try {
            // Whether the comment was already liked before this click
            String commentLike = "HAS_COMMENT_LIKED_" + comment.getId();
            final boolean isLiked = new StateRepository(
                    MyApplication.getAppContext().getApplicationContext()).isExists(commentLike);

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        long currentFav = (comment.getStatistic() != null
                                && comment.getStatistic().getFavoriteCount() != null)
                                ? comment.getStatistic().getFavoriteCount()
                                : 0;
                        // The count moves one step against the stored state: with 4 favourites and
                        // no key it becomes 5, and with the key it becomes 3. Missing stats count
                        // as 0, so an already-liked comment with no stats goes to -1.
                        long favCount = currentFav + ((isLiked) ? -1 : +1);

                        // The event carries the parent id, the comment id, the count before the
                        // change and the +1 or -1 delta.
                        OnAddChildCommentStarEvent event =
                                new OnAddChildCommentStarEvent(comment.getParentId(),
                                        comment.getId(),
                                        currentFav,
                                        (isLiked) ? -1 : +1);

                        EventBusUtils.post(event);

                        // This is posted to the main looper, so it runs after this runnable
                        // finishes, which means the favourite events below are posted first. A
                        // missing BookStatistic is created so the new count has somewhere to live.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                BookStatistic stat = comment.getStatistic();

                                if (stat == null) {
                                    stat = new BookStatistic();
                                    comment.setStatistic(stat);
                                }

                                stat.setFavoriteCount(favCount);

                                holder.txtNumOfLiked.setText(NumberUtils.formatViewCount(comment.getStatistic().getFavoriteCount()));

                                // The button shows the opposite of the stored state, which is what
                                // this click is meant to reach.
                                showLikeInfo(holder, !isLiked);
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        });

                        // Already liked posts a remove-favourite event, otherwise an add. The next
                        // toggle reads the same key, so its direction flips only once that key
                        // changes.
                        if (isLiked) {
                            EventBusUtils.post(new OnDeleteFavouriteCommentEvent(comment.getId()));
                        } else {
                            EventBusUtils.post(new OnAddFavouriteCommentEvent(comment.getId()));
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Posts to the main thread, so it can be called from any thread.
     */
    private void showLikeInfo(ChildCommentViewHolder holder, boolean isLiked) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                holder.btnLike.setLiked(isLiked);
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * This only swaps the reference and makes no notify call, so the view refreshes only when a
     * notify method is called.
     */
    public void setDataList(List<Comment> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public void onViewRecycled(ChildCommentViewHolder holder) {
        try {
            super.onViewRecycled(holder);

            // Clearing the Glide target cancels any pending load, so a late image cannot land in
            // the reused row.
            Glide.with(context).clear(holder.imgUserAvatar);
        } catch (Exception ex) {
            Log.e("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * One instance is made per delete request. The stored position is not used for removal; the
     * comment's current index is looked up instead, because earlier deletes may have shifted the
     * rows.
     */
    private class ConfirmDeletedItem extends Handler {
        private Object object;
        private Integer position;

        public ConfirmDeletedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            // The service is chosen on every message, including CANCEL, even though only CONFIRM
            // uses it.
            INewsSearchService searchService =
                    NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

            if (msg.what == CONFIRM) {
                try {
                    Comment comment = (Comment) object;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Order: delete on the server, decrement the parent's count by one,
                                // then drop from the list on the main thread. If the delete throws,
                                // the later steps are skipped and the row stays.
                                searchService.deleteChildComment(comment.getParentId(), comment.getId());

                                searchService.addCommentCount(comment.getParentId(),
                                        0L,
                                        -1);

                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // indexOf matches by Comment.equals. If the row is already
                                        // gone, no row is removed, but the success toast and
                                        // delete event are still posted.
                                        int index = dataList.indexOf(comment);
                                        if (index >= 0) {
                                            dataList.remove(index);
                                            notifyItemRemoved(index);
                                            // Marking the rows from the removed index onward as
                                            // changed rebinds them, which refreshes their position
                                            // tags used by the options menu.
                                            notifyItemRangeChanged(index, dataList.size());
                                        }

                                        String deletedMsg =
                                                new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_delete_comment_success");


                                        showResult(deletedMsg);

                                        // Send event
                                        EventBusUtils.post(new OnDeleteCommentEvent(comment.getId()));
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();

                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }
    }
}
