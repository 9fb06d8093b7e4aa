/*
 * Binds a list of books as cover cards in a RecyclerView, where some slots can be native ad
 * templates instead of books. Each book's view type is read from the Book itself, and
 * onBindViewHolder branches on it: book rows get title, author, cover, labels, an optional
 * reading-progress ring and click handlers, while ad rows load a native ad. A tap opens either a
 * quick-view bottom sheet or the book detail screen. In the favourite screen a long press opens a
 * menu that deletes the book or changes its reading status; each change calls the remote service
 * on a background thread and then posts events.
 */
package com.nortazo.tamarind.ui.favourite.listview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.BookDetailActivity;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookItemSpanSize;
import com.nortazo.tamarind.model.BookItemType;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.ListItemSizeTypeEnum;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.ReadingStatus;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.event.OnChangeFavouriteBookReadingStatusEvent;
import com.nortazo.tamarind.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.r23.R23Helper;
import com.nortazo.tamarind.r23.R23ServerHolder;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.HomeSettingService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.activity.bookdetail.BookQuickViewBottomDialog;
import com.nortazo.tamarind.ui.activity.bookdetail.BookQuickViewBottomDialogService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LabelBookTypeUtils;
import com.nortazo.tamarind.utils.LabelHotUtils;
import com.nortazo.tamarind.utils.LabelStatusUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.NativeAdsUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.readium.r2.testapp.bookshelf.BookUtils;

public class FavouriteAdapter extends RecyclerView.Adapter<FavouriteViewHolder> {

    /**
     * Message codes that the delete dialog sends to ConfirmDeletedItem; only CONFIRM starts a
     * delete.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;
    /**
     * Spacing that calcItemType uses for ad slots: with ads enabled, positions 15, 30, 45 and so
     * on become ad slots, and position 0 never does.
     */
    public static final int ADS_ITEMS_STEP = 15;

    private LayoutInflater mInflater;
    private List<Book> dataList = null;
    /**
     * Used for Glide, popups, dialogs and starting activities. resize casts it to Activity and the
     * progress lookup casts it to LifecycleOwner, so it must be both for those steps to work.
     */
    private Context context = null;
    /**
     * Chooses the width formula in resize; the constructors that don't take a size type keep
     * SCREEN_1_3.
     */
    private ListItemSizeTypeEnum sizeType = ListItemSizeTypeEnum.SCREEN_1_3;
    private AlertDialog progressDialog = null;
    private boolean showCurrentProgress = false;
    /**
     * Turns on the long-press menu and turns off the quick view on tap. It is read at bind time,
     * so setInFavouriteScreen must be called before rows are bound for it to take effect.
     */
    private boolean isInFavouriteScreen = false;

