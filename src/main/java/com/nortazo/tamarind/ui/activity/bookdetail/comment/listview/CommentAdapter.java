/*
 * Binds a list of Comment objects into rows inflated from comment_item, and shows each row as a
 * review, a quote or a plain comment depending on the comment's type. A bind also fills in the
 * author name and avatar, the relative time, the first admin reply, the reply and like counts, the
 * like state and a paid-user badge. Most taps leave the row as event-bus posts or activity starts.
 * Like state is read from StateRepository on a worker thread and applied back on the main looper.
 * Deleting goes from a confirm dialog to a Handler subclass, which deletes through the news search
 * service on a worker thread and then removes the item from the shared dataList on the UI thread.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.comment.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookStatistic;
import com.nortazo.tamarind.model.Comment;
import com.nortazo.tamarind.model.CommentType;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.event.OnAddCommentStarEvent;
import com.nortazo.tamarind.model.event.OnAddFavouriteCommentEvent;
import com.nortazo.tamarind.model.event.OnDeleteCommentEvent;
import com.nortazo.tamarind.model.event.OnDeleteFavouriteCommentEvent;
import com.nortazo.tamarind.model.event.OnOpenEditorCommentEvent;
import com.nortazo.tamarind.model.event.OnOpenQuoteEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.activity.booksnap.BookSnapActivity;
import com.nortazo.tamarind.ui.activity.commentdetail.CommentDetailActivity;
import com.nortazo.tamarind.ui.activity.review.ReviewActivity;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.NumberUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Several handlers cast context to Activity: the review tap, handleLikeClick and the delete
 * handler. A non-Activity context makes those casts throw ClassCastException, which each path
 * catches and logs, so that action quietly does nothing.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

    /**
     * Message codes that newAskOption's buttons send to the ConfirmDeletedItem handler. Only
     * CONFIRM leads to a delete. CANCEL arrives and is ignored.
     */
    public static final int CANCEL = 1;
    public static final int CONFIRM = 0;
    /**
     * Serves resource lookups, Glide, popup menus and activity starts. Its runtime class also
     * decides whether the options button is offered (hidden inside BookSnapActivity).
     */
    private Context context;
    private LayoutInflater mInflater;
    /**
     * The reference is stored exactly as passed. The delete path removes items from this same
     * list, so the caller's list shrinks too.
     */
    private List<Comment> dataList;
    private Book book;
    private AlertDialog progressDialog;

    public CommentAdapter(Context context, List<Comment> dataList, Book book) {
        //initial data
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        this.book = book;
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. One layout holds the
        // views for all three comment types, and onBindViewHolder toggles them.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false);
        return new CommentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        // The whole bind sits in one try. If any step throws, it is logged and the steps after it
        // are skipped for this row.
        try {
            final Comment comment = dataList.get(position);
            if (comment.getUser() != null) {
                holder.txtUserName.setText(comment.getUser().getName());
                int colorHighlight;
                // Authors whose email ConfigCacheService reports as admin get the highlight color.
                // Everyone else gets the normal text color.
                if (ConfigCacheService.isAdmin(comment.getUser().getEmail())) {

                    //highlight
                    colorHighlight = context.getResources().getColor(R.color.colorTextHighlight, null);
                } else {
                    colorHighlight = context.getResources().getColor(R.color.colorText, null);
                }
                holder.txtUserName.setTextColor(colorHighlight);
            } else {
                holder.txtUserName.setText("N/A");
            }
            // Each branch sets the visibility of all five type-specific views, not just the ones
            // it uses. Rows are recycled, so a view left visible by an earlier bind of another
            // type would otherwise stay on screen.
            if (CommentType.review.equals(comment.getType())) {
                holder.txtContent.setVisibility(View.GONE);
                holder.layoutQuote.setVisibility(View.GONE);
                holder.txtContentReview.setVisibility(View.VISIBLE);
                holder.txtReviewNote.setVisibility(View.VISIBLE);
                holder.txtQuoteNote.setVisibility(View.GONE);
                if (comment.getContent() != null) {
                    holder.txtContentReview.setText(comment.getContent());
                } else {
                    holder.txtContentReview.setText("");
                }
                // Tapping a review opens ReviewActivity with the comment id as the "reviewId"
                // extra. If the activity cannot start, an error toast is posted. The outer catch
                // covers the animation and the listener itself.
                holder.txtContentReview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            AlphaAnimationUtils.start(view);
                            try {
                                Bundle extras = new Bundle();
                                extras.putString("reviewId", comment.getId());
                                Intent intent = new Intent((Activity) context, ReviewActivity.class);
                                intent.putExtras(extras);
                                ((Activity) context).startActivity(intent);
                            } catch (Exception e) {
                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                            }
                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                });
            } else if (CommentType.quote.equals(comment.getType())) {
                holder.txtContent.setVisibility(View.VISIBLE);
                holder.layoutQuote.setVisibility(View.VISIBLE);
                holder.txtContentReview.setVisibility(View.GONE);
                holder.txtReviewNote.setVisibility(View.GONE);
                holder.txtQuoteNote.setVisibility(View.VISIBLE);
                if (comment.getContent() != null) {
                    // Only a quote with content gets 10dp margins on the left, top and right of
                    // its content text. The dp values are converted to pixels for this screen by
                    // UIUtils.dpiToPixel.
                    holder.txtContent.setText(comment.getContent());

                    ((LinearLayout.LayoutParams) holder.txtContent.getLayoutParams())
                            .setMargins(UIUtils.dpiToPixel(context, 10), UIUtils.dpiToPixel(context, 10), UIUtils.dpiToPixel(context, 10), 0);
                } else {
                    holder.txtContent.setText("");
                }

                if (comment.getQuote() != null) {
                    holder.txtQuoteContent.setText(comment.getQuote());
                } else {
                    holder.txtQuoteContent.setText("");
                }

                // Book name and author come from a nested map stored under "BOOK" in the extras.
                // Missing keys give empty strings. A "BOOK" value that is not a Map throws
                // ClassCastException, which is caught by the bind's outer try.
                if (comment.getExtras() != null && MapUtils.getObject(comment.getExtras(), "BOOK", null) != null) {
                    Map data = (Map) MapUtils.getObject(comment.getExtras(), "BOOK");
                    holder.txtQuoteBookName.setText(MapUtils.getString(data, "BOOK_NAME", ""));
                    holder.txtQuoteAuthorName.setText(MapUtils.getString(data, "BOOK_AUTHOR", ""));
                } else {
                    holder.txtQuoteBookName.setText("");
                    holder.txtQuoteAuthorName.setText("");
                }
                // One listener is attached to the quote block and its three text views, so a long
                // press anywhere on the quote opens the same menu, anchored to layoutQuote.
                View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            PopupMenu popupMenu = new PopupMenu(context, holder.layoutQuote);
                            popupMenu.getMenuInflater().inflate(R.menu.quote_item_options_menu, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {

                                    int itemId = item.getItemId();
                                    if (itemId == R.id.btnCopy) {
                                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                        // Copies what the three views currently display, joined by
                                        // newlines. A quote with no book data therefore copies as
                                        // the quote followed by two empty lines.
                                        ClipData clip = ClipData.newPlainText("content", holder.txtQuoteContent.getText().toString() + "\n" +
                                                holder.txtQuoteBookName.getText().toString() + "\n" +
                                                holder.txtQuoteAuthorName.getText().toString());
                                        clipboard.setPrimaryClip(clip);

                                        // The toast text is two localized strings joined by a
                                        // space. They are looked up through the static
                                        // MainActivity.mainActivityInstance, not through this
                                        // adapter's context.
                                        EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_write_comment_quote") + " "
                                                + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));

                                    } else if (itemId == R.id.btnGoto) {
                                        openQuote(comment);
                                    }
                                    // Returning true marks the menu click as handled for either
                                    // item.
                                    return true;
                                }
                            });
                            popupMenu.setGravity(Gravity.END);
                            popupMenu.show();

                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        }

                        // Returns false even after showing the menu, so the framework treats the
                        // long press as not consumed.
                        return false;
                    }
                };
                holder.layoutQuote.setOnLongClickListener(longClickListener);
                holder.txtQuoteContent.setOnLongClickListener(longClickListener);
                holder.txtQuoteBookName.setOnLongClickListener(longClickListener);
                holder.txtQuoteAuthorName.setOnLongClickListener(longClickListener);
            } else {
                //comment
                holder.txtContent.setVisibility(View.VISIBLE);
                holder.layoutQuote.setVisibility(View.GONE);
                holder.txtContentReview.setVisibility(View.GONE);
                holder.txtReviewNote.setVisibility(View.GONE);
                holder.txtQuoteNote.setVisibility(View.GONE);
                // This branch covers every type other than review and quote, including a null
                // type.
                if (comment.getContent() != null) {
                    holder.txtContent.setText(comment.getContent());
                } else {
                    holder.txtContent.setText("");
                }
            }

            //time
            Long time = null;
            // Prefers createdTime and falls back to time. The admin reply in checkAdminComment
            // checks them in the opposite order. For example, createdTime null and time 1000 uses
            // 1000, and DateUtils turns that millisecond value into text relative to now.
            if (comment.getCreatedTime() != null) {
                time = comment.getCreatedTime();
            } else {
                time = comment.getTime();
            }
            if (time != null) {
                CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(time);
                holder.txtTime.setText(timeAgo);
            } else {
                holder.txtTime.setText("");
            }

            //user avatar
            if (comment.getUser() == null) {
                // Without a user there is no id to compare with the signed-in user, so the options
                // button is hidden. The avatar is not touched in this case.
                holder.layoutDelete.setVisibility(View.GONE);
            } else {
                // With no photo URL, draws a round letter avatar. The letter is the first
                // character of the name. ColorGenerator.MATERIAL picks the color from the user id,
                // so the same user always gets the same color. An empty or null name throws inside
                // this try, which is logged, and no drawable is set.
                if (StringUtils.isBlank(comment.getUser().getPhotoUrl())) {
                    try {
                        String letter = String.valueOf(comment.getUser()
                                .getName()
                                .charAt(0));

                        int color = ColorGenerator.MATERIAL

                                .getColor(comment.getUser().getId());

                        TextDrawable drawable = TextDrawable.builder()
                                .buildRound(letter, color);

                        holder.imgUserAvatar.setImageDrawable(drawable);
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    }
                } else {
                    try {
                        // Loads the photo cropped to a circle. default_image is shown while
                        // loading, on error, and when the URL resolves to null.
                        Glide.with(context)
                                .load(comment.getUser().getPhotoUrl())
                                .transform(new CircleCrop())
                                .apply(GlideConst.defaultRequestOptions())
                                .placeholder(R.drawable.default_image)
                                .error(R.drawable.default_image)
                                .fallback(R.drawable.default_image)
                                .into(holder.imgUserAvatar);
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
                //delete
                if (UserService.getInstance().getCurrentUser() != null &&
                        UserService.getInstance().getCurrentUser().getId().equals(comment.getUser().getId())) {
                    // The options button appears only when the signed-in user wrote this comment,
                    // and never inside BookSnapActivity.
                    if (context != null && context instanceof BookSnapActivity) {
                        holder.layoutDelete.setVisibility(View.GONE);
                    } else {
                        holder.layoutDelete.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.layoutDelete.setVisibility(View.GONE);
                }
            }
            // The listener reads the position from the view's tag, not from the captured bind
            // position. The tag is rewritten on every bind, and the delete path rebinds the rows
            // below a removed one, so it follows the row's current place.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    // The tag holds the boxed Integer stored by setTag(position) below, and the
                    // cast unboxes it.
                    int position = (int) v.getTag();
                    Object object = dataList.get(position);
                    //option menu
                    PopupMenu popupMenu = new PopupMenu(context, holder.layoutDelete);
                    popupMenu.getMenuInflater().inflate(R.menu.comment_item_options_menu, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            if (itemId == R.id.btnDelete) {
                                // The handler is created here on the main thread, so its
                                // handleMessage runs on the main looper. The object and position
                                // are fixed when the menu item is chosen.
                                newAskOption(new ConfirmDeletedItem(object, position)).show();
                            } else if (itemId == R.id.btnEdit) {
                                // Edit does not touch the list. It posts the comment captured at
                                // bind time for the editor to pick up.
                                EventBusUtils.post(new OnOpenEditorCommentEvent(comment));
                            }
                            return true;
                        }
                    });
                    popupMenu.setGravity(Gravity.END);
                    popupMenu.show();
                }
            };
            holder.layoutDelete.setOnClickListener(listener);
            // Set on every bind so a recycled row's tag always matches its current position.
            holder.layoutDelete.setTag(position);

            //check admin comment
            checkAdminComment(holder, comment);
            //check add comment, star
            checkAction(holder, comment);
            //check user vip
            checkUserVip(holder, comment);
        } catch (Exception ex) {
            Log.e("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Opening the quote is left to whoever handles OnOpenQuoteEvent. The event carries the comment
     * and this adapter's context cast to Activity.
     */
    private void openQuote(Comment comment) {
        EventBusUtils.post(new OnOpenQuoteEvent(comment, (Activity) context));
    }


    /**
     * Shows only the first admin reply. Its avatar is the configured share icon URL rather than a
     * user photo, and its time prefers time over createdTime.
     */
    private void checkAdminComment(CommentViewHolder holder, Comment comment) {
        try {
            // A null or empty admin-reply list hides the whole admin block.
            if (CollectionUtils.isEmpty(comment.getAdminComments())) {
                holder.layoutAdmin.setVisibility(View.GONE);
            } else {
                holder.layoutAdmin.setVisibility(View.VISIBLE);
                Comment adminComment = comment.getAdminComments().get(0);
                if (adminComment.getContent() != null) {
                    holder.txtAdminContent.setText(adminComment.getContent());
                } else {
                    holder.txtAdminContent.setText("");
                }
                //user avatar

                try {
                    Glide.with(context)
                            .load(ConfigCacheService.getSettingShareIconUrl())
                            .transform(new CircleCrop())
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgAdminAvatar);
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
                //time
                Long time = null;
                if (adminComment.getTime() != null) {
                    time = adminComment.getTime();
                } else {
                    time = adminComment.getCreatedTime();
                }
                if (time != null) {
                    CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(time);
                    holder.txtAdminTime.setText(timeAgo);
                } else {
                    holder.txtAdminTime.setText("");
                }
            }
        } catch (Exception ex) {
            Log.e("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);

        }
    }

    /**
     * Builds the delete confirmation without showing it; the caller calls show(). Yes sends
     * CONFIRM and No sends CANCEL to the given handler before dismissing. Closing the dialog any
     * other way sends no message.
     */
    private AlertDialog newAskOption(Handler handler) {
        String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        String yesButton = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String noButton = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(title)
                .setPositiveButton(yesButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                handler.sendEmptyMessage(CONFIRM);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(noButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handler.sendEmptyMessage(CANCEL);
                                dialog.dismiss();

                            }
                        }).create();
        return dialog;
    }


    /**
     * Shows status as an info toast by posting it to the event bus.
     */
    private void showResult(final String status) {

        EventBusUtils.post(OnShowToastEvent.fromMsg(status, CuteToast.INFO));
    }

    /**
     * Runs in order: reply-tap listeners, like state, then counts. An exception in an earlier step
     * skips the later ones for this row.
     */
    private void checkAction(CommentViewHolder holder, Comment comment) {
        try {
            checkAddComment(holder, comment);
            checkAddLike(holder, comment);
            showActionResult(holder, comment);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * A missing extras map or a missing "IS_PAID_USER" key both count as false, which hides the
     * badge.
     */
    private void checkUserVip(CommentViewHolder holder, Comment comment) {
        try {
            boolean isPaidUser = MapUtils.getBoolean(comment.getExtras(), "IS_PAID_USER", false);
            if(isPaidUser) {
                holder.imageUserVip.setVisibility(View.VISIBLE);
            }else {
                holder.imageUserVip.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * A count appears formatted only when it is present and greater than zero. A null statistic, a
     * null count, zero or a negative value all show "0". For example, a favorite count of 0 shows
     * "0" without going through formatViewCount.
     */
    private void showActionResult(CommentViewHolder holder, Comment comment) {
        try {
            //review count
            if (comment.getStatistic() != null) {
                BookStatistic statistic1 = comment.getStatistic();
                if (statistic1.getReviewCount() != null && statistic1.getReviewCount() > 0) {
                    holder.txtNumOfComments.setText(NumberUtils.formatViewCount(statistic1.getReviewCount()));
                } else {
                    holder.txtNumOfComments.setText("0");
                }
            } else {
                holder.txtNumOfComments.setText("0");
            }

            //favorite count

            if (comment.getStatistic() != null) {
                BookStatistic statistic2 = comment.getStatistic();
                if (statistic2.getFavoriteCount() != null && statistic2.getFavoriteCount() > 0) {
                    holder.txtNumOfLiked.setText(NumberUtils.formatViewCount(statistic2.getFavoriteCount()));
                } else {
                    holder.txtNumOfLiked.setText("0");
                }
            } else {
                holder.txtNumOfLiked.setText("0");
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Tapping the content text or the reply area opens CommentDetailActivity with the comment id
     * as "commentId". For reviews the content text is hidden, so only the reply area responds.
     */
    private void checkAddComment(CommentViewHolder holder, Comment comment) {
        //open comment detail
        View.OnClickListener viewCommentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Bundle extras = new Bundle();
                            extras.putString("commentId", comment.getId());
                            Intent intent = new Intent(context, CommentDetailActivity.class);
                            intent.putExtras(extras);

                            context.startActivity(intent);

                        } catch (Exception ex) {
                            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                }).start();
            }
        };
        holder.txtContent.setOnClickListener(viewCommentClickListener);
        holder.layoutAddComment.setOnClickListener(viewCommentClickListener);
    }

    /**
     * The previous listener is cleared first. A recycled holder still carries a listener bound to
     * its old comment, and that listener must not fire while this comment's state loads.
     */
    private void checkAddLike(CommentViewHolder holder, Comment comment) {
        //check like status
        holder.btnLike.setOnLikeListener(null);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The liked flag is the presence of a per-comment key in StateRepository,
                    // checked off the main thread.
                    String keySet = "HAS_COMMENT_LIKED_" + comment.getId();
                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    boolean isLiked = stateRepository.isExists(keySet);
                    //like button
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // By the time the lookup finishes, the holder may have been rebound to
                        // another comment or removed. Only if the same comment object is still at
                        // the holder's position is the state and listener applied, so one
                        // comment's like state never lands on another row.
                        int current = holder.getAdapterPosition();
                        if (current == RecyclerView.NO_POSITION || dataList == null
                                || current >= dataList.size() || dataList.get(current) != comment) {
                            return;
                        }
                        // showLikeInfo posts setLiked as a separate message, so it runs after this
                        // message has attached the listener.
                        showLikeInfo(holder, isLiked);
                        holder.btnLike.setOnLikeListener(new OnLikeListener() {
                            @Override
                            public void liked(LikeButton likeButton) {
                                handleLikeClick(holder, comment);
                            }

                            @Override
                            public void unLiked(final LikeButton likeButton) {
                                handleLikeClick(holder, comment);
                            }
                        });
                    });
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }).start();
        //like button
        holder.layoutAddLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // Forwards a tap on the wider like area to the button, so the whole area
                    // toggles the like the same way a tap on the button does.
                    holder.btnLike.performClick();
                } catch (Exception ex) {
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });


    }

    /**
     * Decides between like and unlike from the state stored before this click, not from the
     * button. This method only posts events and updates the shown count; it never writes the
     * stored key itself.
     */
    private void handleLikeClick(CommentViewHolder holder, Comment comment) {
        try {
            String keySet = "HAS_COMMENT_LIKED_" + comment.getId();
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            boolean isLiked = stateRepository.isExists(keySet);
            //change like
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        long currentFavoriteCount = 0;
                        if (comment.getStatistic() != null
                                && comment.getStatistic().getFavoriteCount() != null) {
                            currentFavoriteCount = comment.getStatistic().getFavoriteCount();
                        }

                        // For example, a count of 5 that was liked becomes 4 with add set to -1,
                        // and one that was not liked becomes 6 with add set to +1. A missing
                        // statistic counts as 0, so an unlike from nothing gives -1.
                        long newFavoriteCount = currentFavoriteCount + (isLiked ? -1 : 1);
                        int add = isLiked ? -1 : 1;

                        //notify event bus
                        OnAddCommentStarEvent event = new OnAddCommentStarEvent(comment.getId(), currentFavoriteCount, add);
                        // The event also carries the book id so handlers can relate the change to
                        // its book.
                        event.setBookId(comment.getBookId());

                        EventBusUtils.post(event);


                        // Posted to run after the events below have been sent. A missing statistic
                        // is created and attached to the comment, so later binds of this row read
                        // the new count.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {

                                //update new count like
                                BookStatistic statistic = comment.getStatistic();
                                if (statistic == null) {
                                    statistic = new BookStatistic();
                                    comment.setStatistic(statistic);
                                }
                                statistic.setFavoriteCount(newFavoriteCount);
                                holder.txtNumOfLiked.setText(NumberUtils.formatViewCount(comment.getStatistic().getFavoriteCount()));
                                //show like info
                                showLikeInfo(holder, !isLiked);

                            } catch (Exception ex2) {
                                Log.w("TAMARIND", "Unexpected error: " + ex2.getMessage(), ex2);
                            }
                        });
                        // The favourite event follows the previous state. A like that existed is
                        // removed, and one that did not is added.
                        if (isLiked) {

                            EventBusUtils.post(new OnDeleteFavouriteCommentEvent(comment.getId()));
                        } else {

                            EventBusUtils.post(new OnAddFavouriteCommentEvent(comment.getId()));
                        }
                    } catch (Exception ex1) {
                        Log.w("TAMARIND", "Unexpected error: " + ex1.getMessage(), ex1);
                    }
                }
            });

        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Always posts, even from the main thread, so the button state is set after the current
     * message finishes.
     */
    private void showLikeInfo(final CommentViewHolder holder, final boolean isLiked) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {

                holder.btnLike.setLiked(isLiked);
            } catch (Exception ex) {
                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            }
        });

    }

    /**
     * Replaces the reference without notifying RecyclerView, so the caller has to notify the
     * adapter afterwards.
     */
    public void setDataList(List<Comment> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of throwing.
        return dataList == null ? 0 : dataList.size();
    }


    /**
     * Clearing Glide for both avatars cancels pending loads, so a late image for the old comment
     * cannot land in the reused row.
     */
    @Override
    public void onViewRecycled(@NonNull CommentViewHolder holder) {

        try {
            super.onViewRecycled(holder);
            Glide.with(context).clear(holder.imgUserAvatar);
            Glide.with(context).clear(holder.imgAdminAvatar);
        } catch (Exception ex) {
            Log.e("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * One handler per delete request, holding the list item and the position recorded when the
     * menu was used.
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

            // The service is resolved for every message, CANCEL included, but is used only on
            // CONFIRM.
            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
            if (msg.what == CONFIRM) {
                try {
                    //delete item
                    Comment comment = (Comment) object;
                    // The remote delete runs on a worker thread. Changes to the list and the
                    // adapter go back to the UI thread, because RecyclerView must be notified
                    // there.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                newsSearchService.deleteComment(comment.getId());
                                // The list entry is removed on the UI thread, after
                                // deleteComment returns, right before the adapter is notified
                                // using the position captured when the menu was opened.

                                ((Activity) context).runOnUiThread(new Runnable() {
                                    public void run() {

                                        dataList.remove(comment);
                                        notifyItemRemoved(position);
                                        // Rebinding from the removed position onward refreshes the
                                        // position tags on the rows below, which each shift up by
                                        // one.
                                        notifyItemRangeChanged(position, dataList.size());

                                        // Success is reported only after the list update.
                                        // OnDeleteCommentEvent then tells other listeners which
                                        // comment and book were affected.
                                        showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_delete_comment_success"));

                                        EventBusUtils.post(new OnDeleteCommentEvent(comment.getId(), comment.getBookId()));

                                    }
                                });

                            } catch (Exception ex) {
                                // On failure the list is left untouched, and an error toast is
                                // posted from the UI thread.
                                Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                                ((Activity) context).runOnUiThread(() ->
                                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR)));

                            }
                        }
                    }).start();

                } catch (Exception ex) {
                    // Catches a failure before the thread starts, such as the cast of the stored
                    // object to Comment.
                    Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);

                }

            }
        }
    }
}
