/*
 * Shows each tracked download as one RecyclerView row, filling in the title, cover, relative time,
 * byte counts, a status badge and a progress bar from a DownloadingFile, and wiring up the row's
 * actions. onBindViewHolder runs a fixed chain of check helpers, each inside its own try/catch, so
 * a failing step logs and the later steps still run. A long press opens a menu whose delete item
 * shows a yes/no dialog; the dialog sends CONFIRM or CANCEL to a ConfirmDeletedItem handler, which
 * deletes the record from the repository, removes it from the shared dataList and posts list
 * notifications and events on the main looper. The stop button marks a downloading file as
 * cancelled and posts a cancel event, and tapping a downloaded row saves the book as state and
 * opens its detail screen.
 */
package com.nortazo.tamarind.ui.activity.downloadmanager.listview;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.BookDetailActivity;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.download.DownloadStatus;
import com.nortazo.tamarind.model.download.DownloadingFile;
import com.nortazo.tamarind.model.event.OnCancelDownloadFileEvent;
import com.nortazo.tamarind.model.event.OnDeleteDownloadingFileEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.repository.DownloadingFileRepository;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.DataUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DownloadingFileAdapter extends RecyclerView.Adapter<DownloadingFileViewHolder> {
    private LayoutInflater mInflater;
    /**
     * Backs every row by position and is shared with ConfirmDeletedItem, which removes entries
     * from it in place; the adapter keeps the caller's reference rather than a copy.
     */
    private List<DownloadingFile> dataList;
    private Context context;
    private Activity activity;
    /**
     * Message codes that the delete dialog sends to its Handler; only CONFIRM leads to a removal.
     */
    public final static int CONFIRM = 0;
    public final static int CANCEL = 1;
    private AlertDialog progressDialog;

    // data is passed into the constructor
    public DownloadingFileAdapter(Context context, Activity activity, List<DownloadingFile> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = activity;
        this.dataList = dataList;
    }

    // inflates the row layout from xml when needed
    @Override
    public DownloadingFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloading_file_item, parent, false);
        return new DownloadingFileViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(DownloadingFileViewHolder holder, int position) {
        try {
            DownloadingFile downloadingFile = this.dataList.get(position);
            // A null name is written as empty text, so a recycled holder does not keep the title
            // of the row it showed before.
            if (downloadingFile.getFileName() != null){
                holder.txtTitle.setText(downloadingFile.getFileName());
            } else {
                holder.txtTitle.setText(StringUtils.EMPTY);
            }
            checkImage(holder, downloadingFile);
            // getTime is read as epoch milliseconds and shown relative to now, for example as a
            // phrase like minutes ago.
            CharSequence formattedTime = DateUtils.getRelativeTimeSpanString(downloadingFile.getTime());
            holder.txtTime.setText(formattedTime);
            // Shows the downloaded size, then the total size, each formatted by
            // DataUtils.getFileSize and joined by " / ".
            String progress = String.format("%s / %s", DataUtils.getFileSize(downloadingFile.getDownloadSize()), DataUtils.getFileSize(downloadingFile.getFileSize()));
            holder.txtProgress.setText(progress);
            // Each helper below sets its listeners again on every bind, replacing those left by
            // the previous item bound to this holder.
            checkStatus(holder, downloadingFile);
            checkProgression(holder, downloadingFile);
            checkDeletion(holder, downloadingFile, position);
            checkStop(holder, downloadingFile, position);
            checkOpenBook(holder, downloadingFile);
        } catch (Exception e){
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be created before data is loaded.
        return this.dataList == null ? 0 : this.dataList.size();
    }

    /**
     * Only swaps the reference; the caller must issue a notify call for the visible rows to
     * change.
     */
    public void setDataList(List<DownloadingFile> dataList){
        this.dataList = dataList;
    }





    private void checkImage(DownloadingFileViewHolder holder, DownloadingFile data){
        try {
            // The stored book JSON is parsed again on each bind to build the cover URL. Glide
            // shows default_image while loading, on a load error, and as fallback when the URL is
            // null.
            Book book = JsonUtils.jsonToObject(data.getBookData(), new TypeToken<Book>(){});
            Glide.with(context).load(BookCoverUtils.getCoverUrl(book)).apply(GlideConst.defaultRequestOptions())
                    .placeholder(R.drawable.default_image)
                    .error(R.drawable.default_image)
                    .fallback(R.drawable.default_image)
                    .into(holder.imgCover);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private AlertDialog newAskOption(Handler handler){
        // The three texts are looked up by resource name through the static
        // MainActivity.mainActivityInstance, so that activity must already exist when the dialog
        // is built.
        String deleteQuestionStr = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        String yesStr = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String noStr = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");
        // Neither button does the work itself. Each only sends its code to the given handler and
        // then dismisses the dialog, so deletion logic stays in ConfirmDeletedItem.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(deleteQuestionStr)
                .setPositiveButton(yesStr, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        handler.sendEmptyMessage(CONFIRM);
                    dialog.dismiss();
                    }
                })
                .setNegativeButton(noStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CANCEL);
                    dialog.dismiss();
                    }
                })
                .create();
        return alertDialog;
    }

    /**
     * Built inside the popup's menu click, which runs on the main thread, so the no-argument
     * Handler constructor binds it to the main looper and handleMessage runs there. It holds the
     * row object captured at long-press time.
     */
    private class ConfirmDeletedItem extends Handler {
        private Object object;
        private Integer position;
        public ConfirmDeletedItem(Object object, Integer position){
            this.object = object;
            this.position = position;
        }
        @Override
        public void handleMessage(@NonNull Message msg) {
            // CANCEL and any other code leave the list and the repository untouched.
            if (CONFIRM == msg.what) {
                try {

                    DownloadingFile downloadingFile = (DownloadingFile) object;
                    // The stored record is deleted first. The in-memory list and the UI follow
                    // only if that call does not throw, since an exception skips straight to the
                    // outer catch.
                    DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                    downloadingFileRepository.delete(downloadingFile.getId());
                    // The index is looked up from the object itself at removal time, so the
                    // notification below matches the removed row even if the list has changed
                    // since the menu was opened.
                    final int removedIndex = dataList.indexOf(downloadingFile);
                    dataList.remove(downloadingFile);
                    // Notifications and events are posted as a later main-loop message, after the
                    // list change has been made.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            if (removedIndex >= 0) {
                                notifyItemRemoved(removedIndex);
                                // Rebinding the rows from the removed index onward refreshes the
                                // positions stored in their view tags. For example, deleting B
                                // from [A, B, C] moves C to index 1, and the rebind changes C's
                                // card tag from 2 to 1.
                                notifyItemRangeChanged(removedIndex, dataList.size());
                            }
                            // The success toast and the delete event are posted only after the
                            // adapter has been notified, and they run in the same try block, so an
                            // exception while notifying skips both.
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_delete_download_file_success", CuteToast.DELETE));
                            EventBusUtils.post(new OnDeleteDownloadingFileEvent(downloadingFile));
                        } catch (Exception e){
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    });
                    } catch (Exception e) {
                    Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }

            }
        }
    }





    private void checkStatus(DownloadingFileViewHolder holder, DownloadingFile data){
        try {
            // valueOf throws for a null or unknown status string. The catch then leaves the badge
            // background and text as they were.
            final DownloadStatus status = DownloadStatus.valueOf(data.getStatus());
            switch (status){
                case pending:
                    holder.layoutStatus.setBackgroundResource(R.drawable.background_download_status_pending);
                    break;
                case downloading:
                    holder.layoutStatus.setBackgroundResource(R.drawable.background_download_status_downloading);
                    break;
                case downloaded:
                    holder.layoutStatus.setBackgroundResource(R.drawable.background_download_status_downloaded);
                    break;
                case cancelled:
                    holder.layoutStatus.setBackgroundResource(R.drawable.background_download_status_cancelled);
                    break;
                case failed:
                    holder.layoutStatus.setBackgroundResource(R.drawable.background_download_status_failed);
                    break;
            }
            holder.txtStatus.setText(getStatusNote(status));
        } catch (Exception e){
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private String getStatusNote(DownloadStatus status){
        // Stays "-" for any enum constant not listed below; the five listed ones each get a
        // localized text.
        String statusStr = "-";
        switch (status){
            case pending:
                statusStr = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_pending");
                break;
            case downloading:
                statusStr = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_downloading");
                break;
            case downloaded:
                statusStr = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_downloaded");
                break;
            case cancelled:
                statusStr = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_cancelled");
                break;
            case failed:
                statusStr = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_failed");
                break;
        }
        return statusStr;
    }

    private void checkProgression(DownloadingFileViewHolder holder, DownloadingFile data){
        try {
            // A file size that is not known (zero) shows 0 before any byte is stored and 100
            // after, as the notification counts it downloaded. For example, 512 of 2048 bytes
            // gives 1.0 * 512 / 2048 * 100 = 25.0.
            double progress = data.getFileSize() > 0 ? 1.0 * data.getDownloadSize() / data.getFileSize() * 100 : (data.getDownloadSize() > 0 ? 100 : 0);
            // The computed percentage can exceed 100 if the downloaded size is larger than the
            // stored file size, because nothing here clamps it.
            holder.progressBar.setProgressPercentage(progress, true);
        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }

    private void checkDeletion(DownloadingFileViewHolder holder, DownloadingFile data, int position){
        try {
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        // The position is read from the card's tag when the press happens, not
                        // from the bind parameter, so it reflects the latest bind of this holder.
                        int deletedPosition =  (Integer) view.getTag();
                        // The object is captured now and handed to the handler, which finds its
                        // index again with indexOf when the deletion is confirmed.
                        Object deletedObject = dataList.get(deletedPosition);
                        PopupMenu popup = new PopupMenu(context, holder.cardViewDownloadItem);
                        popup.getMenuInflater().inflate(R.menu.download_file_item_options_menu, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Any other menu item is treated as handled and does nothing.
                                if (item.getItemId() == R.id.btnDelete) {
                                    newAskOption(new ConfirmDeletedItem(deletedObject, deletedPosition)).show();
                                }
                                return true;
                            }
                        });
                        popup.setGravity(Gravity.END);
                        popup.show();
                    } catch (Exception e){
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                    return false;
                }
            };
            holder.cardViewDownloadItem.setOnLongClickListener(longClickListener);
            // Stores the position that onLongClick reads back from the view.
            holder.cardViewDownloadItem.setTag(position);
        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }



    private void checkStop(DownloadingFileViewHolder holder, DownloadingFile data, int position){
        try {
            // The status is read once at bind time, and the click listener below checks this
            // captured value. A row only picks up a new status when it is bound again.
            DownloadStatus status = DownloadStatus.valueOf(data.getStatus());
            if (DownloadStatus.downloading.equals(status)){
                // The stop control is visible only while downloading; every other status hides it
                // with GONE, so it takes no space.
                holder.layoutStop.setVisibility(View.VISIBLE);
            } else {
                holder.layoutStop.setVisibility(View.GONE);
            }

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (!DownloadStatus.downloading.equals(status)){
                            return ;
                        }


                        // The in-memory item is marked cancelled so a rebind shows it right away.
                        // The event lets the download side react to the cancellation, and the
                        // repository stores the cancelled status with an empty note.
                        data.setStatus(DownloadStatus.cancelled.name());
                        EventBusUtils.post(new OnCancelDownloadFileEvent(data.getId()));

                        DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                        downloadingFileRepository.updateStatus(data.getId(), DownloadStatus.cancelled.name(), "");
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            };
            holder.layoutStop.setOnClickListener(clickListener);
            holder.layoutStop.setTag(position);
        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }

    private void checkOpenBook(DownloadingFileViewHolder holder, DownloadingFile data){
        try {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(holder.cardViewDownloadItem);
                    // Unlike the stop button, this reads the status at click time, so it matches
                    // the item's current state.
                    DownloadStatus status = DownloadStatus.valueOf(data.getStatus());
                    if (DownloadStatus.downloaded != status){
                        String msg = getStatusNote(status);
                        String note = data.getNote();
                        // The toast is the status text, plus ": " and the note when the note is
                        // not blank. For example, a failed status with the note "timeout" reads as
                        // the failed text followed by ": timeout".
                        EventBusUtils.post(OnShowToastEvent.fromMsg(String.format("%s%s", msg, StringUtils.isNotBlank(note) ? ": " + note : StringUtils.EMPTY), CuteToast.WARN));
                        return;
                    }

                    // JSON parsing and the repository save run on a new worker thread instead of
                    // the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Book book = JsonUtils.jsonToObject(data.getBookData(), new TypeToken<Book>(){});
                                Bundle bundle = new Bundle();
                                bundle.putString("bookId", book.getId());
                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                // Saves the whole book as JSON under the key LAST_BOOK_NAVIGATE
                                // before starting the detail screen, which receives only the
                                // bookId in its extras.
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
            // The same listener is attached to five views of the row; the card itself keeps the
            // separate long-press listener for deletion.
            holder.layoutImage.setOnClickListener(clickListener);
            holder.txtTitle.setOnClickListener(clickListener);
            holder.layoutStatus.setOnClickListener(clickListener);
            holder.txtTime.setOnClickListener(clickListener);
            holder.txtProgress.setOnClickListener(clickListener);
        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }

}
