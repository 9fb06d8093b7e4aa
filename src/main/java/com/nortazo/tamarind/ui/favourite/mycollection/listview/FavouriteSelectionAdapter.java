/*
 * Shows books as tappable cards that the user ticks to pick the books of a collection, each card
 * showing title, author, cover, labels and a checkbox. The selected state lives on the Book
 * objects in the list itself, so counting and toggling read and write that list directly. A tap
 * flips a book's flag and posts an OnSelectBookEvent with the new state, unless adding it would go
 * past Const.MAX_COLLECTION_SIZE, in which case a warning toast event is posted instead. Card size
 * is worked out again on every bind from the screen width, the tablet resource flag and the size
 * type.
 */
package com.nortazo.tamarind.ui.favourite.mycollection.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.ListItemSizeTypeEnum;
import com.nortazo.tamarind.model.event.OnSelectBookEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.LabelBookTypeUtils;
import com.nortazo.tamarind.utils.LabelHotUtils;
import com.nortazo.tamarind.utils.LabelStatusUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;

public class FavouriteSelectionAdapter extends RecyclerView.Adapter<FavouriteSelectionViewHolder> {

    private List<Book> dataList;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Used by the two-argument constructor; resize handles SCREEN_1_3 and SCREEN_2_7_10, and any
     * other value keeps the plain one-third width on phone and tablet alike.
     */
    private ListItemSizeTypeEnum sizeType = ListItemSizeTypeEnum.SCREEN_1_3;
    private AlertDialog progressDialog;

    /**
     * The list is held by reference, so selection flags set by taps are seen by whoever else holds
     * the same list.
     */
    public FavouriteSelectionAdapter(Context context, List<Book> dataList) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    public FavouriteSelectionAdapter(Context context, List<Book> dataList, ListItemSizeTypeEnum sizeType) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        this.sizeType = sizeType;
    }

    @Override
    public FavouriteSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_item_favourite_selection, parent, false);
        return new FavouriteSelectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FavouriteSelectionViewHolder viewHolder, int position) {
        // Any exception while binding is only logged, so a failing card can keep what the recycled
        // holder showed before.
        try {
            final Book book = dataList.get(position);
            // Both texts are always set, to empty when missing, so a reused holder never shows the
            // previous book's title or author.
            if (book.getName() != null) {
                viewHolder.txtTitle.setText(book.getName());
            } else {
                viewHolder.txtTitle.setText("");
            }
            if (book.getAuthor() != null) {
                viewHolder.txtAuthor.setText(book.getAuthor().getName());
            } else {
                viewHolder.txtAuthor.setText("");
            }

            try {
                String cover = BookCoverUtils.getCoverUrl(book);
                // Placeholder, error and fallback all use default_image, so a null URL or a failed
                // load still replaces the previous cover; a failure building the request is logged
                // and binding goes on.
                Glide.with(context)
                        .load(cover)
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(viewHolder.imgCover);
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }


            resize(viewHolder);

            // Set on every bind because holders are reused and the checkbox must follow this
            // book's flag, not the last one bound.
            viewHolder.checkboxSelect.setChecked(book.isSelected());

            // The listener captures this book and this holder and is replaced on every bind, so a
            // tap on a reused holder acts on the book it now shows.
            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(viewHolder.layoutBookParent);
                    try {
                        // The limit is checked only when adding; removing a selected book is
                        // always allowed. If the limit is N and N books are already selected,
                        // tapping an unselected one gives N + 1 > N and only shows the toast.
                        if (!book.isSelected() && countSelected() + 1 > Const.MAX_COLLECTION_SIZE) {
                            // Strings come through the static main activity instance, not this
                            // adapter's context; the named resource is a format pattern filled
                            // with the limit.
                            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);

                            String msg = langUtils.getStringResourceByName("title_collection_add_full");
                            msg = String.format(msg, Const.MAX_COLLECTION_SIZE);
                            EventBusUtils.post(OnShowToastEvent.fromMsg(msg, CuteToast.WARN));
                        } else {
                            // The flag is flipped first and the checkbox and event both read it
                            // afterwards, so isAdd is true for a new pick and false for a removal.
                            book.setSelected(!book.isSelected());
                            viewHolder.checkboxSelect.setChecked(book.isSelected());

                            boolean isAdd = book.isSelected();
                            EventBusUtils.post(new OnSelectBookEvent(book, isAdd));
                        }

                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            };
            viewHolder.layoutBook.setOnClickListener(clickListener);

            LabelHotUtils.customizeLabelBookItemSelection(book, viewHolder.layoutLabelHot);
            LabelStatusUtils.customizeLabelBookItemSelection(book, viewHolder.layoutLabelStatus);
            LabelBookTypeUtils.customizeLabelBookItemSelection(book, viewHolder.layoutIconType);
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void resize(FavouriteSelectionViewHolder viewHolder) {
        // The context must be an Activity; otherwise the cast throws and the bind's catch logs it.
        // Example on a 1080 px phone: (1080 - 30) / 3 = 350 px for SCREEN_1_3, or (int)(1080 * 3.2
        // / 10) - 10 = 335 px for SCREEN_2_7_10.
        int screenWidth = UIUtils.getScreenWidth((Activity) context);
        int width;
        int padding = 30;
        width = screenWidth - padding;
        width = width / 3;
        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            if (sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                width = (int) (width);
            } else if (sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                width = (int) (screenWidth * 3.2 / 10) - 10;
            }
        } else {
            if (sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                // On a tablet the one-third width is halved, 350 becomes 175 px for the same
                // screen width.
                width = width / 2;
            } else if (sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                width = (int) (screenWidth * 1.6 / 10) - 10;
            }
        }

        // Keeps a 14.5 by 20.5 cover ratio: a width of 350 gives 494.8, cut to 494 px.
        double height = width * 20.5 / 14.5;
        viewHolder.layoutImage.getLayoutParams().width = width;
        viewHolder.layoutImage.getLayoutParams().height = (int) height;
        viewHolder.layoutImage.requestLayout();

        viewHolder.layoutBookParent.getLayoutParams().width = width;
        // The outer card is 70 px taller than the image, 564 px in the example above.
        viewHolder.layoutBookParent.getLayoutParams().height = (int) (height) + 70;
        viewHolder.layoutBookParent.requestLayout();
    }

    /**
     * Only swaps the reference; the caller has to notify the adapter for the grid to redraw.
     */
    public void setDataList(List<Book> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list shows an empty grid instead of throwing.
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * Walks the whole list on each tap; a null list throws here, which the click handler's catch
     * logs.
     */
    private int countSelected() {
        int count = 0;
        for (Book item : dataList) {
            count += item.isSelected() ? 1 : 0;
        }
        return count;
    }

    /**
     * True once the count reaches the limit, the same point at which the tap handler starts
     * refusing additions.
     */
    private boolean isFull() {
        int count = 0;
        for (Book item : dataList) {
            count += item.isSelected() ? 1 : 0;
        }
        return count >= Const.MAX_COLLECTION_SIZE;
    }
}
