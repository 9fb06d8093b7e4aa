/*
 * Holds direct references to every view in one comment row of a community list, looking each up by
 * id once when the holder is created so that binding code can set text, images and visibility
 * through public fields. The views fall into three groups: the commenter's post with an optional
 * quoted passage, an admin reply block, and a book card with comment and like counters.
 */
package com.nortazo.tamarind.ui.community.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.borjabravo.readmoretextview.ReadMoreTextView;
import com.nortazo.tamarind.R;
import com.like.LikeButton;

/**
 * RecyclerView reuses holders across rows, so these lookups run once per holder, not on every
 * bind.
 */
public class CommentViewHolder extends RecyclerView.ViewHolder {
    public ImageView imgUserAvatar;
    public TextView txtUserName, txtReviewNote, txtQuoteNote, txtContentReview;
    public ImageView imageUserVip;
    public RelativeLayout layoutQuote;
    /**
     * findViewById is generic in its return type, so if the views with these ids are not
     * ReadMoreTextView instances, the assignment in the constructor throws ClassCastException.
     */
    public ReadMoreTextView txtQuoteContent, txtContent;
    public TextView txtQuoteBookName, txtQuoteAuthorName;
    public TextView txtTime;
    public LinearLayout layoutDelete;


    /**
     * Admin reply section: its own avatar, content and time, apart from the commenter's fields
     * above.
     */
    public LinearLayout layoutAdmin;
    public ImageView imgAdminAvatar;
    public ReadMoreTextView txtAdminContent;
    public TextView txtAdminTime;

    /**
     * Book card section, with cover, title, author, progress area and the comment and like actions
     * with their counts.
     */
    public LinearLayout layoutBook;
    public LinearLayout layoutBookCardView;
    public TextView txtTitle, txtAuthor;
    public ImageView imgCover;
    public LinearLayout layoutBookProgress;
    public LinearLayout layoutAddComment;
    public TextView txtNumOfComments;
    public LinearLayout layoutAddLike;
    public TextView txtNumOfLiked;
    public LikeButton btnLike;

    /**
     * findViewById returns null for an id the inflated layout lacks, so any such field stays null
     * and must be checked before use.
     */
    public CommentViewHolder(View itemView) {
        super(itemView);
        imgUserAvatar = itemView.findViewById(R.id.imgUserAvatar);
        txtUserName = itemView.findViewById(R.id.txtUserName);
        imageUserVip = itemView.findViewById(R.id.imageUserVip);
        txtReviewNote = itemView.findViewById(R.id.txtReviewNote);
        txtQuoteNote = itemView.findViewById(R.id.txtQuoteNote);
        txtContent = itemView.findViewById(R.id.txtContent);
        layoutQuote = itemView.findViewById(R.id.layoutQuote);
        txtQuoteContent = itemView.findViewById(R.id.txtQuoteContent);
        txtQuoteBookName = itemView.findViewById(R.id.txtQuoteBookName);
        txtQuoteAuthorName = itemView.findViewById(R.id.txtQuoteAuthorName);
        txtContentReview = itemView.findViewById(R.id.txtContentReview);
        txtTime = itemView.findViewById(R.id.txtTime);
        layoutDelete = itemView.findViewById(R.id.layoutDelete);

        imgAdminAvatar = itemView.findViewById(R.id.imgAdminAvatar);
        layoutAdmin = itemView.findViewById(R.id.layoutAdmin);
        txtAdminContent = itemView.findViewById(R.id.txtAdminContent);
        txtAdminTime = itemView.findViewById(R.id.txtAdminTime);

        layoutBook = itemView.findViewById(R.id.layoutBook);
        layoutBookCardView = itemView.findViewById(R.id.layoutBookCardView);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtAuthor = itemView.findViewById(R.id.txtAuthor);
        imgCover = itemView.findViewById(R.id.imgCover);
        layoutBookProgress = itemView.findViewById(R.id.layoutBookProgress);
        layoutAddComment = itemView.findViewById(R.id.layoutAddComment);
        txtNumOfComments = itemView.findViewById(R.id.txtNumOfComments);
        layoutAddLike = itemView.findViewById(R.id.layoutAddLike);
        txtNumOfLiked = itemView.findViewById(R.id.txtNumOfLiked);
        btnLike = itemView.findViewById(R.id.btnLike);
    }
}
