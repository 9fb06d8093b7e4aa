/*
 * Shows a list of Book objects as book_item rows in a RecyclerView, with TopViewHolder holding
 * each row's views. onBindViewHolder fills in the title, the author, up to three category chips,
 * the Glide cover, labels and counts, then sizes the cover from the screen width and orientation.
 * Tapping a row stores the book as JSON state and opens BookDetailActivity from a worker thread.
 * After setInFavouriteScreen(true), a long press opens a popup menu that changes the reading
 * status or deletes the favourite after a confirmation dialog. Remote calls run on new threads,
 * and their results are announced through EventBusUtils events.
 */
package com.nortazo.tamarind.ui.home.top.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.BookDetailActivity;
import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.ReadingStatus;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.event.OnChangeFavouriteBookReadingStatusEvent;
import com.nortazo.tamarind.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.activity.bookdetail.category.flex.MiniFlexCategoryAdapter;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.DateTimeUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LabelBookTypeUtils;
import com.nortazo.tamarind.utils.LabelHotUtils;
import com.nortazo.tamarind.utils.LabelStatusUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.NumberUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public class TopAdapter extends RecyclerView.Adapter<TopViewHolder> {

    /**
     * These are the Message.what codes that newAskOption's buttons send to its Handler;
     * ConfirmDeletedItem acts only on CONFIRM.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    /**
     * Caps the category chips per row: prepareCategoryList cuts a list of five supplement
     * categories down to its first three.
     */
    public static final int MAX_CATEGORY_SIZE = 3;

    private LayoutInflater mInflater;
    /**
     * Used for Glide, dialogs, popup menus and starting activities; resize casts it to Activity,
     * so a non-Activity context makes every bind fail into the outer catch.
     */
    private Context context;

    /**
     * Stored by reference, not copied, so a confirmed deletion removes the book from the caller's
     * own list; a null list gives zero items.
     */
    private List<Book> dataList;
    private AlertDialog progressDialog;
    /**
     * Both flags only toggle layoutTime and layoutFavourite at bind time; by default the time is
     * hidden and the favourite count is shown.
     */
    private boolean showTime = false;
    private boolean showFavourite = true;

    /**
     * Gates the long-press menu and the position tag it reads; both are attached only while this
     * is true.
     */
    private boolean isInFavouriteScreen = false;

    /**
     * Keeps the field defaults: time hidden, favourite count shown, no long-press menu.
     */
    public TopAdapter(Context context, List<Book> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    public TopAdapter(Context context, List<Book> dataList, boolean showTime, boolean showFavourite) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        this.showTime = showTime;
        this.showFavourite = showFavourite;
    }

    @Override
    public TopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed only for its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_item, parent, false);
        return new TopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TopViewHolder holder, int position) {
        // Any failure here is logged and the rest of the bind is skipped, so a recycled row can
        // keep values from the book it showed before.
        try {
            Book book = dataList.get(position);
            // A null name or author clears the text rather than leaving it alone, because a
            // recycled holder would otherwise still show the previous book.
            if (book.getName() != null) {
                holder.txtTitle.setText(book.getName());
            } else {
                holder.txtTitle.setText("");
            }

            if (book.getAuthor() != null) {
                holder.txtAuthor.setText(book.getAuthor().getName());
            } else {
                holder.txtAuthor.setText("");
            }

            initCategory(holder, book);

            // The cover load has its own catch so a Glide failure does not stop the labels,
            // listeners and sizing that follow.
            try {
                Glide.with(context).
                        load(BookCoverUtils.getCoverUrl(book)).
                        apply(GlideConst.defaultRequestOptions()).
                        placeholder(R.drawable.default_image).
                        error(R.drawable.default_image).
                        fallback(R.drawable.default_image).
                        into(holder.imgCover);
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }

            // The Full badge shows only for story_epub with status "Full" in any letter case;
            // every other case hides it explicitly so recycled rows lose it.
            if (BookType.story_epub == book.getBookType()) {
                if ("Full".equalsIgnoreCase(book.getStatus())) {
                    holder.imgFullLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.imgFullLabel.setVisibility(View.GONE);
                }
            } else {
                holder.imgFullLabel.setVisibility(View.GONE);
            }

            // A missing statistic or count shows "0" rather than an empty field.
            if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
                holder.txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount()));
            } else {
                holder.txtFavourite.setText("0");
            }

            if (book.getTime() != null) {
                holder.txtTime.setText(DateTimeUtils.formatTime(book.getTime(), Const.YYYYMMDDHHSS));
            } else {
                holder.txtTime.setText("");
            }

            // The book is written under LAST_BOOK_NAVIGATE before the detail activity starts, and
            // both steps run on a new thread after the tap animation begins; failures are only
            // logged.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBook);

                    progressDialog = new SpotsDialog(context, R.style.Custom);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("bookId", book.getId());

                                new StateRepository(MyApplication.getAppContext().getApplicationContext()).save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                                Intent intent = new Intent(context, BookDetailActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();
                }
            };

            holder.layoutBook.setOnClickListener(clickListener);

            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        // The position comes from the tag set at bind time, not from the captured
                        // position, so rows rebound after a deletion report their current index.
                        final int myPosition = ((Integer) v.getTag());
                        final Object myObject = dataList.get(myPosition);

                        PopupMenu popup = new PopupMenu(context, holder.layoutBook);
                        popup.getMenuInflater().inflate(R.menu.book_favourite_options_menu, popup.getMenu());

                        // Hides the menu entry that matches the book's current reading status.
                        adjustPopupMenu(popup, book);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    case R.id.btnMarkAsRead:
                                        markAsRead(popup, book);
                                        break;
                                    case R.id.btnMarkAsUnRead:
                                        markAsUnread(popup, book);
                                        break;
                                    case R.id.btnMarkAsReading:
                                        markAsReading(popup, book);
                                        break;
                                    case R.id.btnDelete:
                                        // Nothing is deleted yet: the dialog's Yes button sends
                                        // CONFIRM to a ConfirmDeletedItem that holds this book and
                                        // index.
                                        newAskOption(new ConfirmDeletedItem(myObject, myPosition)).show();
                                        break;
                                }
                                // Returning true marks the menu click as handled.
                                return true;
                            }
                        });

                        popup.show();
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                    // Returning true consumes the long press, so the row's normal click listener
                    // is not fired as well.
                    return true;
                }
            };

            // Outside the favourite screen, neither the long-click listener nor the tag is set
            // here.
            if (isInFavouriteScreen) {
                holder.layoutBook.setOnLongClickListener(longClickListener);
                holder.layoutBook.setTag(position);
            }

            // Sizes are recomputed on every bind from the current screen width and orientation.
            resize(holder);
            resizeLayout(holder);

            LabelHotUtils.customizeLabelBookItem(book, holder.layoutLabelHot);
            LabelStatusUtils.customizeLabelBookItem(book, holder.layoutLabelStatus);
            LabelBookTypeUtils.customizeLabelBookItem(book, holder.layoutIconType);

            holder.layoutFavourite.setVisibility(showFavourite ? View.VISIBLE : View.GONE);
            holder.layoutTime.setVisibility(showTime ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Reads READING_STATUS from the book's extras, defaulting to ALL when the key or the map is
     * missing. ALL shows all three status entries, and each other status hides only its own entry.
     * A string that is not a ReadingStatus name makes valueOf throw; that is caught and logged,
     * and the menu stays as inflated.
     */
    private void adjustPopupMenu(PopupMenu popup, Book book) {
        try {
            Map tmpExtras = new HashMap();
            if (book.getExtras() != null) {
                tmpExtras = book.getExtras();
            }
            // Example: extras {"READING_STATUS": "READ"} gives READ, which hides "mark as read"
            // and leaves "unread" and "reading" visible.
            ReadingStatus readingStatus = ReadingStatus.valueOf(MapUtils.getString(tmpExtras, "READING_STATUS", ReadingStatus.ALL.name()));

            MenuItem btnMarkAsRead = popup.getMenu().findItem(R.id.btnMarkAsRead);
            MenuItem btnMarkAsUnRead = popup.getMenu().findItem(R.id.btnMarkAsUnRead);
            MenuItem btnMarkAsReading = popup.getMenu().findItem(R.id.btnMarkAsReading);

            switch (readingStatus) {
                case ALL ->  {
                    btnMarkAsRead.setVisible(true);
                    btnMarkAsUnRead.setVisible(true);
                    btnMarkAsReading.setVisible(true);
                }
                case READ ->  {
                    btnMarkAsRead.setVisible(false);
                    btnMarkAsUnRead.setVisible(true);
                    btnMarkAsReading.setVisible(true);
                }
                case READING ->  {
                    btnMarkAsRead.setVisible(true);
                    btnMarkAsUnRead.setVisible(true);
                    btnMarkAsReading.setVisible(false);
                }
                case UNREAD ->  {
                    btnMarkAsRead.setVisible(true);
                    btnMarkAsUnRead.setVisible(false);
                    btnMarkAsReading.setVisible(true);
                }
                default -> {
                }
            }
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a new wrapping flexbox layout manager and a new MiniFlexCategoryAdapter on every
     * bind, replacing whatever adapter the holder had from a previous book.
     */
    private void initCategory(TopViewHolder holder, Book book) {
        FlexboxLayoutManager categoryLayoutManager = new FlexboxLayoutManager(context);
        categoryLayoutManager.setFlexWrap(FlexWrap.WRAP);

        holder.recyclerViewCategory.setLayoutManager(categoryLayoutManager);

        prepareCategoryList(holder, book);

        holder.recyclerViewAdapterCategory = new MiniFlexCategoryAdapter(context, holder.dataListCategory);

        holder.recyclerViewCategory.setAdapter(holder.recyclerViewAdapterCategory);
    }

    /**
     * story_epub, summary_epub, audio and comic books all take their supplement categories; every
     * other type, null included, takes the single main category. The result goes into
     * holder.dataListCategory, not a return value.
     */
    private void prepareCategoryList(TopViewHolder holder, Book book) {
        List<Category> result = new ArrayList<>();

        if (BookType.story_epub == book.getBookType()) {
            result.addAll(book.getSupplementCategories());
        } else if (BookType.summary_epub == book.getBookType()) {
            result.addAll(book.getSupplementCategories());
        } else if (BookType.audio == book.getBookType()) {
            result.addAll(book.getSupplementCategories());
        } else if (BookType.comic == book.getBookType()) {
            result.addAll(book.getSupplementCategories());
        } else {
            result.add(book.getCategory());
        }

        // subList returns a view backed by result, not a copy; for example, four categories keep
        // indexes 0 to 2.
        holder.dataListCategory = result.size() > MAX_CATEGORY_SIZE ? result.subList(0, MAX_CATEGORY_SIZE) : result;
    }

    /**
     * Cover width is (screen width − 30) divided by a column count: 3 on a phone in portrait, 5 on
     * a phone in landscape, 6 on a tablet in portrait and 10 on a tablet in landscape. Example: a
     * 1080 px phone in portrait gives (1080 − 30) / 3 = 350, then a height of (int)(350 × 20.5 /
     * 14.5) = 494.
     */
    private void resize(TopViewHolder holder) {
        int width = (UIUtils.getScreenWidth((Activity) context) - 30) / 3;
        if (UIUtils.isTablet(context)) {
            if (UIUtils.isLandscape(context)) {
                width = (UIUtils.getScreenWidth((Activity) context) - 30) / 10;
            } else {
                width = (UIUtils.getScreenWidth((Activity) context) - 30) / 6;
            }

        } else {
            if (UIUtils.isLandscape(context)) {
                width = (UIUtils.getScreenWidth((Activity) context) - 30) / 5;
            }
        }

        // keep the cover at a 14.5:20.5 aspect ratio
        int height = (int) (width * (20.5 / 14.5));

        holder.cardViewImage.getLayoutParams().width = width;
        holder.cardViewImage.getLayoutParams().height = height;
        holder.cardViewImage.requestLayout();

        // The hot label is kept 60 px narrower than the cover, 290 px in the 350 px example.
        holder.txtLabelHot.setMaxWidth(width - 60);
        holder.txtLabelHot.requestLayout();
    }

    /**
     * Splits the row between the cover column and the info column with horizontal weights read
     * from integer resources, using the landscape resources in landscape.
     */
    private void resizeLayout(TopViewHolder holder) {
        LinearLayout layoutImage = holder.layoutImage;
        LinearLayout layoutInfo = holder.layoutInfo;

        if (UIUtils.isLandscape(context)) {
            layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_image_weight_landscape)));
            layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_info_weight_landscape)));
        } else {
            layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_image_weight)));
            layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_info_weight)));
        }
    }

    /**
     * Only builds the dialog; the caller shows it. The three texts are looked up by resource name
     * through MainActivity.mainActivityInstance. Yes sends CONFIRM and No sends CANCEL to the
     * handler, and each button then dismisses the dialog.
     */
    private AlertDialog newAskOption(final Handler handler) {
        String msgAskForDelete = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        String msgAskForDeleteYes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String msgAskForDeleteNo = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");
        return new AlertDialog.Builder(context)
                .setMessage(msgAskForDelete)
                .setPositiveButton(msgAskForDeleteYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }
                })

                .setNegativeButton(msgAskForDeleteNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                })

                .create();
    }

    /**
     * On CONFIRM, the item is deleted remotely on a worker thread. The removal from the list, the
     * notifications and the event happen only after the remote delete returns.
     */
    private class ConfirmDeletedItem extends Handler {
        /**
         * object is cast to Book on CONFIRM; position is the index at the time of the long press
         * and is used only for the change notifications.
         */
        private Object object;
        private Integer position;

        public ConfirmDeletedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            // CANCEL and any other code are ignored, so the list stays as it is.
            if (msg.what == CONFIRM) {
                try {
                    Book book = (Book)object;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The delete uses the current user's id and the book id; if this
                                // throws, the UI step below is never posted and the row stays in
                                // the list.
                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).deleteFavouriteBook(UserService.getInstance().getCurrentUser().getId(), book.getId());
                                MainActivity.mainActivityInstance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This runs on the UI thread because RecyclerView
                                        // notifications must come from the main thread.
                                        // This removes by equality, not by index.
                                        dataList.remove(book);
                                        notifyItemRemoved(position);
                                        // Rebinding the rows from the removed index onward
                                        // refreshes their position tags, which later long presses
                                        // read.
                                        notifyItemRangeChanged(position, dataList.size());

                                        // The event carries only the deleted book's id.
                                        EventBusUtils.post(new OnDeleteBookFavouriteEvent(book.getId()));
                                    }
                                });
                            } catch (Exception e) {
                                Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }
    }

    // read
    private void markAsRead(final PopupMenu popup, final Book book) {
        try {
            // On a new thread, sets the remote status to READ, posts a success toast event and a
            // status-change event, then puts READ into the extras map and re-runs adjustPopupMenu
            // on that map.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If the remote update throws, no events are posted and the menu is not
                        // adjusted.
                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).updateReadingStatusFavouriteBook(UserService.getInstance().getCurrentUser().getId(), book.getId(), ReadingStatus.READ.name());

                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_reading_status_change_to_read", CuteToast.SUCCESS));
                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());

                        Map tmpExtras = new HashMap();
                        if (book.getExtras() != null) {
                            tmpExtras = book.getExtras();
                        }
                        tmpExtras.put("READING_STATUS", ReadingStatus.READ.name());
                        adjustPopupMenu(popup, book);
                    } catch (Exception e) {
                        Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    // unread
    private void markAsUnread(final PopupMenu popup, final Book book) {
        try {
            // Follows the same steps as markAsRead, with UNREAD and its own toast message.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failure here skips both events and the extras update.
                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).updateReadingStatusFavouriteBook(UserService.getInstance().getCurrentUser().getId(), book.getId(), ReadingStatus.UNREAD.name());

                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_reading_status_change_to_unread", CuteToast.SUCCESS));

                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());

                        Map tmpExtras = new HashMap();
                        if (book.getExtras() != null) {
                            tmpExtras = book.getExtras();
                        }
                        tmpExtras.put("READING_STATUS", ReadingStatus.UNREAD.name());
                        adjustPopupMenu(popup, book);
                    } catch (Exception e) {
                        Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    // reading
    private void markAsReading(final PopupMenu popup, final Book book) {
        try {
            // Follows the same steps as markAsRead, with READING and its own toast message.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failure here skips both events and the extras update.
                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).updateReadingStatusFavouriteBook(UserService.getInstance().getCurrentUser().getId(), book.getId(), ReadingStatus.READING.name());
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_reading_status_change_to_reading", CuteToast.SUCCESS));
                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());

                        Map tmpExtras = new HashMap();
                        if (book.getExtras() != null) {
                            tmpExtras = book.getExtras();
                        }
                        tmpExtras.put("READING_STATUS", ReadingStatus.READING.name());
                        adjustPopupMenu(popup, book);
                    } catch (Exception e) {
                        Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Only replaces the reference; no change notification is sent from here.
     */
    public void setDataList(List<Book> dataList) {
        this.dataList = dataList;
    }

    /**
     * Takes effect for rows bound after the call.
     */
    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    /**
     * Takes effect for rows bound after the call.
     */
    public void setShowFavourite(boolean showFavourite) {
        this.showFavourite = showFavourite;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * Takes effect for rows bound after the call; rows already bound keep their current listeners.
     */
    public void setInFavouriteScreen(boolean inFavouriteScreen) {
        isInFavouriteScreen = inFavouriteScreen;
    }

    @Override
    public void onViewRecycled(TopViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // Clearing the Glide target stops a late response from loading the previous book's
            // cover into a reused ImageView.
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