    /**
     * Each of the three constructors sets one option; every other option keeps its field default.
     */
    public FavouriteAdapter(Context context, List<Book> dataList) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    public FavouriteAdapter(Context context, List<Book> dataList, ListItemSizeTypeEnum sizeType) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        this.sizeType = sizeType;
    }

    public FavouriteAdapter(Context context, List<Book> dataList,
            boolean showCurrentProgress) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        this.showCurrentProgress = showCurrentProgress;
    }

    @NonNull
    @Override
    public FavouriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Book rows and ad rows share one layout that holds both the book card and the ad
        // template, and binding shows one and hides the other.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.book_item_favourite, parent, false);
        FavouriteViewHolder holder = new FavouriteViewHolder(view);
        // Stored because onBindViewHolder branches on the holder's type rather than asking the
        // adapter again.
        holder.viewType = viewType;
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final FavouriteViewHolder holder,
            @SuppressLint("RecyclerView") final int position) {

        try {
            // Get the book data.
            final Book book = dataList.get(position);

            if (holder.viewType == BookItemType.ITEM_NORMAL) {
                // With the ad setting on, this shows the card and hides the ad template. With it
                // off, both keep the visibility they were inflated with.
                if (ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_BOOK_ITEM")) {
                    holder.cardViewBook.setVisibility(View.VISIBLE);
                    holder.nativeAdsTemplateViewBookItem.setVisibility(View.GONE);
                }

                // Set the book data to the view holder.
                if (null != book.getName()) {
                    holder.txtTitle.setText(book.getName());
                } else {
                    holder.txtTitle.setText("");
                }
                if (null != book.getAuthor()) {
                    holder.txtAuthor.setText(book.getAuthor().getName());
                } else {
                    holder.txtAuthor.setText("");
                }
                try {
                    // Any failure to start the load is logged and the row is still bound. The same
                    // default image covers loading, error and a null URL.
                    Glide.with(context).load(BookCoverUtils.getCoverUrl(book))
                            .diskCacheStrategy(GlideConst.defaultDiskCacheStrategy())
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgCover);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }

                // Resize the view holder to fit the screen based on the device.
                resize(holder);

                // Set the full label if the book is a story_epub and the status is Full.
                if (BookType.story_epub == book.getBookType()) {
                    if ("Full".equalsIgnoreCase(book.getStatus())) {
                        holder.imgFullLabel.setVisibility(View.VISIBLE);
                    } else {
                        holder.imgFullLabel.setVisibility(View.GONE);
                    }
                } else {
                    holder.imgFullLabel.setVisibility(View.GONE);
                }

                // Set the current progress of the book.
                if (!showCurrentProgress) {
                    // Hidden outright when progress display is off, so no repository or reader
                    // lookup is made.
                    holder.circularProgressLayout.setVisibility(View.GONE);
                } else {
                    // The lookup is posted to the main looper and runs 1000 ms later; the holder
                    // captured here is the one updated when the result arrives.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                StateRepository stateRepository = new StateRepository(
                                        MyApplication.getAppContext().getApplicationContext());
                                // The file hash is stored as text under BOOK_FILE_HASH_CODE_ plus
                                // the book id. A missing or non-numeric value makes Long.valueOf
                                // throw, and the outer catch then hides the ring.
                                long mBookFileHashCode = Long.valueOf(
                                        stateRepository.getValueById(
                                                "BOOK_FILE_HASH_CODE_" + book.getId()));
                                // The cast needs the adapter's context to be a LifecycleOwner; if
                                // it is not, the ClassCastException is caught and the ring stays
                                // hidden.
                                BookUtils bookUtils = new BookUtils((LifecycleOwner) context,
                                        R23ServerHolder.getInstance().getR23App(),
                                        R23Helper.getInstance().getResultLauncher());
                                // getProgression reports back through this Handler. Only what == 0
                                // with a non-null Double is treated as a result, and anything else
                                // returns false and leaves the ring unchanged.
                                bookUtils.getProgression(mBookFileHashCode, new Handler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(@NonNull Message msg) {
                                        try {
                                            if (msg.what == 0 && msg.obj != null) {
                                                // msg.obj returned from @BookUtils.getProgression
                                                Double progress = (Double) msg.obj;
                                                // The result is a fraction that is scaled to
                                                // percent: 0.42 becomes 42.0, and the ring shows 42
                                                // of 100. A result of 0 or below hides the ring.
                                                progress *= 100D;
                                                if (progress > 0D) {
                                                    holder.circularProgressLayout
                                                            .setVisibility(View.VISIBLE);
                                                    holder.circularProgress.setProgress(progress, 100D);
                                                } else {
                                                    holder.circularProgressLayout
                                                            .setVisibility(View.GONE);
                                                }
                                                return true;
                                            }
                                        } catch (Exception e) {
                                            holder.circularProgressLayout
                                                    .setVisibility(View.GONE);
                                            Log.e("TAMARIND",
                                                    e.getLocalizedMessage(), e);
                                        }
                                        return false;
                                    }
                                }));
                            } catch (Exception e) {
                                holder.circularProgressLayout
                                        .setVisibility(View.GONE);
                            }
                        }
                    }, 1000);
                }

                // The tap runs its work on a new thread, so the checks and the state save stay off
                // the UI thread.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Animation when the user clicks the icon.
                        AlphaAnimationUtils.start(holder.layoutBookParent);

                        progressDialog = new SpotsDialog(context, R.style.Custom);

                        // Start a new thread to navigate to the book detail.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Check if the copyright is filtered.
                                    if (!ConfigCacheService
                                            .isFilterCopyright(AppUtils.getVersion())
                                            && !isInFavouriteScreen
                                            && HomeSettingService.getEnableQuickView()) {

                                        // Show the book quick view bottom dialog.
                                        BookQuickViewBottomDialog bottomDialog = new BookQuickViewBottomDialog(
                                                context, book);
                                        BookQuickViewBottomDialogService.getInstance()
                                                .show(context, bottomDialog);
                                    } else {
                                        // The detail screen gets only the book id in its extras;
                                        // the whole book is saved as JSON beforehand.
                                        Bundle bundle = new Bundle();

                                        bundle.putString("bookId", book.getId());

                                        // Save the last book navigated to.
                                        StateRepository stateRepository = new StateRepository(
                                                MyApplication.getAppContext().getApplicationContext());
                                        // Saved under LAST_BOOK_NAVIGATE before the activity
                                        // starts, so the full book record is stored by the time
                                        // the detail screen opens.
                                        stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE",
                                                JsonUtils.objectToJson(book)));

                                        // Navigate to the book detail.
                                        Intent intent = new Intent(context, BookDetailActivity.class);
                                        intent.putExtras(bundle);
                                        context.startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        }).start();
                    }
                };
                // The same listener is reattached on every bind, so it always captures the book
                // for the current position.
                holder.layoutBook.setOnClickListener(onClickListener);

                View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            // The position comes from the view tag set at bind time rather than
                            // the captured position, so it follows rebinding after a delete.
                            final int position = (int) v.getTag();
                            final Object object = dataList.get(position);

                            final PopupMenu popup = new PopupMenu(context,
                                    holder.layoutBook);
                            popup.getMenuInflater().inflate(
                                    R.menu.book_favourite_options_menu, popup.getMenu());

                            // Adjust the menu item visibility based on the book
                            // reading status.
                            adjustPopupMenu(popup, book);

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @SuppressLint({"ResourceType", "NonConstantResourceId"})
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Delete asks for confirmation first. The three status items
                                    // act at once on the captured book and pass the popup along so
                                    // it can be adjusted afterwards.
                                    switch (item.getItemId()) {
                                        case R.id.btnDelete:
                                            // A new ConfirmDeletedItem is made on the main thread
                                            // inside this listener, so its Handler is tied to the
                                            // main looper and gets the dialog's CONFIRM or CANCEL
                                            // there.
                                            newAskOption(new ConfirmDeletedItem(object, position)).show();
                                            break;
                                        case R.id.btnMarkAsRead:
                                            markAsRead(popup, book);
                                            break;
                                        case R.id.btnMarkAsUnRead:
                                            markAsUnread(popup, book);
                                            break;
                                        case R.id.btnMarkAsReading:
                                            markAsReading(popup, book);
                                            break;
                                    }
                                    return true;
                                }
                            });

                            popup.show();
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                };
                // Outside the favourite screen no long-press listener or tag is set, so the menu
                // can't be opened.
                if (isInFavouriteScreen) {
                    holder.layoutBook.setOnLongClickListener(onLongClickListener);
                    holder.layoutBook.setTag(position);
                }

                // Labels are applied after sizing and the progress setup; each helper decides from
                // the book what its label view shows.
                LabelHotUtils.customizeLabel(book, holder.layoutLabelHot);
                LabelStatusUtils.customizeLabelBookFavourite(book, holder.layoutLabelStatus);
                LabelBookTypeUtils.customizeLabelBookFavourite(book, holder.layoutIconType);
            } else {
                // Ad rows hide the book card and load a fresh native ad each time they are bound,
                // using an ad unit id picked by NativeAdsUtils.
                holder.cardViewBook.setVisibility(View.GONE);
                holder.nativeAdsTemplateViewBookItem.setVisibility(View.VISIBLE);

                AdLoader adLoader = new AdLoader.Builder(MyApplication.getAppContext(),
                        NativeAdsUtils.randomAdsId(context))
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd nativeAd) {
                                try {
                                    // The template background is set to the app's foreground
                                    // colour before the ad is attached, so the ad shows with that
                                    // style.
                                    ColorDrawable colorDrawable =
                                            new ColorDrawable(MyApplication.getAppContext().getColor(R.color.colorForeground));
                                    NativeTemplateStyle styles = new
                                            NativeTemplateStyle.Builder().withMainBackgroundColor(colorDrawable).build();
                                    holder.nativeAdsTemplateViewBookItem.setStyles(styles);
                                    holder.nativeAdsTemplateViewBookItem.setNativeAd(nativeAd);
                                } catch (Exception e) {
                                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        })
                        .build();

                // A default request with no extra targeting; the result arrives in the listener
                // above.
                AdRequest adRequest = new AdRequest.Builder().build();
                adLoader.loadAd(adRequest);
            }
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Shows the three status items and then hides the one that matches the book's current status,
     * read from its extras. If there is no status, or it is ALL, all three stay visible.
     */
    private void adjustPopupMenu(PopupMenu popupMenu, Book book) {
        try {
            Map<String, Object> extras = book.getExtras();
            if (null == extras) {
                extras = new HashMap<>();
            }
            // A missing extras map or key counts as ALL.
            String readingStatusValue = MapUtils.getString(extras,
                    "READING_STATUS", ReadingStatus.ALL.name());
            // An unknown status string makes valueOf throw IllegalArgumentException. The catch
            // logs it, and the menu keeps the visibility it was inflated with.
            ReadingStatus readingStatus = ReadingStatus.valueOf(readingStatusValue);

            MenuItem btnMarkAsRead = popupMenu.getMenu().findItem(R.id.btnMarkAsRead);
            MenuItem btnMarkAsUnRead = popupMenu.getMenu().findItem(R.id.btnMarkAsUnRead);
            MenuItem btnMarkAsReading = popupMenu.getMenu().findItem(R.id.btnMarkAsReading);
            // Example: a book whose status is READ gets Mark as unread and Mark as reading, with
            // Mark as read hidden.
            switch (readingStatus) {
                case ALL:
                    btnMarkAsRead.setVisible(true);
                    btnMarkAsUnRead.setVisible(true);
                    btnMarkAsReading.setVisible(true);
                    break;
                case READ:
                    btnMarkAsRead.setVisible(false);
                    btnMarkAsUnRead.setVisible(true);
                    btnMarkAsReading.setVisible(true);
                    break;
                case UNREAD:
                    btnMarkAsRead.setVisible(true);
                    btnMarkAsUnRead.setVisible(false);
                    btnMarkAsReading.setVisible(true);
                    break;
                case READING:
                    btnMarkAsRead.setVisible(true);
                    btnMarkAsUnRead.setVisible(true);
                    btnMarkAsReading.setVisible(false);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Works out one cover width from screen width, device class, orientation and sizeType, derives
     * the height from it, and writes both into the layout params of the image and the card.
     */
    private void resize(@NonNull FavouriteViewHolder holder) {
        // Screen width utils.
        int screenWidth = UIUtils.getScreenWidth((Activity) context);
        int marginSpace = 30;

        // This is the default for phone portrait with SCREEN_1_3, and for any sizeType the
        // branches below don't match. Example: screenWidth 1080 gives (1080 - 30) / 3 = 350.
        int newImgWidth = (screenWidth - marginSpace) / 3;
        if (UIUtils.isTablet(context)) {
            if (UIUtils.isLandscape(context)) {
                if (sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                    // Tablet landscape, SCREEN_1_3 example: 2000 * 1.2 / 10 = 240, minus 10 gives
                    // 230.
                    newImgWidth = (int) (screenWidth * 1.2 / 10.0) - 10;
                } else if (sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                    newImgWidth = (int) (screenWidth * 1.25 / 10.0) - 10;
                }
            } else {
                if (sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                    newImgWidth = (int) (screenWidth * 1.85 / 10.0) - 10;
                } else if (sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                    newImgWidth = (int) (screenWidth * 1.9 / 10.0) - 10;
                }
            }
        } else {
            // Adjust the width 1/3 or 1/6 for phone.
            if (UIUtils.isLandscape(context)) {
                if (sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                    // Phone landscape, SCREEN_1_3: a sixth of the width after the margin; 2000
                    // gives (2000 - 30) / 6 = 328.
                    newImgWidth = (screenWidth - marginSpace) / 6;
                } else if (sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                    newImgWidth = (int) (screenWidth * 1.6 / 10.0) - 10;
                }
            } else {
                if (sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                    // Phone portrait, SCREEN_2_7_10 example: 1080 * 3.2 / 10 = 345.6, truncated to
                    // 345, minus 10 gives 335.
                    newImgWidth = (int) (screenWidth * 3.2 / 10.0) - 10;
                }
            }
        }
        // Height keeps a fixed 20.5 : 14.5 ratio to the width, truncated. Width 350 gives 7175 /
        // 14.5 = 494.8, so the height is 494.
        int newImgHeight = (int) (newImgWidth * 20.5 / 14.5);

        holder.layoutImage.getLayoutParams().width = newImgWidth;
        holder.layoutImage.getLayoutParams().height = newImgHeight;
        holder.layoutImage.requestLayout();

        holder.layoutBookParent.getLayoutParams().width = newImgWidth;
        // The parent is 70 taller than the image, leaving room below the cover; with width 350 it
        // becomes 350 by 564.
        holder.layoutBookParent.getLayoutParams().height = newImgHeight + 70;
        holder.layoutBookParent.requestLayout();
    }

    @Override
    public int getItemViewType(int position) {
        // Any failure, such as a null list or an out-of-range position, falls back to a normal
        // book row.
        try {
            Book book = dataList.get(position);
            return book.getViewType();
        } catch (Exception e) {
            return BookItemType.ITEM_NORMAL;
        }
    }

    /**
     * Gives the view type for a list position. When the ad setting is off or its lookup throws,
     * the result is always ITEM_NORMAL. Otherwise every non-zero multiple of ADS_ITEMS_STEP is an
     * ad slot: 0 and 14 are books, 15 is an ad.
     */
    public static int calcItemType(int position) {
        try {
            if (!ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_BOOK_ITEM")) {
                return BookItemType.ITEM_NORMAL;
            }

            if (position != 0 && position % ADS_ITEMS_STEP == 0) {
                return BookItemType.ITEM_WITH_ADS;
            }
        } catch (Exception e) {
            // Fall back to a book item.
        }
        return BookItemType.ITEM_NORMAL;
    }

    /**
     * Builds, without showing, a yes/no dialog whose message and button labels come from string
     * resources looked up by name through MainActivity.mainActivityInstance.
     */
    private AlertDialog newAskOption(final Handler mHandlerShow) {
        String title_ask_for_delete = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete");
        String title_ask_for_delete_yes = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete_yes");
        String title_ask_for_delete_no = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete_no");

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(title_ask_for_delete)
                .setPositiveButton(title_ask_for_delete_yes, new DialogInterface.OnClickListener() {

                    // Sends CONFIRM to the handler, then dismisses the dialog; the handler runs
                    // later on its own looper.
                    public void onClick(DialogInterface dialog, int which) {
                        mHandlerShow.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }

                })

                .setNegativeButton(title_ask_for_delete_no, new DialogInterface.OnClickListener() {

                    // CANCEL is sent as well, but ConfirmDeletedItem ignores it, so No only closes
                    // the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                        mHandlerShow.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Acts only on CONFIRM. The remote delete runs on a background thread. Only after that call
     * returns is the book removed from dataList, the adapter notified and the delete event posted,
     * on the main thread.
     */
    private class ConfirmDeletedItem extends Handler {
        /**
         * Both are captured when the long press happens: the list element and its tag position.
         */
        private Object object;
        private Integer position;

        public ConfirmDeletedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CONFIRM) {
                try {
                    // The cast is safe here only because every element of dataList is a Book.
                    final Book book = (Book) object;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A missing current user or a failed remote delete throws here. It
                                // is logged, and the list, the adapter and the event are left
                                // unchanged.
                                String userId = UserService.getInstance().getCurrentUser().getId();

                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .deleteFavouriteBook(userId, book.getId());

                                MainActivity.mainActivityInstance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // remove(Object) drops the first element equal to the
                                        // book, not the element at position.
                                        dataList.remove(book);
                                        notifyItemRemoved(position);
                                        // Rebinding everything from position to the end refreshes
                                        // the position tags of the later rows, so their next long
                                        // press reads their new index.
                                        notifyItemRangeChanged(position, dataList.size());

                                        // Broadcast the deleted favourite book.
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

    /**
     * On a background thread: sets READ remotely, posts a success toast and a status-change event,
     * stores READ under READING_STATUS, and re-adjusts the popup so Mark as read is hidden. Any
     * exception, such as no current user, is logged, and no event or local change follows.
     */
    private void markAsRead(final PopupMenu popupMenu, final Book book) {
        try {
            // Start a new thread to mark the book as read.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String userId = UserService.getInstance().getCurrentUser().getId();

                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .updateReadingStatusFavouriteBook(userId, book.getId(),
                                ReadingStatus.READ.name());
                        // Both events are posted only after the remote update returns without
                        // throwing.
                        EventBusUtils.post(OnShowToastEvent.fromMsgId(
                                "title_reading_status_change_to_read",
                                CuteToast.SUCCESS));
                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());

                        Map<String, Object> extras = book.getExtras();
                        if (null == extras) {
                            extras = new HashMap<>();
                        }
                        // Stored after the remote call, so adjustPopupMenu, which runs next, reads
                        // the new status.
                        extras.put("READING_STATUS", ReadingStatus.READ.name());

                        adjustPopupMenu(popupMenu, book);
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
     * Same sequence as markAsRead, with UNREAD and its own toast message.
     */
    private void markAsUnread(final PopupMenu popupMenu, final Book book) {
        try {
            // Start a new thread to mark the book as unread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String userId = UserService.getInstance().getCurrentUser().getId();

                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .updateReadingStatusFavouriteBook(userId, book.getId(),
                                ReadingStatus.UNREAD.name());
                        EventBusUtils.post(OnShowToastEvent.fromMsgId(
                                "title_reading_status_change_to_unread",
                                CuteToast.SUCCESS));
                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());

                        Map<String, Object> extras = book.getExtras();
                        if (null == extras) {
                            extras = new HashMap<>();
                        }
                        extras.put("READING_STATUS", ReadingStatus.UNREAD.name());

                        adjustPopupMenu(popupMenu, book);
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
     * Same sequence as markAsRead, with READING and its own toast message.
     */
    private void markAsReading(final PopupMenu popupMenu, final Book book) {
        try {
            // Start a new thread to mark the book as reading.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String userId = UserService.getInstance().getCurrentUser().getId();

                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .updateReadingStatusFavouriteBook(userId, book.getId(),
                                ReadingStatus.READING.name());
                        EventBusUtils.post(OnShowToastEvent.fromMsgId(
                                "title_reading_status_change_to_reading",
                                CuteToast.SUCCESS));
                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());

                        Map<String, Object> extras = book.getExtras();
                        if (null == extras) {
                            extras = new HashMap<>();
                        }
                        extras.put("READING_STATUS", ReadingStatus.READING.name());

                        adjustPopupMenu(popupMenu, book);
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
     * Only swaps the reference; observers are not notified, so the caller must trigger a refresh.
     */
    public void setDataList(List<Book> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        if (null != dataList) {
            return dataList.size();
        }
        return 0;
    }

    /**
     * View type 0 (an ad slot) fills a full row of 3 spans. Every other view type takes one span.
     */
    public static int getItemSpanSize(int viewType) {
        if (viewType == BookItemType.ITEM_WITH_ADS) {
            return BookItemSpanSize.ITEM_WITH_ADS;
        }
        return BookItemSpanSize.ITEM_NORMAL;
    }

    /**
     * Must be set before binding, since both the long-press setup and the quick-view check read it
     * when a row is bound or tapped.
     */
    public void setInFavouriteScreen(boolean inFavouriteScreen) {
        this.isInFavouriteScreen = inFavouriteScreen;
    }

    @Override
    public void onViewRecycled(@NonNull FavouriteViewHolder holder) {
        try {
            // Clear the image view.
            super.onViewRecycled(holder);
            // Clearing cancels any cover load still pending for this ImageView and drops its
            // image, so a reused holder never shows the previous book's cover.
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
