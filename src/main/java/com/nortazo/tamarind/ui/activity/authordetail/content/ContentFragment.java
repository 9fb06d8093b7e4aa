/*
 * Shows one author's description, parsed from HTML, in a single text view, and posts a menu event
 * when that text is long-pressed. The author comes in through the constructor and is read once,
 * when onCreateView inflates the layout and init fills the view.
 */
package com.nortazo.tamarind.ui.activity.authordetail.content;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.model.event.OnBookContentShowMenuEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.google.gson.Gson;

public class ContentFragment extends Fragment {

    private ContentViewModel viewModel;
    private Gson gson = new Gson();

    private View root;
    private Activity activity;
    private ClipboardManager clipboard;

    private Author author;
    private TextView txtContent;

    public ContentFragment() {
    }

    /**
     * Keeps the author whose description is shown; the no-argument constructor leaves it null.
     */
    public ContentFragment(Author author) {
        this.author = author;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(ContentViewModel.class);
        root = inflater.inflate(R.layout.fragment_author_introduction, container, false);

        activity = getActivity();
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        init(root);

        return root;
    }

    private void init(View view) {
        txtContent = view.findViewById(R.id.txtContent);
        showResult();
    }

    /**
     * A null description clears the text instead of passing null to Html.fromHtml. Any exception,
     * including one from a null author, is logged and leaves the view as inflated.
     */
    private void showResult() {
        try {
            if (author.getDescription() != null) {
                txtContent.setText(Html.fromHtml(author.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                txtContent.setText("");
            }

            txtContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long click unconsumed, so the view's own
                    // long-press handling can still run after the event is posted.
                    EventBusUtils.post(new OnBookContentShowMenuEvent());
                    return false;
                }
            });

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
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

}
