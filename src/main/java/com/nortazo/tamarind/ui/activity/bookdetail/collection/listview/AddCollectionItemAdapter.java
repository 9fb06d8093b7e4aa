/*
 * Shows each of the user's collections as a row with its name, a localized book count and a
 * checkbox that adds or removes one book. onCreateViewHolder picks one of two row layouts by the
 * lightTheme flag. onBindViewHolder fills the row from the UserCollection at that position, locks
 * rows whose collections have reached the size limit, and attaches a checkbox listener. Toggling
 * the checkbox updates the collection's selected flag and book list, redraws the count, and posts
 * an add or delete event with the book id, collection id and cover URL.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.collection.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.model.UserCollectionBook;
import com.nortazo.tamarind.model.event.OnAddBookToCollectionEvent;
import com.nortazo.tamarind.model.event.OnDeleteBookToCollectionEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.List;

public class AddCollectionItemAdapter extends RecyclerView.Adapter<AddCollectionItemViewHolder> {
    private LayoutInflater mInflater;
    private Context context;
    private List<UserCollection> dataList;
    private Book book;
    private AlertDialog progressDialog;
    private boolean lightTheme;
    private boolean fromDialog = false;

    /**
     * Leaves lightTheme false, so rows use the add_collection_item layout.
     */
    public AddCollectionItemAdapter(final Context context, final List<UserCollection> dataList,
                                    final Book book) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        this.book = book;
    }

    public AddCollectionItemAdapter(final Context context, final List<UserCollection> dataList,
                                    final Book book, final boolean lightTheme) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        this.book = book;
        this.lightTheme = lightTheme;
    }

    @Override
    public AddCollectionItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final int xmlId = lightTheme
                ? R.layout.add_collection_item_light
                : R.layout.add_collection_item;

        // Inflates against the parent without attaching, since RecyclerView adds the row view
        // itself.
        return new AddCollectionItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(xmlId, parent, false));
    }

    @Override
    public void onBindViewHolder(final AddCollectionItemViewHolder holder, final int position) {
        try {
            final UserCollection userCollection = dataList.get(position);
            if (null != userCollection.getName()) {
                holder.txtName.setText(userCollection.getName());
            } else {
                holder.txtName.setText("");
            }
            // A null book list and an empty one both show a count of 0.
            if (!CollectionUtils.isEmpty(userCollection.getCollectionBooks())) {
                setNumOfBooks(holder.txtNumOfBooks, userCollection.getCollectionBooks().size());
            } else {
                setNumOfBooks(holder.txtNumOfBooks, 0);
            }

            // Detach the listener of a recycled row so restoring the state doesn't trigger it
            holder.cbSelect.setOnCheckedChangeListener(null);
            holder.cbSelect.setChecked(userCollection.isSelected());
            // A full collection can't be toggled
            if (!CollectionUtils.isEmpty(userCollection.getCollectionBooks())
                    && userCollection.getCollectionBooks().size() >= Const.MAX_COLLECTION_SIZE) {
                holder.layoutName.setClickable(false);
                holder.txtName.setClickable(false);
                holder.cbSelect.setClickable(false);
            } else {
                holder.layoutName.setClickable(true);
                holder.txtName.setClickable(true);
                holder.cbSelect.setClickable(true);
            }
            holder.cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView,
                                             final boolean isChecked) {
                    try {
                        userCollection.setSelected(isChecked);
                        // The count is read before the list changes and then moved by one: a
                        // collection holding 3 books shows 4 after checking and 2 after
                        // unchecking. With a null list the book isn't stored, but the label still
                        // moves, for example to 1.
                        int numOfBooks = 0;
                        if (!CollectionUtils.isEmpty(userCollection.getCollectionBooks())) {
                            numOfBooks = userCollection.getCollectionBooks().size();
                        }
                        final String coverUrl = BookCoverUtils.getCoverUrl(book);
                        // The new entry carries only the book id, so removing it on uncheck
                        // depends on how UserCollectionBook instances compare as equal.
                        final UserCollectionBook userCollectionBook = new UserCollectionBook();
                        userCollectionBook.setId(book.getId());
                        if (isChecked) {
                            if (null != userCollection.getCollectionBooks()) {
                                userCollection.getCollectionBooks().add(userCollectionBook);
                            }
                            numOfBooks++;
                            setNumOfBooks(holder.txtNumOfBooks, numOfBooks);
                            // The adapter saves nothing itself; it posts the change to the event
                            // bus with both ids and the cover URL.
                            EventBusUtils.post(new OnAddBookToCollectionEvent(book.getId(), userCollection.getId(), coverUrl));
                        } else {
                            if (null != userCollection.getCollectionBooks()) {
                                userCollection.getCollectionBooks().remove(userCollectionBook);
                            }
                            numOfBooks--;
                            setNumOfBooks(holder.txtNumOfBooks, numOfBooks);
                            EventBusUtils.post(new OnDeleteBookToCollectionEvent(book.getId(), userCollection.getId(), coverUrl));
                        }
                    } catch (final Exception e) {
                        Log.e("TAMARIND", e.getLocalizedMessage(), e);
                    }
                }
            });

        } catch (final Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Looks up the localized pattern by resource name through a LangUtils built on
     * MainActivity.mainActivityInstance rather than this adapter's context, then formats the count
     * into it.
     */
    private void setNumOfBooks(final TextView txtNumOfBooks, final int numOfBooks) {
        final LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        txtNumOfBooks.setText(String.format(langUtils.getStringResourceByName("title_collection_num_of_books_pattern"), numOfBooks));
    }

    /**
     * Replaces the reference only; rows already on screen change once the adapter is notified.
     */
    public void setDataList(final List<UserCollection> dataList) {
        this.dataList = dataList;
    }

    public void setFromDialog(final boolean fromDialog) {
        this.fromDialog = fromDialog;
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows.
        return null == dataList ? 0 : dataList.size();
    }
}
