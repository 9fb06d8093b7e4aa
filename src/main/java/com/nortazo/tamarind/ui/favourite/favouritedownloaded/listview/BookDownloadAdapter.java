/*
 * Binds a list of downloaded books to RecyclerView rows and handles each row's actions. Each row
 * shows title, author, cover, file size and labels, and tapping the row opens the book detail
 * screen. The row's delete area opens a popup menu: a background thread checks whether any of the
 * book's categories allows downloads, then the main thread adjusts and shows the menu. Delete goes
 * through a confirmation dialog whose buttons send CONFIRM or CANCEL to a ConfirmDeletedItem
 * handler, which removes the book from the shared dataList, deletes its files and record, then
 * notifies the adapter. Export shares the book file through a chooser.
 */
package com.nortazo.tamarind.ui.favourite.favouritedownloaded.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.BookDetailActivity;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.RealmDownloadedBook;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.event.OnDeleteBookDownloadEvent;
import com.nortazo.tamarind.model.event.OnDeleteBookDownloadingFileEvent;
import com.nortazo.tamarind.model.event.OnDeleteOneReadBookEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnSubscriptionPlanRequiredEvent;
import com.nortazo.tamarind.repository.DownloadedBookRepository;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.IFirebaseRealtimeService;
import com.nortazo.tamarind.service.RealtimeServiceFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.DataUtils;
import com.nortazo.tamarind.utils.FileCacheUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LabelHotUtils;
import com.nortazo.tamarind.utils.LabelStatusUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.rejowan.cutetoast.CuteToast;
import com.tooltip.Tooltip;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BookDownloadAdapter extends RecyclerView.Adapter<BookDownloadViewHolder> {

    /**
     * Must be an Activity, because resize casts it to one. If it is null, showDownloadedTooltip
     * replaces it with the application context.
     */
    private Context context;
    /**
     * This is the caller's own list, stored without copying, so removals made by
     * ConfirmDeletedItem also change the caller's list.
     */
    private List<Book> dataList;
    private LayoutInflater mInflater;

    private AlertDialog progressDialog;

    //Option Disalog
    public final static int CONFIRM = 0;

    /**
     * The negative button sends this code; ConfirmDeletedItem acts only on CONFIRM, so CANCEL does
     * nothing.
     */
    public final static int CANCEL = 1;

    public BookDownloadAdapter(Context context, List<Book> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public BookDownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but without attaching lets the row take its layout params from
        // the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_item_download, parent, false);

        return new BookDownloadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BookDownloadViewHolder holder, int position) {

        // The whole bind is wrapped, so a failing row is logged instead of crashing the list,
        // though it may then be left half filled.
        try {
            final Book book = dataList.get(position);
            // Holders are reused, so null fields are set to empty text explicitly; otherwise a
            // previous row's title or author would stay visible.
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

            try {
                Glide.with(context)
                        .load(BookCoverUtils.getCoverUrl(book))
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(holder.imgCover);
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }

            // The Full label shows only for story_epub books whose status equals "Full", ignoring
            // case. Every other case sets GONE so a recycled holder does not keep an old label.
            if (BookType.story_epub == book.getBookType()) {
                if ("Full".equalsIgnoreCase(book.getStatus())) {
                    holder.imgFullLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.imgFullLabel.setVisibility(View.GONE);
                }
            } else {
                holder.imgFullLabel.setVisibility(View.GONE);
            }

            holder.txtSize.setText(DataUtils.getFileSize(book.getLocalSize()));

            // One listener serves both the image area and the info area, so either part of the row
            // opens the detail screen.
            View.OnClickListener showBookOnclickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBook);

                    progressDialog = new SpotsDialog(context, R.style.Custom);

                    // The tapped book is saved as JSON under LAST_BOOK_NAVIGATE before
                    // BookDetailActivity starts with the bookId extra. Both steps run on a new
                    // thread, so the repository write stays off the main thread.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("bookId", book.getId());

                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext()
                                        .getApplicationContext());
                                stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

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

            holder.layoutImage.setOnClickListener(showBookOnclickListener);
            holder.layoutInfo.setOnClickListener(showBookOnclickListener);

            View.OnClickListener deleteDownloadItemOnclickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tag holds the position recorded at bind time, so the item acted on is
                    // whatever dataList holds there when clicked. The subscription check and menu
                    // setup use the book captured at bind time instead.
                    int position = (int) v.getTag();
                    final Object object = dataList.get(position);

                    PopupMenu popup = new PopupMenu(context, holder.layoutDelete);
                    popup.getMenuInflater().inflate(R.menu.download_item_options_menu, popup.getMenu());

                    // isEnableBookDownload looks up categories through the realtime service, so it
                    // runs off the main thread. The result is then posted to the main looper,
                    // because the popup must be configured and shown there.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                boolean noRequireSubs = isEnableBookDownload(book);
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> {
                                    adjustPopupMenu(popup, book, noRequireSubs);
                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        public boolean onMenuItemClick(MenuItem item) {
                                            int itemId = item.getItemId();
                                            if (itemId == R.id.btnDelete) {
                                                // The handler is created here, on the main thread,
                                                // so its handleMessage also runs on the main looper.
                                                newAskOption(new ConfirmDeletedItem(object, position)).show();
                                            } else if (itemId == R.id.btnExport) {
                                                shareFile(object, noRequireSubs);
                                            }

                                            // Returning true marks the click as consumed for both
                                            // menu items.
                                            return true;
                                        }
                                    });
                                    popup.setGravity(Gravity.END);
                                    popup.show();
                                });
                            } catch (Exception e) {
                                Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();
                }
            };

            holder.layoutDelete.setOnClickListener(deleteDownloadItemOnclickListener);
            // The tag is read by the delete listener to find the row's current item.
            holder.layoutDelete.setTag(position);

            // The tooltip appears every time row 0 is bound, not just once.
            if (position == 0) {
                showDownloadedTooltip(holder);
            }

            //Resize components
            resize(holder);
            // Runs after resize, which sizes the cover; this call then sets how the row's width is
            // split between the image and info columns.
            resizeLayout(holder);

            //Customize Label
            LabelHotUtils.customizeLabelBookChart(book, holder.layoutLabelHot);
            LabelStatusUtils.customizeLabelBookChart(book, holder.layoutLabelStatus);

        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Sets the export item's title to match whether a subscription is needed. Audio, comic and
     * quotations books hide export; every other type shows it, and delete is always visible.
     * Failures are only logged, so the menu may appear unadjusted.
     */
    private void adjustPopupMenu(final PopupMenu popup, final Book book, final boolean noRequireSubs) {
        try {
            MenuItem btnDelete = popup.getMenu().findItem(R.id.btnDelete);
            MenuItem btnExport = popup.getMenu().findItem(R.id.btnExport);

            if (noRequireSubs) {
                btnExport.setTitle(R.string.title_download_export_no_require_subs);
            } else {
                btnExport.setTitle(R.string.title_download_export);
            }

            switch (book.getBookType()) {
                case audio:
                case comic:
                case quotations:
                    btnDelete.setVisible(true);
                    btnExport.setVisible(false);
                    break;
                default:
                    btnDelete.setVisible(true);
                    btnExport.setVisible(true);
                    break;
            }
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Collects the distinct ids of the primary and supplement categories and looks each one up. It
     * returns true at the first category found with downloads enabled. It returns false when there
     * are no ids, none is found or enabled, or an exception occurs. Example: primary "a" and
     * supplements ["a","b"] give the set {a,b}, so at most two lookups are made.
     */
    private boolean isEnableBookDownload(final Book book) {
        boolean enableDownload = false;
        try {
            Set<String> categoryIdSet = new HashSet<>();
            if (book.getCategory() != null) {
                categoryIdSet.add(book.getCategory().getId());
            }
            if (book.getSupplementCategories() != null) {
                for (final Category category : book.getSupplementCategories()) {
                    categoryIdSet.add(category.getId());
                }
            }

            final IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
            for (String categoryId : categoryIdSet) {
                Optional<Category> categoryOptional = realtimeService.getCategoryById(categoryId);

                if (categoryOptional.isPresent() && categoryOptional.get().isEnableDownload()) {
                    enableDownload = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }

        return enableDownload;
    }

    /**
     * Resize view elements
     *
     * @param holder
     */
    private void resize(BookDownloadViewHolder holder) {
        // This is subtracted from the cover width to cap the hot label's width.
        int additionPadding = 60;
        // The cast fails if the context is not an Activity; onBindViewHolder's catch then logs it
        // and the rest of the bind is skipped.
        int screenWidth = UIUtils.getScreenWidth((Activity) context) - 30;
        // Phones in portrait default to a third of the width; tablets use a tenth in landscape or
        // a sixth in portrait; phones in landscape use a fifth. Example: a 1080 px phone in
        // portrait gives (1080-30)/3 = 350.
        int width = screenWidth / 3;

        if (UIUtils.isTablet(context)) {
            if (UIUtils.isLandscape(context)) {
                width = screenWidth / 10;
            } else {
                width = screenWidth / 6;
            }
        } else {
            if (UIUtils.isLandscape(context)) {
                width = screenWidth / 5;
            }
        }

        // Keeps the cover at a 14.5:20.5 ratio: 350*20.5/14.5 = 494.8, which the cast truncates to
        // 494.
        int height = (int) (width * 20.5 / 14.5);

        holder.cardViewImage.getLayoutParams().width = width;
        holder.cardViewImage.getLayoutParams().height = height;
        holder.cardViewImage.requestLayout();

        // With a width of 350 the label may grow to at most 290 px.
        holder.txtLabelHot.setMaxWidth(width - additionPadding);
        holder.txtLabelHot.requestLayout();
    }

    /**
     * Gives the image and info columns horizontal weights read from integer resources, with
     * separate values for landscape and portrait.
     */
    private void resizeLayout(BookDownloadViewHolder holder) {
        LinearLayout layoutLeft = holder.layoutImage;
        LinearLayout layoutRight = holder.layoutInfo;
        if (UIUtils.isLandscape(context)) {
            layoutLeft.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_download_layout_image_weight_landscape)));
            layoutRight.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_download_layout_info_weight_landscape)));
        } else {
            layoutLeft.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_download_layout_image_weight)));
            layoutRight.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_download_layout_info_weight)));
        }
    }

    /**
     * Gathers every local path first, then deletes them one by one. Chapter files are included
     * only for audio and comic books, plus the book file and the cover. An exception while
     * gathering means nothing is deleted, and one during deletion skips the remaining files.
     */
    private void deleteLocalFiles(final Book book) {
        try {
            List<String> locals = new ArrayList<>();
            if (BookType.audio == book.getBookType()) {
                for (final Chapter chapter : book.getChapters()) {
                    if (chapter.getChapterFile() != null
                            && StringUtils.isNotBlank(chapter.getChapterFile().getLocalFile())) {
                        locals.add(chapter.getChapterFile().getLocalFile());
                    }
                }
            }
            if (BookType.comic == book.getBookType()) {
                for (final Chapter chapter : book.getChapters()) {
                    if (chapter.getChapterFile() != null
                            && StringUtils.isNotBlank(chapter.getChapterFile().getLocalFile())) {
                        locals.add(chapter.getChapterFile().getLocalFile());
                    }
                }
            }
            if (book.getBookFile() != null && StringUtils.isNotBlank(book.getBookFile().getLocalFile())) {
                locals.add(book.getBookFile().getLocalFile());
            }
            if (book.getCover() != null && StringUtils.isNotBlank(book.getCover().getLocalFile())) {
                String localCover = book.getCover().getLocalFile();
                // A cover value containing "http" is split at "=", and the second segment is
                // base64-decoded into the path. If the split or decode fails, the original string
                // is kept and passed to deleteFile.
                if (localCover.contains("http")) {
                    try {
                        localCover = localCover.split("=")[1];
                        localCover = DataUtils.base64DecodeNoWrap(localCover);
                    } catch (Exception e) {}
                }
                locals.add(localCover);
            }

            for (String filePath : locals) {
                FileCacheUtils.deleteFile(filePath);
            }

        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * @param h Handler that receives the alert result:
     * <b>0</b> if clicked on Yes button<br>
     * <b>1</b> if clicked on No button
     * @return the confirmation dialog
     */
    private AlertDialog newAskOption(final Handler h) {
        // The message and button texts are looked up by resource name through MainActivity's
        // instance. Each button sends its code to the handler and then dismisses the dialog.
        String msg = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        String msgYes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String msgNo = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");
        return new AlertDialog.Builder(context).setMessage(msg)
                .setPositiveButton(msgYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        h.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(msgNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        h.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                }).create();
    }

    /**
     * Sharing is allowed when a category permits download or a subscription is registered;
     * otherwise a subscription-required event is posted. The file is exposed as a content URI
     * under the package name plus ".provider", with read permission granted. A missing share app
     * gives a warning toast. Any other failure, such as a null book file or a path the
     * FileProvider rejects, gives an error toast.
     */
    private void shareFile(final Object object, final boolean noRequireSubs) {
        try {
            if (noRequireSubs || SubscriptionPlanService.hasRegistered()) {
                final Book book = ((Book) object);

                String localFilePath = book.getBookFile().getLocalFile();
                Uri fileUri = FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".provider", new File(localFilePath));

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                if (localFilePath.endsWith(".pdf")) {
                    shareIntent.setType("application/pdf");
                } else if (localFilePath.endsWith(".epub")) {
                    shareIntent.setType("application/epub+zip");
                } else {
                    shareIntent.setType("text/*");
                }
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, book.getName());
                shareIntent.putExtra(Intent.EXTRA_TEXT, "");
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    context.startActivity(Intent.createChooser(shareIntent, new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_share")));
                } catch (ActivityNotFoundException ex) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                }
            } else {
                EventBusUtils.post(new OnSubscriptionPlanRequiredEvent());
            }
        } catch (Exception e) {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
        }
    }

    /**
     * Only replaces the reference; it does not notify observers itself.
     */
    public void setDataList(List<Book> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public void onViewRecycled(BookDownloadViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // Clearing the Glide request stops a pending load from painting an old cover into a
            // reused row.
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Handles the delete dialog's result for one item, captured as the object and position at
     * click time. Only CONFIRM acts; any other code is ignored.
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
            if (msg.what == CONFIRM) {
                try {
                    final Book book = ((Book) object);
                    // The book leaves the list before the repository check, so its row is removed
                    // even when no stored record exists. remove(Object) removes the first element
                    // equal to it.
                    dataList.remove(book);

                    DownloadedBookRepository realmRepository = new DownloadedBookRepository(MyApplication.getAppContext()
                            .getApplicationContext());
                    Optional<RealmDownloadedBook> exists = realmRepository.getById(book.getId());
                    // Files, the downloading-file event and the record are handled only when a
                    // stored record exists for this id.
                    if (exists.isPresent()) {
                        RealmDownloadedBook downloadedBook = exists.get();
                        deleteLocalFiles(book);

                        EventBusUtils.post(new OnDeleteBookDownloadingFileEvent(book.getId()));
                        realmRepository.delete(book.getId());
                    }

                    // Adapter notifications and events are posted through MainActivity's UI
                    // thread.
                    MainActivity.mainActivityInstance.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                notifyItemRemoved(position);
                                // Rebinding the rows from the removed position onward refreshes
                                // the position tags their delete listeners read.
                                notifyItemRangeChanged(position, dataList.size());

                                EventBusUtils.post(new OnDeleteBookDownloadEvent(book.getId()));
                                EventBusUtils.post(new OnDeleteOneReadBookEvent(book.getId()));
                            } catch (Exception e) {
                                Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Shows a cancelable tooltip anchored on the row's storage button that dismisses on click. Any
     * failure, such as a missing color or string, is only logged.
     */
    private void showDownloadedTooltip(BookDownloadViewHolder holder) {
        try {
            ImageButton anchor = holder.imageStorage;
            if (this.context == null) {
                this.context = MyApplication.getAppContext();
            }

            int bgColor = context.getResources().getColor(R.color.colorSearchTooltip, null);
            int textColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);

            String welcomeMsg = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tooltip_localize_book_downloaded");

            Tooltip.Builder tb = new Tooltip.Builder(anchor)
                    .setText(welcomeMsg)
                    .setTextColor(textColor)
                    .setBackgroundColor(bgColor)
                    .setCornerRadius(16f)
                    .setPadding(14f)
                    .setCancelable(true)
                    .setDismissOnClick(true);

            tb.show();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
