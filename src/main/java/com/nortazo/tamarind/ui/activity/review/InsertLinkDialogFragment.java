/*
 * Shows a dialog that asks for display text and a link target and passes both, trimmed, to the
 * registered OnInsertClickListener when insert is pressed. Callers create it with newInstance, set
 * the listener, then call show with a tag. A show call whose tag is already present in the manager
 * does nothing, so repeated calls open only one dialog. The soft keyboard is requested visible
 * once the dialog window exists.
 */
package com.nortazo.tamarind.ui.activity.review;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.nortazo.tamarind.R;
import com.google.android.material.textfield.TextInputEditText;

public class InsertLinkDialogFragment extends AppCompatDialogFragment {

    /**
     * Optional; without a listener, insert simply closes the dialog.
     */
    private OnInsertClickListener listener;

    public static InsertLinkDialogFragment newInstance() {
        return new InsertLinkDialogFragment();
    }

    public interface OnInsertClickListener {
        void onInsertClick(String textToDisplay, String linkTo);
    }

    public void setOnInsertClickListener(OnInsertClickListener listener) {
        this.listener = listener;
    }

    public void show(FragmentManager manager, String tag) {
        // Returns early if a fragment with this tag is already attached, so a double tap opens one
        // dialog, not two.
        if (manager.findFragmentByTag(tag) != null) {
            return;
        }

        super.show(manager, tag);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The window can be null, so the soft-input mode is set only when one exists.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_insert_link, null);

        final TextInputEditText textToDisplayEditText = view.findViewById(R.id.text_to_display);
        final TextInputEditText linkToEditText = view.findViewById(R.id.link_to);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_insert_link);
        builder.setView(view);
        builder.setPositiveButton(R.string.insert, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both values are trimmed, and empty strings are passed on unchanged.
                String textToDisplay = textToDisplayEditText.getText().toString().trim();
                String linkTo = linkToEditText.getText().toString().trim();
                if (listener != null) listener.onInsertClick(textToDisplay, linkTo);
            }
        }).setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog without calling the listener.
                        dialog.cancel();
                    }
                });

        return builder.create();
    }
}
