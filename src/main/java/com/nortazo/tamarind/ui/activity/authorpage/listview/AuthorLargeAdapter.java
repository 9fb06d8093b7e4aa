/*
 * Feeds a RecyclerView grid of authors, each cell showing a name and a circle-cropped cover image
 * loaded with Glide, or a default image when there is no cover URL. Rows come from a
 * caller-supplied list, which setDataList can swap. Each bind sizes the cell from the screen width
 * and a column count that depends on device class and orientation. A tap opens one of two screens:
 * a related-books screen when the author has no description, or an author detail screen after the
 * author is stored as JSON under a fixed state key.
 */
package com.nortazo.tamarind.ui.activity.authorpage.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.tamarind.BookRelatedActivity;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.UIUtils;

import dmax.dialog.SpotsDialog;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AuthorLargeAdapter extends RecyclerView.Adapter<AuthorLargeViewHolder> {

    /**
     * Held by reference, not copied; it may be null, in which case getItemCount reports zero rows.
     */
    private List<Author> dataList;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Used for screen metrics in resizeLayout, while context serves Glide and starting activities.
     */
    private Activity activity;
    private AlertDialog progressDialog;

    /**
     * Clearing the Glide target cancels any pending load, so an image cannot land on the view
     * after it is rebound to another author; errors are logged, not rethrown.
     */
    @Override
    public void onViewRecycled(AuthorLargeViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    public AuthorLargeAdapter(Context context, Activity activity, List<Author> data) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = activity;
        this.dataList = data;
    }

    /**
     * attachToRoot is false because RecyclerView attaches the item itself; the view type argument
     * is ignored, so every row uses the same layout.
     */
    @Override
    public AuthorLargeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.author_large_item, viewGroup, false);
        return new AuthorLargeViewHolder(view);
    }

    /**
     * Binds one author: name, cover, click handling and cell size. An exception at any step is
     * logged and leaves the row partly bound.
     */
    @Override
    public void onBindViewHolder(AuthorLargeViewHolder holder, int position) {
        try {
            Author author = dataList.get(position);
            if (author.getName() != null) {
                holder.txtName.setText(author.getName());
            } else {
                // Setting empty text on a null name keeps a recycled view from showing the
                // previous author's name.
                holder.txtName.setText("");
            }
            // A cover that is null, or whose URL is null, empty or whitespace, falls to the else
            // branch.
            if (author.getCover() != null && StringUtils.isNotBlank(author.getCover().getUrl())) {
                try {
                    Glide.with(context)
                            .load(author.getCover().getUrl())
                            .transform(new CircleCrop())
                            .apply(GlideConst.defaultRequestOptions())
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgCover);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            } else {
                // Clearing first stops an earlier request for this reused view from overwriting
                // the default image.
                Glide.with(context).clear(holder.imgCover);
                holder.imgCover.setImageResource(R.drawable.default_image);
            }

            // One listener is shared by the image frame and the name, so both taps behave the
            // same.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(holder.layoutAuthor);
                    progressDialog = new SpotsDialog(context, R.style.Custom);
                    // Navigation runs on a new thread, and any failure inside it is only logged.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A description that is null, empty or whitespace leads to the
                                // related-books screen; it receives the author id as a JSON list
                                // with one element and the name as the note.
                                if (StringUtils.isBlank(author.getDescription())) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("relatedType", RelatedTypeEnum.AUTHOR.name());
                                    bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(author.getId())));
                                    bundle.putString("relatedNote", author.getName());

                                    Intent intent = new Intent(context, BookRelatedActivity.class);
                                    intent.putExtras(bundle);
                                    // Start new Intent
                                    context.startActivity(intent);
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("authorId", author.getId());

                                    // The full author goes into the state store as JSON before the
                                    // detail screen starts, while only the id travels in the
                                    // extras.
                                    new StateRepository(MyApplication.getAppContext().getApplicationContext()).save(new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(author)));

                                    Intent intent = new Intent(context, AuthorDetailActivity.class);
                                    intent.putExtras(bundle);

                                    // Start new Intent
                                    context.startActivity(intent);
                                }
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();
                }
            };

            // Sizing runs on every bind, so each cell, new or recycled, gets the width for the
            // current orientation.
            resizeLayout(holder, author);
            holder.layoutImage.setOnClickListener(onClickListener);
            holder.txtName.setOnClickListener(onClickListener);

        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Splits the screen width into equal columns with 10-unit gaps at both edges and between
     * cells: 3 columns on phone portrait, 5 on phone landscape, 4 on tablet portrait and 6 on
     * tablet landscape.
     */
    private void resizeLayout(AuthorLargeViewHolder holder, Author author) {
        try {
            int itemWidth;
            int column;
            int screenWidth = UIUtils.getScreenWidth(activity);

            if (UIUtils.isTablet(activity)) {
                if (UIUtils.isLandscape(activity)) {
                    column = 6;
                } else {
                    column = 4;
                }
            } else {
                if (UIUtils.isLandscape(activity)) {
                    column = 5;
                } else {
                    column = 3;
                }
            }

            // Example: screenWidth 1080 on phone portrait gives (1080 - 10 * 4) / 3 = 346, with
            // integer division dropping any remainder.
            itemWidth = (screenWidth - 10 * (column + 1)) / column;
            holder.layoutAuthor.getLayoutParams().width = itemWidth;

            // The image frame takes 75 percent of the cell, truncated: 346 * 75 / 100 = 259.
            holder.layoutImage.getLayoutParams().width = itemWidth * 75 / 100;
        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Replaces only the reference; the caller must notify the adapter for the change to appear.
     */
    public void setDataList(List<Author> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return dataList == null ? 0 : dataList.size();
    }

}
