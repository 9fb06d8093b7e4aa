/*
 * Binds a book's chapter list into table-of-contents rows, choosing by bookType between an audio
 * row (index, name, duration) and a regular row (name only). Tapping a row's name marks that
 * chapter as last opened and changes its background. It then posts open-chapter, open-book and
 * last-read events on the event bus, after first posting a close-dialog event when
 * setFromDialog(true) was called. Each row also gets a download button, whose visibility and icon
 * depend on offline state, a cached remote setting and the chapter file's extension. The first row
 * can also show a tooltip over that button.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.toc.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.FileExt;
import com.nortazo.tamarind.model.download.DownloadConfigItem;
import com.nortazo.tamarind.model.download.DownloadStatus;
import com.nortazo.tamarind.model.download.DownloadingFile;
import com.nortazo.tamarind.model.download.RealmDownloadingFile;
import com.nortazo.tamarind.model.event.CloseTocDialogEvent;
import com.nortazo.tamarind.model.event.OnDownloadingFileReadyEvent;
import com.nortazo.tamarind.model.event.OnNewDownloadingFileEvent;
import com.nortazo.tamarind.model.event.OnOpenBookEvent;
import com.nortazo.tamarind.model.event.OnOpenChapterEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnSubscriptionPlanRequiredEvent;
import com.nortazo.tamarind.model.event.OnUpdateLastReadBookDataEvent;
import com.nortazo.tamarind.repository.DownloadingFileRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BackgroundButtonHotUtils;
import com.nortazo.tamarind.utils.DataUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;
import com.tooltip.Tooltip;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Any binding step that throws is caught and logged, so one bad chapter leaves its row partly
 * filled instead of stopping the list.
 */
public class TocItemAdapter extends RecyclerView.Adapter<TocItemViewHolder> {

    /**
     * Index-aligned with adapter positions; a null list makes getItemCount return 0.
     */
    private List<Chapter> dataList;
    private LayoutInflater mInflater;

    /**
     * Used for resources and backgrounds, and cast to Activity for tooltip strings;
     * showDownloadTooltip replaces a null value with the application context.
     */
    private Context context;

    /**
     * Selects the light layouts and backgrounds, and makes checkDownload return before configuring
     * the download button.
     */
    private boolean lightTheme;
    /**
     * When true, a name tap posts CloseTocDialogEvent before the open events.
     */
    private boolean fromDialog = false;

    private AlertDialog progressDialog;
    /**
     * Supplies the chapter list for the subscription check, the type for the download setting, and
     * the payload for last-read and download events.
     */
    private Book book;
    /**
     * Only decides audio versus regular row; the download setting is checked against
     * book.getBookType() instead.
     */
    private BookType bookType;

