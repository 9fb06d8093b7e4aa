/*
 * Shows the books being read in rows of several items. Each cell gets a title, a cover, a progress
 * bar, a tap that opens the detail screen, and a delete control. Binding sets the title and cover,
 * then the chapter-aware title, the asynchronous progress lookup, and a cell width taken from
 * screen size and orientation. Delete goes through a confirm dialog whose buttons send CONFIRM or
 * CANCEL to a ConfirmDeletedItem handler. On CONFIRM the book is removed from
 * ReadingBookRepository and from dataList, and then the adapter is notified and events are posted
 * on the main thread.
 */
package com.nortazo.tamarind.ui.home.continuousreading.listview.full;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.BookDetailActivity;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.event.OnDeleteReadBookDataEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.r23.R23Helper;
import com.nortazo.tamarind.r23.R23ServerHolder;
import com.nortazo.tamarind.repository.ReadingBookRepository;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.List;
import java.util.Optional;

import org.readium.r2.testapp.bookshelf.BookUtils;

public class ContinuousReadingFullAdapter extends RecyclerView.Adapter<ContinuousReadingFullViewHolder> {
    /**
     * Message codes sent by the dialog buttons to ConfirmDeletedItem; only CONFIRM leads to a
     * delete, and CANCEL is ignored.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    private Context context;
    /**
     * Used by resizeLayout for the screen width, tablet and orientation checks; context serves
     * Glide, dialogs and starting activities.
     */
    private Activity activity;
    private LayoutInflater mInflater;
    /**
     * Backing list, changed in place by a confirmed delete and read by the progress callback's
     * stale-reply check; a null list counts as empty.
     */
    private List<Book> dataList;
    private AlertDialog progressDialog;

