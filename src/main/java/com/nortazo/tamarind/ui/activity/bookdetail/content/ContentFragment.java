/*
 * Shows a book's HTML description as styled text and forwards long presses on it as an event on
 * the app's event bus. The book arrives through the constructor and is written into the
 * saved-state bundle. When the fragment is rebuilt through the no-argument constructor, the book
 * is read back from that bundle before the text is drawn. onCreateView restores state, captures
 * the activity and the clipboard service, then binds the text view and fills it.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.content;

import android.app.Activity;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.event.OnBookContentShowMenuEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.ViewStateUtils;
import com.google.gson.Gson;

import java.util.Optional;

public class ContentFragment extends Fragment {

    private ContentViewModel viewModel;
    private Book book;
    private TextView txtContent;
    private View root;
    private Activity activity;
    private ClipboardManager clipboard;
    private Gson gson = new Gson();

    @SuppressWarnings("unused")
    public ContentFragment() {}

    /**
     * This is the only place a book is supplied when there is no saved state.
     */
    public ContentFragment(Book book) {

        this.book = book;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(ContentViewModel.class);
        root = inflater.inflate(R.layout.fragment_book_content, container, false);

        // Called by hand before init so that a book saved in the bundle is in place before
        // showResult reads it. When the bundle yields no book, the current one is kept.
        onViewStateRestored(savedInstanceState);
        activity = this.getActivity();

        clipboard = (ClipboardManager) activity
          .getSystemService(activity.CLIPBOARD_SERVICE);

        init(root);


        return root;
    }

    private void init(View view) {
        this.txtContent = view.findViewById(R.id.txtContent);

        showResult();
    }

    private void showResult() {

        // Any exception, such as one caused by a null book, is logged and leaves the text and the
        // long-press listener unset.
        try {
            if(book.getDescription() != null) {
                // Compact mode separates block elements such as paragraphs with single line breaks
                // instead of blank lines.
                txtContent.setText(Html.fromHtml(book.getDescription(), HtmlCompat.FROM_HTML_MODE_COMPACT));
            } else {
                txtContent.setText("");
            }

            txtContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Subscribers to the bus decide what the event does; this fragment only
                    // announces the long press.
                    EventBusUtils.post(new OnBookContentShowMenuEvent());
                    //Need to return false, otherwise, text cannot automatically select
                    return false;
                }
            });

        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " +  ex.getMessage(), ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the book so that onViewStateRestored can recover it after the fragment is
        // rebuilt.
        ViewStateUtils.saveBook(outState, book);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        Optional<Book> bookOpt = ViewStateUtils.restoreBook(savedInstanceState);
        if(bookOpt.isPresent()) {
            this.book = bookOpt.get();
        }
    }
}
