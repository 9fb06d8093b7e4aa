/*
 * Shows an author's full name in a dialog without a title bar, with a transparent background, full
 * width and centered on screen. The author arrives through the two-argument constructor and is
 * written as JSON into the saved state. When the framework rebuilds the fragment with the
 * no-argument constructor, onCreateView reads the author back before init fills the title.
 */
package com.nortazo.tamarind.ui.activity.authordetail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

public class AuthorNameDialog extends DialogFragment {

    private Activity activity;
    private Author author;

    private View root;
    private TextView txtTitle;

    /**
     * Needed so the framework can re-instantiate the fragment. Fields stay unset with this
     * constructor; the author comes back from the saved state in onCreateView.
     */
    public AuthorNameDialog() {
    }

    @SuppressLint("ValidFragment")
    public AuthorNameDialog(Activity activity, Author author) {
        this.activity = activity;
        this.author = author;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The restore has to happen before init, which reads author.getName().
        root = inflater.inflate(R.layout.dialog_book_name, container, false);
        if (savedInstanceState != null) {
            author = JsonUtils.jsonToObject(savedInstanceState.getString("author"), new TypeToken<Author>() { });
        }
        init(root);
        return root;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as JSON under "author", the key onCreateView reads back.
        outState.putString("author", JsonUtils.objectToJson(author));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature runs here, before the fragment's view is set as the dialog's content, as
        // the framework requires for window features.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private void init(View root) {
        txtTitle = root.findViewById(R.id.txtTitle);

        if (author.getName() != null) {
            txtTitle.setText(author.getName());
        } else {
            txtTitle.setText("");
        }
    }
}
