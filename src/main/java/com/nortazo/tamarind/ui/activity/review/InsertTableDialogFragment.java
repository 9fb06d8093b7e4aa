/*
 * Shows a dialog that asks for a column count and a row count and passes both, as integers, to the
 * registered OnInsertClickListener when insert is pressed. It is created with newInstance, given a
 * listener, then shown with a tag. A show call whose tag is already in the manager is ignored, so
 * only one dialog opens. The soft keyboard is requested visible once the dialog window exists, and
 * the dialog builds its content from dialog_insert_table.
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

public class InsertTableDialogFragment extends AppCompatDialogFragment {

    /**
     * Optional; without a listener, insert closes the dialog and nothing is reported.
     */
    private OnInsertClickListener listener;

    public static InsertTableDialogFragment newInstance() {
        return new InsertTableDialogFragment();
    }

    public interface OnInsertClickListener {
        void onInsertClick(int column, int row);
    }

    public void setOnInsertClickListener(OnInsertClickListener listener) {
        this.listener = listener;
    }

    public void show(FragmentManager manager, String tag) {
        // Prevents a second copy of the dialog under the same tag.
        if (manager.findFragmentByTag(tag) != null) {
            return;
        }

        super.show(manager, tag);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the soft-input mode only when the dialog has a window.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_insert_table, null);

        final TextInputEditText columnCountEditText = view.findViewById(R.id.column_count);
        final TextInputEditText rowCountEditText = view.findViewById(R.id.row_count);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_insert_table);
        builder.setView(view);
        builder.setPositiveButton(R.string.insert, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimming lets " 4 " parse as 4.
                String columnCountText = columnCountEditText.getText().toString().trim();
                String rowCountText = rowCountEditText.getText().toString().trim();
                // Empty or non-numeric counts insert nothing
                try {
                    // Both values are parsed before the call. For example, "3" and "4" call
                    // onInsertClick(3, 4), while an empty or non-numeric value such as "abc"
                    // throws NumberFormatException. No range check is made, so "0" or "-1" are
                    // passed on as they are.
                    if (listener != null) listener.onInsertClick(Integer.valueOf(columnCountText),
                            Integer.valueOf(rowCountText));
                } catch (NumberFormatException e) {
                    // The dialog still closes, since this is the positive button, and no callback
                    // is made.
                    return;
                }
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