    /**
     * Leaves lightTheme false, so rows use the dark layouts and get working download buttons.
     */
    public TocItemAdapter(Context context, Book book, List<Chapter> dataList, BookType bookType) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.book = book;
        this.dataList = dataList;
        this.bookType = bookType;
    }

    public TocItemAdapter(Context context, Book book, List<Chapter> dataList, BookType bookType, boolean lightTheme) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.book = book;
        this.dataList = dataList;
        this.bookType = bookType;
        this.lightTheme = lightTheme;
    }

    @NonNull
    @Override
    public TocItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The light row layout is inflated from the parent's context, not from the stored
        // inflater.
        int layoutId = this.lightTheme ? R.layout.toc_item_light : R.layout.toc_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new TocItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TocItemViewHolder holder, int position) {
        // Both layouts live in every row, so the unused one is hidden explicitly; a recycled
        // holder could otherwise show both.
        if (BookType.audio == this.bookType) {
            holder.layoutNameAudio.setVisibility(View.VISIBLE);
            holder.layoutName.setVisibility(View.GONE);
            this.initTocAudio(holder, position);
        } else {
            holder.layoutNameAudio.setVisibility(View.GONE);
            holder.layoutName.setVisibility(View.VISIBLE);
            this.initTocRegular(holder, position);
        }
    }

    /**
     * Fills the name, sets the background, wires the open-on-tap listener, then configures the
     * download button and the first-row tooltip, in that order: the tooltip checks the visibility
     * that checkDownload has just set.
     */
    private void initTocRegular(@NonNull TocItemViewHolder holder,
                                int position) {
        try {
            Chapter chapter = this.dataList.get(position);

            // Set name
            if (chapter.getName() != null) {
                // Uppercases the first letter of each whitespace-separated word, so "chapter one"
                // becomes "Chapter One".
                String name = WordUtils.capitalize(chapter.getName());
                holder.txtName.setText(name);
            } else {
                holder.txtName.setText("");
            }

            // Set on every bind because holders are recycled; a reused row would otherwise keep
            // the previous chapter's highlight.
            this.checkLayoutNameColor(holder.layoutName, chapter.isLastOpened());

            // Click Name
            holder.layoutName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Disabled while the events are posted to ignore repeat taps; the finally
                        // block re-enables it even if a post throws.
                        holder.layoutName.setEnabled(false);
                        AlphaAnimationUtils.start(holder.layoutNameParent);

                        // Close dialog
                        if (fromDialog) {
                            EventBusUtils.post(new CloseTocDialogEvent(chapter.getBookId()));
                        }

                        // Set last opened to true
                        chapter.setLastOpened(true);
                        checkLayoutNameColor(holder.layoutName, chapter.isLastOpened());

                        // The chapter event carries the adapter position, which is the chapter's
                        // index in dataList.
                        EventBusUtils.post(new OnOpenChapterEvent(chapter, position));
                        EventBusUtils.post(new OnOpenBookEvent(chapter.getBookId()));
                        EventBusUtils.post(new OnUpdateLastReadBookDataEvent(book));
                    } catch (Exception ex) {
                        Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
                    } finally {
                        holder.layoutName.setEnabled(true);
                    }
                }
            });

            // Check download
            this.checkDownload(holder,
                    holder.layoutDownload,
                    holder.btnDownload,
                    position);
            this.showDownloadTooltip(holder,
                    holder.layoutDownload,
                    holder.btnDownload,
                    position);
        } catch (Exception ex) {
            Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
        }
    }

    private void initTocAudio(@NonNull TocItemViewHolder holder,
                              int position) {
        try {
            Chapter chapter = this.dataList.get(position);

            // Set weight
            if (chapter.getWeight() != null) {
                // Weight is shown one-based: a chapter with weight 0 is labelled "1", weight 9 is
                // labelled "10".
                String weight = String.format("%s", chapter.getWeight() + 1);
                holder.txtWeight.setText(weight);
            } else {
                holder.txtWeight.setText("");
            }

            // Set name
            if (chapter.getName() != null) {
                String name = WordUtils.capitalize(chapter.getName());
                holder.txtNameAudio.setText(name);
            } else {
                holder.txtNameAudio.setText("");
            }

            // Set duration
            if (chapter.getDuration() != null && chapter.getDuration() != 0) {
                String duration = DataUtils.formatAudioDuration(chapter.getDuration());
                holder.txtDurationAudio.setText(duration);
            } else {
                holder.txtDurationAudio.setText("");
            }

            this.checkLayoutNameColor(holder.layoutNameAudio, chapter.isLastOpened());

            // Click Name
            holder.layoutNameAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        holder.layoutNameAudio.setEnabled(false);
                        AlphaAnimationUtils.start(holder.layoutNameParent);

                        // Close dialog
                        if (fromDialog) {
                            EventBusUtils.post(new CloseTocDialogEvent(chapter.getBookId()));
                        }

                        // Set last opened to true
                        chapter.setLastOpened(true);
                        checkLayoutNameColor(holder.layoutNameAudio, chapter.isLastOpened());

                        EventBusUtils.post(new OnOpenChapterEvent(chapter, position));
                        EventBusUtils.post(new OnOpenBookEvent(chapter.getBookId()));
                        EventBusUtils.post(new OnUpdateLastReadBookDataEvent(book));
                    } catch (Exception ex) {
                        Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
                    } finally {
                        holder.layoutNameAudio.setEnabled(true);
                    }
                }
            });

            // Check download
            this.checkDownload(holder, holder.layoutDownloadAudio, holder.btnDownloadAudio, position);
            this.showDownloadTooltip(holder,
                    holder.layoutDownloadAudio,
                    holder.btnDownloadAudio,
                    position);
        } catch (Exception ex) {
            Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Shows the downloaded icon for offline chapters. Other chapters get the download icon only
     * when the setting enables downloads for the book's type and the chapter file has a non-json
     * extension; otherwise the button is hidden and disabled. The click listener is attached in
     * all three cases.
     */
    private void checkDownload(@NonNull TocItemViewHolder holder,
                               LinearLayout layoutDownload,
                               ImageView btnDownload,
                               int position) {
        try {
            if (this.lightTheme) {
                // Returns before any view or listener is touched, so in light theme the download
                // views keep their inflated state.
                return;
            }

            Chapter chapter = this.dataList.get(position);

            if (chapter.isOffline()) {
                btnDownload.setImageResource(R.drawable.ic_baseline_downloaded_24);
                layoutDownload.setVisibility(View.VISIBLE);
                layoutDownload.setClickable(true);
                layoutDownload.setEnabled(true);
            } else {
                if (this.isEnableDownloadConfig(this.book.getBookType())
                        && chapter.getChapterFile() != null
                        && chapter.getChapterFile().getExt() != null
                        && !FileExt.json.name().equals(chapter.getChapterFile().getExt())) {
                    btnDownload.setImageResource(R.drawable.ic_baseline_download_24);
                    layoutDownload.setVisibility(View.VISIBLE);
                    layoutDownload.setClickable(true);
                    layoutDownload.setEnabled(true);
                } else {
                    layoutDownload.setVisibility(View.GONE);
                    layoutDownload.setClickable(false);
                    layoutDownload.setEnabled(false);
                }
            }

            layoutDownload.setOnClickListener(new View.OnClickListener() {
                // Download item
                @Override
                public void onClick(View v) {
                    try {
                        AlphaAnimationUtils.start(v);

                        // An offline chapter only gets a confirmation toast; no download record is
                        // read or created.
                        if (chapter.isOffline()) {
                            String msgId = "title_downloaded_hint_chapter";
                            int type = CuteToast.HAPPY;
                            EventBusUtils.post(OnShowToastEvent.fromMsgId(msgId, type));
                        } else {
                            // Get app context
                            Context appContext = MyApplication.getAppContext().getApplicationContext();

                            DownloadingFileRepository downloadingFileRepo = new DownloadingFileRepository(appContext);
                            // At most one current record per book and chapter is consulted to
                            // decide between reusing and restarting.
                            RealmDownloadingFile downloadingFile = downloadingFileRepo.getCurrentByBookIdAndChapterId(book.getId(), chapter.getId());

                            if (downloadingFile != null) {
                                // A pending, downloading or downloaded record is re-announced
                                // instead of starting a second download; a record in any other
                                // status is deleted and a new download is requested.
                                if (DownloadStatus.pending.name().equals(downloadingFile.getStatus())
                                        || DownloadStatus.downloading.name().equals(downloadingFile.getStatus())
                                        || DownloadStatus.downloaded.name().equals(downloadingFile.getStatus())) {
                                    DownloadingFile downloadingFile1 = DownloadingFile.fromRealm(downloadingFile);
                                    EventBusUtils.post(new OnDownloadingFileReadyEvent(downloadingFile1));
                                    return;
                                } else {
                                    // Delete the entry in any other status before starting anew
                                    downloadingFileRepo.delete(downloadingFile.getId());
                                }
                            }

                            // Check subscription plan
                            boolean registeredSubscription = SubscriptionPlanService.hasRegistered();
                            // Chapters flagged by checkIsVipChapter need a registered
                            // subscription; without one, a plan-required event is posted instead
                            // of the download.
                            if (checkIsVipChapter(chapter) && !registeredSubscription) {
                                EventBusUtils.post(new OnSubscriptionPlanRequiredEvent());
                            } else {
                                EventBusUtils.post(new OnNewDownloadingFileEvent(book, chapter, chapter.getChapterFile()));
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
        }
    }

    private boolean isEnableDownloadConfig(BookType bookType) {
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                return false;
            }

            if (!ConfigCacheService.hasSettingKey("SETTING_ENABLE_BOOK_DOWNLOADED")) {
                return false;
            }

            // Doc cau hinh
            Object objectEnabled = ConfigCacheService.getSettingValue("SETTING_ENABLE_BOOK_DOWNLOADED");
            String jsonEnabled = JsonUtils.objectToJson(objectEnabled);
            TypeToken<List<DownloadConfigItem>> listType = new TypeToken<List<DownloadConfigItem>>() {
            };
            List<DownloadConfigItem> data = JsonUtils.jsonToObject(jsonEnabled, listType);

            // A null parse result throws inside the loop, and the catch turns that into false.
            for (DownloadConfigItem item1 : data) {
                if (item1.getType().equals(bookType) && item1.isEnable()) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Books with two or fewer chapters have no restricted chapters. Otherwise the chapter with the
     * highest weight is restricted, and in a comic with more than 100 chapters so is every chapter
     * of weight 100 or more. For a 150-chapter comic weighted 0 to 149, weights 100 to 149 are
     * restricted. A null weight throws, and the catch returns false.
     */
    private boolean checkIsVipChapter(Chapter chapter) {
        try {
            if (this.book.getChapters().size() <= 2) {
                return false;
            }

            Optional<Chapter> opChapterMax = this.book.getChapters().stream().max(
                    (o1, o2) -> o1.getWeight().compareTo(o2.getWeight()));
            if (opChapterMax.isPresent()) {
                if (chapter.getWeight().equals(opChapterMax.get().getWeight())) {
                    return true;
                }
            }

            if (BookType.comic == this.book.getBookType() && this.book.getChapters().size() > 100) {
                if (chapter.getWeight() >= 100) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Runs only for the first row, only when the book is not offline and only when checkDownload
     * left the button visible. Because it runs on each bind of that row, rebinding can show the
     * tooltip again.
     */
    private void showDownloadTooltip(@NonNull TocItemViewHolder holder,
                                     LinearLayout layoutDownload,
                                     ImageView btnDownload,
                                     int position) {
        try {
            if (this.book.isOffline()) {
                return;
            }
            if (position != 0) {
                return;
            }
            if (layoutDownload.getVisibility() != View.VISIBLE) {
                return;
            }

            // A null context is replaced by the application context and stored back; the Activity
            // cast below then throws and is logged, so no tooltip appears.
            this.context = this.context == null ? MyApplication.getAppContext() : this.context;
            int colorSearch = this.context.getResources().getColor(R.color.colorSearchTooltip, null);
            int colorSelected = this.context.getResources().getColor(R.color.colorTextPrimaryLight, null);

            LangUtils langUtils = new LangUtils((Activity) this.context);
            String tooltipMsg = langUtils.getStringResourceByName("title_tooltip_localize_chapter_downloaded");

            new Tooltip.Builder(btnDownload)
                    .setText(tooltipMsg)
                    .setTextColor(colorSelected)
                    .setBackgroundColor(colorSearch)
                    .setCornerRadius((float) 16.0)
                    .setPadding((float) 14.0)
                    .setCancelable(true)
                    .setDismissOnClick(true)
                    .show();
        } catch (Exception ex) {
            Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Last-opened rows get a background from BackgroundButtonHotUtils (light or dark variant), so
     * it may differ between binds. All other rows get the fixed button drawable for the theme.
     */
    private void checkLayoutNameColor(LinearLayout layoutName, boolean isLastOpened) {
        if (isLastOpened) {
            layoutName.setBackground(this.lightTheme ?
                    BackgroundButtonHotUtils.randomBackgroundIdLight(context) :
                    BackgroundButtonHotUtils.randomBackgroundId(context));
        } else {
            int bgColor = this.lightTheme ?
                    R.drawable.background_button_light :
                    R.drawable.background_button;

            layoutName.setBackground(this.context.getResources().getDrawable(bgColor, null));
        }
    }

    /**
     * Only replaces the reference; it does not notify the RecyclerView, so rows refresh only when
     * the caller triggers it.
     */
    public void setDataList(List<Chapter> dataList) {
        this.dataList = dataList;
    }

    /**
     * Call before rows are tapped; the listeners read the field when the click happens, not when
     * the row is bound.
     */
    public void setFromDialog(boolean fromDialog) {
        this.fromDialog = fromDialog;
    }

    @Override
    public int getItemCount() {
        return this.dataList == null ? 0 : this.dataList.size();
    }
}
