/*
 * Holds references to one reply-comment row's views, looked up once by id when the row is
 * inflated, so the adapter can rebind reused rows without searching the layout again. All fields
 * are public and are filled in by the adapter.
 */
package com.nortazo.tamarind.ui.activity.commentdetail.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.borjabravo.readmoretextview.ReadMoreTextView;
import com.nortazo.tamarind.R;
import com.like.LikeButton;

public class ChildCommentViewHolder extends RecyclerView.ViewHolder {
    public ImageView imgUserAvatar;
    public TextView txtUserName, txtTime, txtNumOfLiked;
    public ReadMoreTextView txtContent;
    public ImageView imageUserVip;
    /**
     * layoutDelete opens the edit/delete menu and is visible only on the signed-in user's own
     * comments; layoutAddLike forwards taps to btnLike.
     */
    public LinearLayout layoutDelete, layoutAddLike;
    public LikeButton btnLike;

    public ChildCommentViewHolder(View itemView) {
        super(itemView);

        imgUserAvatar = itemView.findViewById(R.id.imgUserAvatar);
        txtUserName = itemView.findViewById(R.id.txtUserName);
        imageUserVip = itemView.findViewById(R.id.imageUserVip);
        txtContent = itemView.findViewById(R.id.txtContent);
        txtTime = itemView.findViewById(R.id.txtTime);
        layoutDelete = itemView.findViewById(R.id.layoutDelete);
        layoutAddLike = itemView.findViewById(R.id.layoutAddLike);
        txtNumOfLiked = itemView.findViewById(R.id.txtNumOfLiked);
        btnLike = itemView.findViewById(R.id.btnLike);
    }
}
