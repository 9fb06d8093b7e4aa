/*
 * Holds direct references to every view in one comment row of a RecyclerView list, so an adapter
 * can fill the user line, the quote block, the admin reply block and the like and comment counters
 * without searching the view tree on each bind. All references are looked up once in the
 * constructor and exposed as public fields for the adapter to read and change.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.comment.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.borjabravo.readmoretextview.ReadMoreTextView;
import com.nortazo.tamarind.R;
import com.like.LikeButton;

public class CommentViewHolder extends RecyclerView.ViewHolder
{
    /**
     * These three are expandable text views for the admin reply, the quoted passage and the
     * comment body; every other text field is a plain TextView.
     */
    public ReadMoreTextView txtAdminContent,txtQuoteContent,txtContent;
    public TextView txtContentReview;
    public TextView txtUserName,txtQuoteNote,txtTime,txtAdminTime,txtQuoteBookName,txtQuoteAuthorName,txtNumOfComments,txtNumOfLiked,txtReviewNote;
    public ImageView imgAdminAvatar,imgUserAvatar,imageUserVip;
    public LinearLayout layoutAdmin,layoutDelete,layoutAddComment,layoutAddLike;
    public LikeButton btnLike;
    public RelativeLayout layoutQuote;
    /**
     * Each lookup runs once per inflated row. findViewById returns null for an id that the row's
     * layout lacks, and that leaves the matching field null.
     */
    public CommentViewHolder(View row) {
        super(row);

        imgUserAvatar= row.findViewById(R.id.imgUserAvatar);
        txtUserName= row.findViewById(R.id.txtUserName);
        imageUserVip= row.findViewById(R.id.imageUserVip);
        txtReviewNote= row.findViewById(R.id.txtReviewNote);
        txtQuoteNote= row.findViewById(R.id.txtQuoteNote);
        txtContent= row.findViewById(R.id.txtContent);
        layoutQuote= row.findViewById(R.id.layoutQuote);
        txtQuoteContent= row.findViewById(R.id.txtQuoteContent);
        txtQuoteBookName= row.findViewById(R.id.txtQuoteBookName);
        txtQuoteAuthorName= row.findViewById(R.id.txtQuoteAuthorName);
        txtContentReview= row.findViewById(R.id.txtContentReview);
        txtTime= row.findViewById(R.id.txtTime);
        layoutDelete= row.findViewById(R.id.layoutDelete);
        imgAdminAvatar= row.findViewById(R.id.imgAdminAvatar);
        layoutAdmin= row.findViewById(R.id.layoutAdmin);
        txtAdminContent= row.findViewById(R.id.txtAdminContent);
        txtAdminTime= row.findViewById(R.id.txtAdminTime);
        // The fields from here on back the reply and like controls, each paired with a count
        // label.
        layoutAddComment= row.findViewById(R.id.layoutAddComment);

        txtNumOfComments= row.findViewById(R.id.txtNumOfComments);
        layoutAddLike= row.findViewById(R.id.layoutAddLike);
        txtNumOfLiked= row.findViewById(R.id.txtNumOfLiked);
        btnLike= row.findViewById(R.id.btnLike);
    }
}
