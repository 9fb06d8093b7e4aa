/*
 * Keeps direct references to the views of one error report row, looked up once from the inflated
 * error_report_item layout, so ErrorReportAdapter can fill them on each bind without searching the
 * view tree again.
 */
package com.nortazo.tamarind.ui.activity.requestbook.history.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.borjabravo.readmoretextview.ReadMoreTextView;
import com.nortazo.tamarind.R;

/**
 * Fields are public and set once in the constructor; findViewById gives null for an id missing
 * from the layout, and the adapter's try blocks then log the error while binding.
 */
public class ErrorReportViewHolder extends RecyclerView.ViewHolder {
    public ImageView imgUserAvatar;
    public TextView txtUserName;
    public ReadMoreTextView txtContent;
    public TextView txtTime;
    public LinearLayout layoutDelete;
    public ImageView imgAdminAvatar;
    public LinearLayout layoutAdmin;
    public ReadMoreTextView txtAdminContent;
    public TextView txtAdminTime;
    public LinearLayout layoutAdminNoComment;
    public LinearLayout layoutBook;
    public TextView txtTitle;
    public TextView txtAuthor;
    public ImageView imgCover;
    public LinearLayout layoutBookCardView;

    public ErrorReportViewHolder(View itemView) {
        super(itemView);
        imgUserAvatar = itemView.findViewById(R.id.imgUserAvatar);
        txtUserName = itemView.findViewById(R.id.txtUserName);
        txtContent = itemView.findViewById(R.id.txtContent);
        txtTime = itemView.findViewById(R.id.txtTime);
        layoutDelete = itemView.findViewById(R.id.layoutDelete);
        imgAdminAvatar = itemView.findViewById(R.id.imgAdminAvatar);
        layoutAdmin = itemView.findViewById(R.id.layoutAdmin);
        txtAdminContent = itemView.findViewById(R.id.txtAdminContent);
        txtAdminTime = itemView.findViewById(R.id.txtAdminTime);
        layoutAdminNoComment = itemView.findViewById(R.id.layoutAdminNoComment);
        layoutBook = itemView.findViewById(R.id.layoutBook);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtAuthor = itemView.findViewById(R.id.txtAuthor);
        imgCover = itemView.findViewById(R.id.imgCover);
        // Uses the same id as layoutBook, so both fields refer to one view: hiding layoutBook also
        // hides the view that gets the book click listener and the press animation.
        layoutBookCardView = itemView.findViewById(R.id.layoutBook);
    }
}
