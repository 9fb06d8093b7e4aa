/*
 * Shows a list of books the user is reading. Each row gets a title, a cover loaded through Glide,
 * a progress bar, and a tap action that opens the book's detail screen. Binding first sets the
 * title and cover. checkLastReadChapter then may add a chapter name and widen the row.
 * checkProgression last starts an asynchronous progress lookup, and its reply is applied only if
 * the holder still shows the same book. Saved state is read and written through StateRepository
 * keys built from the book id, and callers of setDataList must notify the adapter themselves.
 */
package com.nortazo.tamarind.ui.home.continuousreading.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.r23.R23Helper;
import com.nortazo.tamarind.r23.R23ServerHolder;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.JsonUtils;

import dmax.dialog.SpotsDialog;

import java.util.List;
import java.util.Optional;

import org.readium.r2.testapp.bookshelf.BookUtils;

public class ContinuousReadingAdapter extends RecyclerView.Adapter<ContinuousReadingViewHolder> {
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Backing list, read on every bind and again by the progress callback to check that the holder
     * still shows the same book; a null list counts as empty.
     */
    private List<Book> dataList;
    private AlertDialog progressDialog;

    public ContinuousReadingAdapter(Context context, List<Book> data) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
    }

    @Override
    public ContinuousReadingViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with the parent and attachToRoot false, so the parent's layout params apply but
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.book_item_continuous_reading, viewGroup, false);

        return new ContinuousReadingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ContinuousReadingViewHolder holder, int position) {
        try {
            // Any exception in binding, such as an out-of-range position, is caught at the bottom
            // and only logged, so the holder keeps whatever it showed before.
            Book book = dataList.get(position);
            // A null name is set to empty text so a recycled holder does not keep the previous
            // book's title.
            if(book.getName() != null) {
                holder.txtTitle.setText(book.getName());
            } else {
                holder.txtTitle.setText("");
            }

            try {
                // An exception thrown while building the request is only logged, and the rest of
                // binding still runs.
                Glide.with(this.context).load(BookCoverUtils.getCoverUrl(book)).apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)//default image before downloading
                        .error(R.drawable.default_image)//image display when url is empty or invalid
                        .fallback(R.drawable.default_image)//image display when url is null
                        .into(holder.imgCover);
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
            // One listener is shared by the four tappable views, so a tap anywhere on the row does
            // the same thing; it captures this bind's book and holder.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBook);
                    progressDialog = new SpotsDialog(context, R.style.Custom);
                    // Saves the whole book as JSON under LAST_BOOK_NAVIGATE before starting
                    // BookDetailActivity with the id in the "bookId" extra, so the state is stored
                    // before the detail screen opens.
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
                    // The save and the activity start run on a new thread, and any error there is
                    // only logged.
                    new Thread(myRun).start();
                }
            };

            // Runs after the plain title is set, so a comic's chapter title and row width replace
            // it.
            checkLastReadChapter(holder, book);
            checkProgression(holder, book);

            // Setting the listeners on every bind replaces those captured for the book this holder
            // showed before.
            holder.layoutBook.setOnClickListener(onClickListener);
            holder.layoutInfo.setOnClickListener(onClickListener);
            holder.layoutImage.setOnClickListener(onClickListener);
            holder.txtTitle.setOnClickListener(onClickListener);
        } catch (Exception ex) {
            Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * For a comic whose stored LAST_READ_CHAPTER_<id> value matches one of its chapter ids, shows
     * "Name - Chapter" and uses the wider max-width dimension; every other case falls through to
     * the normal width. Example: book "Atlas" with stored id "c7", whose chapter name is "Part 2",
     * shows "Atlas - Part 2".
     */
    private void checkLastReadChapter(ContinuousReadingViewHolder holder, Book book) {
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
                        // wider item to fit the chapter name
                        holder.layoutBook.getLayoutParams().width = (int)context.getResources().getDimension(R.dimen.continuous_reading_max_width);
                        holder.layoutBook.requestLayout();
                        // Returning here skips the reset to the normal width below.
                        return;
                    }
                }
            }
            // Needed because holders are reused: a holder widened for a comic would otherwise stay
            // wide for the next book.
            holder.layoutBook.getLayoutParams().width = (int)context.getResources().getDimension(R.dimen.continuous_reading_width);
        } catch (Exception ex) {
            Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Fills the progress bar from the saved reading position of the book's file. The file hash is
     * read as a decimal string under BOOK_FILE_HASH_CODE_<id>. A non-numeric value makes
     * Long.valueOf throw, which is only logged and leaves the bar at zero.
     */
    private void checkProgression(ContinuousReadingViewHolder holder, Book book) {
        try {
            // Reset first, so a reused holder never shows the previous book's progress while the
            // lookup runs or when it fails.
            holder.progressBar.setProgressPercentage(0.0, false);
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            long bookFileHashCode = Long.valueOf(stateRepository.getValueById("BOOK_FILE_HASH_CODE_" + book.getId()));
            // The cast requires the adapter's context to be a LifecycleOwner; otherwise the
            // ClassCastException is logged and the bar stays at zero.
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
                        // Ignores late replies: by now the holder may have no position or a new
                        // one, or the list may have been replaced. The != test checks that the
                        // holder still holds the very same Book object.
                        if(pos == RecyclerView.NO_POSITION || dataList == null || pos >= dataList.size() || dataList.get(pos) != book) {
                            return false;
                        }
                        if(msg.what == 0) {
                            if(msg.obj != null) {
                                // Only a what of 0 with a non-null value counts as success; the
                                // value is a fraction scaled to percent, for example 0.42 becomes
                                // 42.0.
                                Double percentageProgression = ((Double) msg.obj) * 100;
                                holder.progressBar.setProgressPercentage(percentageProgression, true);
                                return true;
                            }
                        }
                        // Any other message leaves the bar at the zero set before the lookup.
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
        // Only swaps the reference; no notify call is made here.
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        return dataList==null? 0: dataList.size();
    }

    @Override
    public void onViewRecycled(ContinuousReadingViewHolder holder) {
        try{
            super.onViewRecycled(holder);
            // Clearing the Glide target cancels a cover load still pending, so it cannot land in
            // the holder after it is bound to another book.
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