    public ContinuousReadingFullAdapter(Context context, Activity activity, List<Book> data) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = activity;
        this.dataList = data;
    }

    @Override
    public ContinuousReadingFullViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.book_item_continuous_reading_full, viewGroup, false);

        return new ContinuousReadingFullViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ContinuousReadingFullViewHolder holder, int position) {
        try {
            // Any exception in binding is caught at the bottom and only logged, so the holder
            // keeps its earlier contents.
            Book book = dataList.get(position);
            if(book.getName() != null) {
                holder.txtTitle.setText(book.getName());
            } else {
                holder.txtTitle.setText("");
            }

            try {
                Glide.with(this.context).load(BookCoverUtils.getCoverUrl(book)).apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)//default image before downloading
                        .error(R.drawable.default_image)//image display when url is empty or invalid
                        .fallback(R.drawable.default_image)//image display when url is null
                        .into(holder.imgCover);
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
            // A tap anywhere on the cell saves the book as JSON under LAST_BOOK_NAVIGATE and then
            // opens BookDetailActivity with the "bookId" extra, on a new thread whose errors are
            // only logged.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBook);
                    progressDialog = new SpotsDialog(context, R.style.Custom);
                    Runnable myRun = new Runnable(){
                        @Override
                        public void run() {
                            try {
                                Bundle args = new Bundle();
                                args.putString("bookId", book.getId());
                                //start book detail activity
                                (new StateRepository(MyApplication.getAppContext().getApplicationContext())).save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));
                                Intent bookDetailIntent = new Intent(context, BookDetailActivity.class);
                                bookDetailIntent.putExtras(args);
                                context.startActivity(bookDetailIntent);
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    };
                    new Thread(myRun).start();
                }
            };

            // The title, progress and width are all set again on each bind because holders are
            // reused for other books.
            checkLastReadChapter(holder, book);
            checkProgression(holder, book);
            resizeLayout(holder, book);

            holder.layoutBook.setOnClickListener(onClickListener);
            holder.layoutInfo.setOnClickListener(onClickListener);
            holder.layoutImage.setOnClickListener(onClickListener);
            holder.txtTitle.setOnClickListener(onClickListener);

            // Reads the position from the view's tag at click time, rather than capturing it, and
            // looks up the item in dataList then.
            View.OnClickListener onClickListenerDelete = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Without an Integer tag, the cast or the lookup throws and the error is
                        // only logged, so no dialog appears.
                        Integer position = (Integer) v.getTag();
                        Object object = dataList.get(position);
                        AlertDialog alertDialog = newAskOption(new ConfirmDeletedItem(object, position));
                        alertDialog.show();
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            };
            holder.layoutDelete.setOnClickListener(onClickListenerDelete);
            // Refreshed on every bind, so the tag matches the position this holder was last bound
            // to.
            holder.layoutDelete.setTag(position);
        } catch (Exception ex) {
            Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Builds a yes/no dialog but does not show it. The labels come by resource name through
     * LangUtils on MainActivity.mainActivityInstance. Each button sends its code to the given
     * handler and then dismisses the dialog. Closing the dialog any other way sends no message.
     */
    private AlertDialog newAskOption(Handler handler) {
        String title_ask_for_delete = (new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_ask_for_delete");
        String title_ask_for_delete_yes = (new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_ask_for_delete_yes");
        String title_ask_for_delete_no = (new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_ask_for_delete_no");

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(title_ask_for_delete)

                .setPositiveButton(title_ask_for_delete_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        handler.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(title_ask_for_delete_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                })
                .create();

        return  alertDialog;
    }

    /**
     * Unlike the row adapter's version, this one never changes the width, which resizeLayout sets.
     * The title stays the plain name unless a comic's stored chapter id matches one of its
     * chapters.
     */
    private void checkLastReadChapter(ContinuousReadingFullViewHolder holder, Book book) {
        try {
            if(BookType.comic.equals(book.getBookType())) {
                String idLastReadChapter = "LAST_READ_CHAPTER_" + book.getId();
                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                if (stateRepository.isExists(idLastReadChapter)) {
                    String lastReadChapter = stateRepository.getValueById(idLastReadChapter);
                    Optional<Chapter> chapterOptional = book.getChapters().stream().filter(x -> x.getId().equals(lastReadChapter)).findFirst();
                    if(chapterOptional.isPresent()) {
                        String chapterName = chapterOptional.get().getName();
                        holder.txtTitle.setText(String.format("%s - %s", book.getName(), chapterName));
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Picks the items per row: 2 on a phone in portrait, 3 on a phone in landscape, 4 on a tablet
     * in portrait, and 6 on a tablet in landscape. Each cell's width is the screen width left
     * after padding, divided evenly. Example: on a phone in portrait with screenWidth 1080, the
     * width is (1080 - 3*10)/2 = 525, with integer division dropping any remainder.
     */
    private void resizeLayout(ContinuousReadingFullViewHolder holder, Book book) {
        try {
            int padding = 10;
            int screenWidth = UIUtils.getScreenWidth(activity);
            int itemsPerRow = 2;

            if(UIUtils.isTablet(activity)) {
                if(UIUtils.isLandscape(activity)) {
                    itemsPerRow = 6;
                } else {
                    itemsPerRow = 4;
                }
            } else {
                if(UIUtils.isLandscape(activity)) {
                    itemsPerRow = 3;
                }
            }

            // split the screen width evenly between the items, leaving padding around each one
            int itemWidth = (screenWidth - ((itemsPerRow+1) * padding)) / itemsPerRow;
            holder.layoutBook.getLayoutParams().width = itemWidth;
        }
        catch (Exception ex) {
            Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Same progress lookup as in ContinuousReadingAdapter. A non-numeric stored hash or a context
     * that is not a LifecycleOwner is logged and leaves the bar at zero.
     */
    private void checkProgression(ContinuousReadingFullViewHolder holder, Book book) {
        try {
            // Reset first, so a reused holder never shows the previous book's progress while the
            // lookup runs or when it fails.
            holder.progressBar.setProgressPercentage(0.0, false);
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            long bookFileHashCode = Long.valueOf(stateRepository.getValueById("BOOK_FILE_HASH_CODE_" + book.getId()));
            BookUtils bookUtils = new BookUtils((LifecycleOwner) context,
                    R23ServerHolder.getInstance().getR23App(),
                    R23Helper.getInstance().getResultLauncher());
            // A Handler built without a Looper uses the current thread's looper, so the reply is
            // handled on the thread that ran the bind.
            bookUtils.getProgression(bookFileHashCode, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try{
                        int pos = holder.getAdapterPosition();
                        // Ignores replies that arrive after the holder lost its position, after
                        // the list was replaced, or when the holder now shows a different Book
                        // object.
                        if(pos == RecyclerView.NO_POSITION || dataList == null || pos >= dataList.size() || dataList.get(pos) != book) {
                            return false;
                        }
                        if(msg.what == 0) {
                            if(msg.obj != null) {
                                // Success is a what of 0 with a non-null fraction, scaled to
                                // percent: 0.42 becomes 42.0. Anything else leaves the bar at
                                // zero.
                                Double percentageProgression = ((Double) msg.obj) * 100;
                                holder.progressBar.setProgressPercentage(percentageProgression, true);
                                return true;
                            }
                        }
                        return false;
                    } catch (Exception ex) {
                        Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
                        return false;
                    }
                }
            }));
        } catch (Exception ex) {
            Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
        }
    }

    public void setDataList(List<Book> dataList) {
        // Only swaps the reference; callers must notify the adapter themselves.
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        return dataList==null? 0: dataList.size();
    }

    @Override
    public void onViewRecycled(ContinuousReadingFullViewHolder holder) {
        try{
            super.onViewRecycled(holder);
            // Cancels any cover load still pending, so it cannot land in the holder after it is
            // bound to another book.
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * A handler created for each delete prompt. It keeps the item and position read at click time,
     * and because it is built with no looper, it runs on the thread that created it.
     */
    private class ConfirmDeletedItem extends Handler {

        private Object object;
        private Integer position;

        public ConfirmDeletedItem (Object object, Integer position) {
            this.object = object;
            this.position = position;
        }
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CONFIRM) {
                try {
                    // The cast requires dataList to hold Books; a failure is logged by the catch
                    // below.
                    Book book = (Book) object;
                    //perform delete
                    (new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext())).delete(book.getId());
                    // List.remove(Object) removes the first element equal to the book, so the list
                    // and the notify calls below stay in step only if that element is the one at
                    // position.
                    dataList.remove(book);
                    // Posts to the main looper, so the notify calls and event posts run on the UI
                    // thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() ->{
                        try {
                            notifyItemRemoved(position);
                            // Rebinds every item from the removed position onward, so each later
                            // holder gets its delete tag set again. Example: after removing index
                            // 1 of 4, the items once at 2 and 3 now sit at 1 and 2, and rebinding
                            // updates their tags to match.
                            notifyItemRangeChanged(position, dataList.size());
                            // Posts a toast event by message id, then an OnDeleteReadBookDataEvent
                            // carrying the removed book for other subscribers.
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_delete_reading_book_success", CuteToast.DELETE));
                            EventBusUtils.post(new OnDeleteReadBookDataEvent(book));
                        } catch (Exception e) {
                            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        }
                    });
                } catch (Exception ex) {
                    Log.e("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }
    }
}
