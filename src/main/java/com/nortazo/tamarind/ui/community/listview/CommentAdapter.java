/*
 * Binds a list of Comment objects to RecyclerView rows, switching each row between a review, a
 * quote or a plain layout by comment type, then filling in author name, avatar, relative time,
 * counters, like state, a linked book card and a paid-user badge. onBindViewHolder drives
 * everything and finishes by calling checkAction, checkBookInfo and checkUserVip. Like-state
 * lookups, book lookups and deletes run on new threads and hand their results back through the
 * main looper, where isBoundTo stops like and book results from painting a row that now shows
 * another comment. Most user actions leave the adapter as EventBus events, and deletion waits on a
 * confirmation dialog that messages a ConfirmDeletedItem handler.
 */
package com.nortazo.tamarind.ui.community.listview;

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
import com.nortazo.tamarind.model.RealmState;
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
import com.nortazo.tamarind.service.OpenBookService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.activity.commentdetail.CommentDetailActivity;
import com.nortazo.tamarind.ui.activity.review.ReviewActivity;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.community.all.AllActivityFragment;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.NumberUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.rejowan.cutetoast.CuteToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The adapter keeps the caller's list itself, not a copy, so the delete path's dataList.remove
 * also shrinks the list the caller holds.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {
    private static Map<String, String> favouriteIdMap = new HashMap<>();
    private Context context;
    /**
     * Stays null when the constructor gets a non-Activity context, so opening a review, copying a
     * quote, handling a like and opening a quote all need the adapter to be built with an
     * Activity.
     */
    private Activity activity;
    private List<Comment> dataList;
    private LayoutInflater mInflater;

    /**
     * Message codes that newAskOption's buttons send to a ConfirmDeletedItem handler; only CONFIRM
     * leads to a delete, and CANCEL is sent but matched by nothing.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    /**
     * Only one of two conditions for showing a row's options button; onBindViewHolder also
     * requires that the signed-in user wrote the comment.
     */
    private boolean showDelete = false;

    private AlertDialog progressDialog;

    public CommentAdapter(Context context, List<Comment> data, boolean showDelete) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
        this.showDelete = showDelete;
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The second parameter is the view type. Every row inflates the same layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item_community, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, final int position) {
        // Any exception thrown while binding is logged and swallowed, so a failing row stays
        // partly bound and can still show values left over from the comment its holder displayed
        // before.
        try {
            final Comment comment = dataList.get(position);

            // Admin status is looked up by the author's email in ConfigCacheService and only
            // changes the colour of the name text.
            if (comment.getUser() != null) {
                holder.txtUserName.setText(comment.getUser().getName());
                int color;
                if (ConfigCacheService.isAdmin(comment.getUser().getEmail())) {
                    color = context.getResources().getColor(R.color.colorTextHighlight, null);
                } else {
                    color = context.getResources().getColor(R.color.colorText, null);
                }
                holder.txtUserName.setTextColor(color);
            } else {
                holder.txtUserName.setText("N/A");
            }


            // Each of the three branches sets all five of these visibilities, because a recycled
            // holder may carry the layout of a different comment type.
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

                // The comment's id is passed to ReviewActivity under the key reviewId. A failure
                // to build or start the intent becomes an error toast through EventBus, while the
                // outer catch only logs failures such as the click animation.
                holder.txtContentReview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AlphaAnimationUtils.start(v);
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("reviewId", comment.getId());

                                final Intent intent = new Intent(activity, ReviewActivity.class);
                                intent.putExtras(bundle);
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                            }

                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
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
                    holder.txtContent.setText(comment.getContent());
                    // The cast assumes txtContent sits inside a LinearLayout; any other parent
                    // throws ClassCastException, which the outer catch of onBindViewHolder logs.
                    // The margins are 10dp on the left, top and right and 0 at the bottom.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.txtContent.getLayoutParams();
                    params.setMargins(
                            UIUtils.dpiToPixel(context, 10), UIUtils.dpiToPixel(context, 10),
                            UIUtils.dpiToPixel(context, 10), 0);
                } else {
                    holder.txtContent.setText("");
                }

                if (comment.getQuote() != null) {
                    holder.txtQuoteContent.setText(comment.getQuote());
                } else {
                    holder.txtQuoteContent.setText("");
                }

                // The first check avoids the two-argument getObject on a null map; a BOOK entry
                // without a name or author shows an empty string in its place.
                if (comment.getExtras() != null && MapUtils.getObject(comment.getExtras(), "BOOK", null) != null) {
                    Map bookMap = (Map) MapUtils.getObject(comment.getExtras(), "BOOK");

                    holder.txtQuoteBookName.setText(MapUtils.getString(bookMap, "BOOK_NAME", ""));
                    holder.txtQuoteAuthorName.setText(MapUtils.getString(bookMap, "BOOK_AUTHOR", ""));
                } else {
                    holder.txtQuoteBookName.setText("");
                    holder.txtQuoteAuthorName.setText("");
                }

                // One listener is shared by the quote container and its three text views, so a
                // long press anywhere in the quote block opens the same menu.
                View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            PopupMenu popupMenu = new PopupMenu(context, holder.layoutQuote);
                            popupMenu.getMenuInflater().inflate(R.menu.quote_item_options_menu, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    int itemId = item.getItemId();
                                    if (itemId == R.id.btnGoto) {
                                        openQuote(comment);
                                    } else if (itemId == R.id.btnCopy) {
                                        // The clipboard text is read back from the three views
                                        // rather than the model, giving the quote, book name and
                                        // author on separate lines, so empty fields still yield
                                        // blank lines.
                                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

                                        // Tạo một đối tượng ClipData lưu giữ dữ liệu cần sao chép
                                        ClipData clip = ClipData.newPlainText("content",
                                                holder.txtQuoteContent.getText().toString() + "\n"
                                                        + holder.txtQuoteBookName.getText().toString() + "\n"
                                                        + holder.txtQuoteAuthorName.getText().toString());

                                        // Đặt ClipData vào Clipboard
                                        clipboard.setPrimaryClip(clip);

                                        // The toast text joins two string resources with a space,
                                        // both looked up through LangUtils on
                                        // MainActivity.mainActivityInstance rather than on this
                                        // adapter's context.
                                        EventBusUtils.post(OnShowToastEvent.fromMsg(
                                                new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_write_comment_quote") + " " +
                                                        new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"),
                                                CuteToast.INFO));
                                    }
                                    return true;
                                }
                            });
                            popupMenu.setGravity(Gravity.END);
                            popupMenu.show();
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                        // Returns false even after the menu is shown, reporting the long press as
                        // not consumed to the view system.
                        return false;
                    }
                };
                holder.layoutQuote.setOnLongClickListener(onLongClickListener);
                holder.txtQuoteContent.setOnLongClickListener(onLongClickListener);
                holder.txtQuoteBookName.setOnLongClickListener(onLongClickListener);
                holder.txtQuoteAuthorName.setOnLongClickListener(onLongClickListener);
            } else {

                holder.txtContent.setVisibility(View.VISIBLE);
                holder.layoutQuote.setVisibility(View.GONE);
                holder.txtContentReview.setVisibility(View.GONE);
                holder.txtReviewNote.setVisibility(View.GONE);
                holder.txtQuoteNote.setVisibility(View.GONE);


                if (comment.getContent() != null) {
                    holder.txtContent.setText(comment.getContent());
                } else {
                    holder.txtContent.setText("");
                }
            }

            // createdTime takes priority over time; each is turned into text relative to now, so a
            // timestamp three hours old reads as a phrase like "3 hours ago" in the device's
            // locale.
            if (comment.getCreatedTime() != null) {
                CharSequence time = DateUtils.getRelativeTimeSpanString(comment.getCreatedTime());
                holder.txtTime.setText(time);
            } else if (comment.getTime() != null) {
                CharSequence time = DateUtils.getRelativeTimeSpanString(comment.getTime());
                holder.txtTime.setText(time);
            } else {
                holder.txtTime.setText("");
            }

            // Without an author the options button is hidden and no avatar is loaded, so the
            // avatar view keeps whatever image it already holds.
            if (comment.getUser() == null) {
                holder.layoutDelete.setVisibility(View.GONE);
            } else {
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
                        // The letter avatar uses the first character of the name; an empty or null
                        // name throws, the exception is logged and the avatar stays unchanged.
                        String firstLetter = String.valueOf(comment.getUser().getName().charAt(0));

                        ColorGenerator generator = ColorGenerator.MATERIAL;
                        // ColorGenerator derives the colour from the key, so the same user id gets
                        // the same colour on every bind and in every row.
                        int color = generator.getColor(comment.getUser().getId());
                        TextDrawable drawable = TextDrawable.builder()
                                .buildRound(firstLetter, color);

                        holder.imgUserAvatar.setImageDrawable(drawable);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }


                // Ownership is decided by comparing the signed-in user's id with the author's id;
                // when nobody is signed in the button stays hidden.
                if (showDelete && UserService.getInstance().getCurrentUser() != null && UserService.getInstance().getCurrentUser().getId().equals(comment.getUser().getId())) {
                    holder.layoutDelete.setVisibility(View.VISIBLE);
                } else {
                    holder.layoutDelete.setVisibility(View.GONE);
                }
            }


            // The position to delete comes from the view's tag at click time, while the edit
            // branch uses the comment captured during this bind.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    final int deletedPosition = (int) v.getTag();
                    final Object deletedObject = dataList.get(deletedPosition);

                    PopupMenu popupMenu = new PopupMenu(context, holder.layoutDelete);
                    popupMenu.getMenuInflater().inflate(R.menu.comment_item_options_menu, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            if (itemId == R.id.btnEdit) {
                                EventBusUtils.post(new OnOpenEditorCommentEvent(comment));
                            } else if (itemId == R.id.btnDelete) {
                                // The dialog is only created and shown here; the actual delete
                                // waits for the Yes button to send CONFIRM to the
                                // ConfirmDeletedItem built with the object and position read from
                                // the tag.
                                newAskOption((new ConfirmDeletedItem(deletedObject, deletedPosition))).show();
                            }
                            return true;
                        }
                    });
                    popupMenu.setGravity(Gravity.END);
                    popupMenu.show();
                }
            };

            holder.layoutDelete.setOnClickListener(onClickListener);
            // The tag holds the adapter position at bind time; after a delete,
            // notifyItemRangeChanged rebinds the following rows so their tags move down by one.
            holder.layoutDelete.setTag(position);

            // Each of the three helpers catches and logs its own exceptions, so a failure in one
            // does not stop the others from running.
            checkAction(holder, comment);
            checkBookInfo(holder, comment);
            checkUserVip(holder, comment);
        } catch (Exception ex) {
            Log.e("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The activity is handed along in the event so its subscriber has a context to open the quote
     * with.
     */
    private void openQuote(Comment comment) {
        EventBusUtils.post(new OnOpenQuoteEvent(comment, activity));
    }

    /**
     * Builds the Yes/No confirmation dialog without showing it; its message and button labels come
     * from LangUtils on MainActivity.mainActivityInstance.
     */
    private AlertDialog newAskOption(final Handler handler) {
        String messageString = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        String questionYesString = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String questionNoString = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");

        return new AlertDialog.Builder(context)
                //set message
                .setMessage(messageString)
                //set positive button
                .setPositiveButton(questionYesString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // sendEmptyMessage only queues the code, so handleMessage runs on the
                        // handler's looper after this click returns and after the dialog is
                        // dismissed.
                        handler.sendEmptyMessage(CONFIRM);

                        dialogInterface.dismiss();
                    }
                })
                //set negative button
                .setNegativeButton(questionNoString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handler.sendEmptyMessage(CANCEL);

                        //user pressed "no", just dismiss the dialog
                        dialogInterface.dismiss();
                    }
                })
                .create();
    }

    /**
     * Wraps a message in an info toast event posted through EventBus.
     */
    private void showResult(String message) {
        EventBusUtils.post(OnShowToastEvent.fromMsg(message, CuteToast.INFO));
    }

    /**
     * A Handler built with the no-argument constructor binds to the looper of the thread that
     * creates it; it is created inside a menu click, so its messages arrive on the main thread. It
     * stores the item and the position captured when the delete option was chosen.
     */
    private class ConfirmDeletedItem extends Handler {
        private Integer position;
        private Object object;

        public ConfirmDeletedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            // The service is picked for every message, including CANCEL, although only CONFIRM
            // uses it.
            INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

            if (msg.what == CONFIRM) {
                try {
                    Comment comment = (Comment) object;
                    // deleteComment runs on a new thread; the list and the RecyclerView are
                    // updated afterwards on the UI thread of the context, which is cast to
                    // Activity.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                service.deleteComment(comment.getId());

                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // remove(Object) drops the first element equal to the
                                        // comment, while the notifications use the stored
                                        // position. For example, deleting index 2 of five items
                                        // leaves four, animates row 2 away and rebinds the rows
                                        // from index 2 on with their new indices.
                                        dataList.remove(comment);
                                        notifyItemRemoved(position);
                                        notifyItemRangeChanged(position, dataList.size());

                                        showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_delete_comment_success"));

                                        // The event carries both the comment id and its book id so
                                        // subscribers can update anything that counts comments per
                                        // book.
                                        EventBusUtils.post(new OnDeleteCommentEvent(comment.getId(), comment.getBookId()));

                                        try {
                                            // Resets the static recyclerView pool, dataList and
                                            // lastDocument of AllActivityFragment; any exception
                                            // here is swallowed so the toast and event above still
                                            // count as done.
                                            AllActivityFragment.recyclerView.getRecycledViewPool().clear();

                                            AllActivityFragment.dataList.clear();
                                            AllActivityFragment.lastDocument = null;
                                        } catch (Exception ex) {
                                            // do nothing
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // If deleteComment throws, the UI runnable is never posted, so the
                                // row stays in the list and no toast appears.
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


    /**
     * Wires the comment and like actions first, then writes both counters from the comment's
     * statistic.
     */
    private void checkAction(CommentViewHolder holder, Comment comment) {
        try {

            checkAddComment(holder, comment);
            checkAddLike(holder, comment);

            showActionResult(holder, comment);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * A null statistic, a null count, or a count of zero or below shows "0"; positive counts go
     * through NumberUtils.formatViewCount. The comment counter reads reviewCount and the like
     * counter reads favoriteCount.
     */
    private void showActionResult(CommentViewHolder holder, Comment comment) {
        try {
            if (comment.getStatistic() != null) {
                BookStatistic statistic = comment.getStatistic();
                if (statistic.getReviewCount() != null && statistic.getReviewCount() > 0) {
                    holder.txtNumOfComments.setText(NumberUtils.formatViewCount(statistic.getReviewCount()));
                } else {
                    holder.txtNumOfComments.setText("0");
                }
            } else {
                holder.txtNumOfComments.setText("0");
            }

            if (comment.getStatistic() != null) {
                BookStatistic statistic = comment.getStatistic();
                if (statistic.getFavoriteCount() != null && statistic.getFavoriteCount() > 0) {
                    holder.txtNumOfLiked.setText(NumberUtils.formatViewCount(statistic.getFavoriteCount()));
                } else {
                    holder.txtNumOfLiked.setText("0");
                }
            } else {
                holder.txtNumOfLiked.setText("0");
            }

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }

    }

    /**
     * Both the content text and the comment button open CommentDetailActivity with the id under
     * commentId; in review rows txtContent is hidden, so only the button is reachable there.
     */
    private void checkAddComment(CommentViewHolder holder, Comment comment) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("commentId", comment.getId());

                            final Intent intent = new Intent(context, CommentDetailActivity.class);
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                })).start();
            }
        };

        holder.txtContent.setOnClickListener(onClickListener);
        holder.layoutAddComment.setOnClickListener(onClickListener);
    }

    /**
     * The liked flag is the mere existence of a state record keyed HAS_COMMENT_LIKED_ plus the
     * comment id, read off the main thread; the button state and its listener are applied later on
     * the main looper.
     */
    private void checkAddLike(CommentViewHolder holder, Comment comment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String likeStateId = "HAS_COMMENT_LIKED_" + comment.getId();
                    boolean isLiked = (new StateRepository(MyApplication.getAppContext().getApplicationContext()).isExists(likeStateId));

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The lookup may finish after the holder was rebound to another
                            // comment or detached; skipping then keeps one comment's like state
                            // off another's row.
                            if (!isBoundTo(holder, comment)) {
                                return;
                            }
                            holder.btnLike.setLiked(isLiked);
                            // Both callbacks call the same method because handleLikeClick decides
                            // the direction from the stored flag, not from the button's new state.
                            holder.btnLike.setOnLikeListener(new OnLikeListener() {
                                @Override
                                public void liked(LikeButton likeButton) {
                                    handleLikeClick(holder, comment);
                                }

                                @Override
                                public void unLiked(LikeButton likeButton) {
                                    handleLikeClick(holder, comment);
                                }
                            });
                        }
                    });

                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();

        // Tapping anywhere in the like area simulates a click on the LikeButton, so it goes
        // through the same liked or unLiked callback.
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
     * Toggles a like from the stored flag. Example: a count of 7 with no stored flag gives 8, a
     * star event with delta +1 and an add-favourite event; with the flag present it gives 6, delta
     * -1 and a delete-favourite event. This method never writes the flag itself, it only posts
     * events.
     */
    private void handleLikeClick(CommentViewHolder holder, Comment comment) {
        try {
            String likeStateId = "HAS_COMMENT_LIKED_" + comment.getId();
            // Read on the calling thread, which is the main thread when reached through the
            // LikeButton callbacks.
            final boolean isLiked = (new StateRepository(MyApplication.getAppContext().getApplicationContext()).isExists(likeStateId));

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        long favoriteCount = 0L;
                        if (comment.getStatistic() != null && comment.getStatistic().getFavoriteCount() != null) {
                            favoriteCount = (long) comment.getStatistic().getFavoriteCount();
                        }

                        long newLikeCount = favoriteCount + (isLiked?-1:1);

                        // The event carries the old count and the delta, not the new count, along
                        // with the book id set just below.
                        OnAddCommentStarEvent onAddCommentStarEvent = new OnAddCommentStarEvent(
                                comment.getId()
                                , favoriteCount
                                , isLiked?-1:1
                        );
                        onAddCommentStarEvent.setBookId(comment.getBookId());

                        EventBusUtils.post(onAddCommentStarEvent);

                        // Posting again defers the count update until after this runnable ends, so
                        // the favourite event below is posted before the count text changes.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                BookStatistic statistic = comment.getStatistic();
                                // A missing statistic is created and attached so the new count
                                // stays on the model and survives later rebinds of this row.
                                if (statistic == null) {
                                    statistic = new BookStatistic();
                                    comment.setStatistic(statistic);
                                }
                                statistic.setFavoriteCount(newLikeCount);
                                holder.txtNumOfLiked.setText(NumberUtils.formatViewCount(comment.getStatistic().getFavoriteCount()));

                                // The button is set to the opposite of the stored flag, matching
                                // the direction of the count change above.
                                showLikeInfo(holder, !isLiked);
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        });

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
     * Uses identity rather than equals, and returns false when the holder has no adapter position,
     * the list is null or the position is past the end.
     */
    private boolean isBoundTo(CommentViewHolder holder, Comment comment) {
        int pos = holder.getAdapterPosition();
        return pos != RecyclerView.NO_POSITION && dataList != null && pos < dataList.size() && dataList.get(pos) == comment;
    }

    /**
     * Posts to the main looper, so it can be called from any thread.
     */
    private void showLikeInfo(CommentViewHolder holder, boolean isLiked) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                holder.btnLike.setLiked(isLiked);
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Hides the book card first so a recycled row never shows a stale book. With no book id the
     * card stays hidden; with a cached BOOK entry that has a cover it is shown at once; otherwise
     * fillBookInfoExtra loads it, so a BOOK entry lacking BOOK_COVER is looked up again.
     */
    private void checkBookInfo(CommentViewHolder holder, Comment comment) {
        try {

            holder.layoutBook.setVisibility(View.GONE);

            Map extras = comment.getExtras();

            // Same as isBlank: null, empty and whitespace-only ids all skip the card.
            if (!StringUtils.isNotBlank(comment.getBookId())) {
                return;
            }

            if (extras != null && MapUtils.getObject(extras, "BOOK") != null) {
                Map bookMap = (Map) extras.get("BOOK");

                if (MapUtils.getString(bookMap, "BOOK_COVER") == null) {
                    fillBookInfoExtra(holder, comment);
                } else {
                    showBookInfo(holder, comment);
                }
            } else {
                fillBookInfoExtra(holder, comment);
            }

        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }

    /**
     * getBoolean with a default of false copes with a null extras map and a missing key; a String
     * value is parsed as a boolean and a Number counts as true when non-zero.
     */
    private void checkUserVip(CommentViewHolder holder, Comment comment) {
        try {

            if (MapUtils.getBoolean(comment.getExtras(), "IS_PAID_USER", false)) {
                holder.imageUserVip.setVisibility(View.VISIBLE);
            } else {
                holder.imageUserVip.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Shows the card and hides the progress view, then fills title, author and cover from extras
     * BOOK; a null extras map throws here and is logged. A missing title or author becomes an
     * empty string.
     */
    private void showBookInfo(CommentViewHolder holder, Comment comment) {
        try {

            holder.layoutBook.setVisibility(View.VISIBLE);
            holder.layoutBookProgress.setVisibility(View.GONE);

            final Map bookMap = (Map) comment.getExtras().get("BOOK");

            if (MapUtils.getString(bookMap, "BOOK_NAME") != null) {
                holder.txtTitle.setText(MapUtils.getString(bookMap, "BOOK_NAME"));
            } else {
                holder.txtTitle.setText("");
            }

            if (MapUtils.getString(bookMap, "BOOK_AUTHOR") != null) {
                holder.txtAuthor.setText(MapUtils.getString(bookMap, "BOOK_AUTHOR"));
            } else {
                holder.txtAuthor.setText("");
            }

            if (MapUtils.getString(bookMap, "BOOK_COVER") != null) {
                try {
                    Glide.with(context)
                            .load(MapUtils.getString(bookMap, "BOOK_COVER"))
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgCover);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }

            // The id is read once and captured by the listener, which opens the book through
            // OpenBookService on tap.
            final String bookId = MapUtils.getString(bookMap, "BOOK_ID");
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBookCardView);

                    OpenBookService.getInstance().openBook(context, bookId);
                }
            };

            // Without a BOOK_ID the card is made non-clickable instead of opening a book with a
            // null id.
            if (MapUtils.getString(bookMap, "BOOK_ID") != null) {
                holder.layoutBookCardView.setClickable(true);
                holder.layoutBookCardView.setOnClickListener(onClickListener);
            } else {
                holder.layoutBookCardView.setClickable(false);
            }


        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Shows the progress view, then resolves the book on a new thread: first from a cached JSON
     * map stored per book id, otherwise from the service, saving the result to the cache. Either
     * way the copied extras gain BOOK and are applied on the main looper.
     */
    private void fillBookInfoExtra(CommentViewHolder holder, Comment comment) {
        holder.layoutBookProgress.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The comment's extras are replaced on the main looper with a copy that keeps
                    // earlier keys such as IS_PAID_USER and adds BOOK.
                    Map extras = comment.getExtras() != null ? new HashMap(comment.getExtras()) : new HashMap();

                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                    String bookCacheKey = "LAST_COMMENT_BOOK_DATA_" + comment.getBookId();
                    // The cache is keyed by book id alone, so after the first fetch every comment
                    // on the same book skips the network lookup.
                    if (stateRepository.isExists(bookCacheKey)) {
                        String bookJson = stateRepository.getValueById(bookCacheKey);
                        Map bookMap = JsonUtils.jsonToObject(bookJson, new TypeToken<Map>() {
                        });

                        extras.put("BOOK", bookMap);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The model is updated even when the row has moved on, so a later
                                // bind finds BOOK in extras and can show it without another
                                // lookup.
                                comment.setExtras(extras);
                                if (isBoundTo(holder, comment)) {
                                    showBookInfo(holder, comment);
                                }
                            }
                        });

                        return;
                    }

                    INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    // A single-id lookup; only the first returned book is used, and an empty
                    // result posts nothing, leaving the extras unchanged.
                    List<Book> books = service.getBooks(Arrays.asList(comment.getBookId()));

                    if (CollectionUtils.isEmpty(books) == false) {
                        Book b = books.get(0);
                        Map bookMap = new HashMap();
                        bookMap.put("BOOK_ID", b.getId());
                        bookMap.put("BOOK_NAME", b.getName());
                        // A book without an author gets an empty string, and the cover URL comes
                        // from BookCoverUtils.
                        bookMap.put("BOOK_AUTHOR", b.getAuthor() != null ? b.getAuthor().getName() : "");
                        bookMap.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(b));

                        extras.put("BOOK", bookMap);

                        // The map is cached before the UI update is posted, so a bind that runs
                        // right after can already hit the cache.
                        stateRepository.save(new RealmState(
                                bookCacheKey
                                , JsonUtils.objectToJson(bookMap)
                        ));

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                comment.setExtras(extras);
                                if (isBoundTo(holder, comment)) {
                                    showBookInfo(holder, comment);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("TAMARIND", e.getLocalizedMessage(), e);
                }
            }
        }).start();

    }

    /**
     * Only swaps the reference; it does not notify observers, so the caller must trigger a refresh
     * after calling it.
     */
    public void setDataList(List<Comment> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public void onViewRecycled(@NonNull CommentViewHolder holder) {
        try {
            super.onViewRecycled(holder);

            Glide.with(context).clear(holder.imgUserAvatar);
            Glide.with(context).clear(holder.imgAdminAvatar);
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception ex) {
            Log.e("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
