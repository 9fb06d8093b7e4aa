/*
 * Lists the user's collections as cards with a name, up to four cover thumbnails, a public or lock
 * icon, the number of books and the favourite count. Each bind first hides all four cover views
 * and then shows one for each cover URL there is, and onViewRecycled clears pending Glide loads,
 * so a reused card never keeps old thumbnails. Tapping a card turns the collection into JSON and
 * opens UserCollectionDetailActivity with it and an edit-mode flag. Thumbnails and the image card
 * are sized from the screen width, with the tablet resource flag halving them.
 */
package com.nortazo.tamarind.ui.favourite.mycollection.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.UserCollectionDetailActivity;
import com.nortazo.tamarind.model.PublicAccessEnum;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LabelHotUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.NumberUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class UserCollectionAdapter extends RecyclerView.Adapter<UserCollectionViewHolder> {

    /**
     * Held by reference; getDataList hands back this same list.
     */
    private List<UserCollection> dataList;
    private LayoutInflater mInflater;
    private Context context;
    private AlertDialog progressDialog;

    public UserCollectionAdapter(Context context, List<UserCollection> dataList) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public UserCollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_collection_item, parent, false);
        return new UserCollectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserCollectionViewHolder viewHolder, int position) {
        // Any exception while binding is logged, leaving the rest of the card as the reused holder
        // had it.
        try {
            final UserCollection userCollection = dataList.get(position);
            if (userCollection.getName() != null) {
                viewHolder.txtTitle.setText(userCollection.getName());
            } else {
                viewHolder.txtTitle.setText("");
            }

            // Everything starts hidden so that a collection with fewer covers than the last one
            // bound shows no stale images.
            viewHolder.imgCover.setVisibility(View.GONE);
            viewHolder.imgCover2.setVisibility(View.GONE);
            viewHolder.imgCover3.setVisibility(View.GONE);
            viewHolder.imgCover4.setVisibility(View.GONE);
            // A null or empty cover collection leaves all four views hidden.
            if (!CollectionUtils.isEmpty(userCollection.getCovers())) {
                try {
                    viewHolder.imgCover.setVisibility(View.VISIBLE);
                    // The first cover comes from the iterator; the others come from an ArrayList
                    // copy made in the same iteration order, so indices 1 to 3 are the next covers
                    // after it.
                    String cover = userCollection.getCovers().iterator().next();
                    Glide.with(context)
                            .load(cover)
                            .apply(GlideConst.defaultRequestOptions())
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(viewHolder.imgCover);
                    resize(viewHolder.imgCover);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }

                // Each further view needs one more cover: with 3 covers the first three show and
                // imgCover4 stays GONE.
                if (userCollection.getCovers().size() > 1) {
                    List<String> covers = new ArrayList<>(userCollection.getCovers());

                    viewHolder.imgCover2.setVisibility(View.VISIBLE);
                    try {
                        String cover = covers.get(1);
                        Glide.with(context)
                                .load(cover)
                                .apply(GlideConst.defaultRequestOptions())
                                .error(R.drawable.default_image)
                                .fallback(R.drawable.default_image)
                                .into(viewHolder.imgCover2);
                        resize(viewHolder.imgCover2);
                    } catch (Exception e) {

                    }

                    if (userCollection.getCovers().size() > 2) {
                        viewHolder.imgCover3.setVisibility(View.VISIBLE);
                        try {
                            String cover = covers.get(2);
                            // The third cover uses its own options, no animation, no memory cache,
                            // a 0.6 size multiplier and the GlideConst format and size limit,
                            // instead of defaultRequestOptions.
                            Glide.with(context)
                                    .load(cover)
                                    .dontAnimate()
                                    .skipMemoryCache(true)
                                    .sizeMultiplier(0.6f)
                                    .format(GlideConst.getDecodeFormat())
                                    .override(GlideConst.getMaxWidth(), GlideConst.getMaxHeight())
                                    .error(R.drawable.default_image)
                                    .fallback(R.drawable.default_image)
                                    .into(viewHolder.imgCover3);
                            resize(viewHolder.imgCover3);
                        } catch (Exception e) {

                        }
                    } else {
                        viewHolder.imgCover3.setVisibility(View.GONE);
                    }

                    if (userCollection.getCovers().size() > 3) {
                        viewHolder.imgCover4.setVisibility(View.VISIBLE);
                        try {
                            String cover = covers.get(3);
                            Glide.with(context)
                                    .load(cover)
                                    .apply(GlideConst.defaultRequestOptions())
                                    .error(R.drawable.default_image)
                                    .fallback(R.drawable.default_image)
                                    .into(viewHolder.imgCover4);
                            resize(viewHolder.imgCover4);
                        } catch (Exception e) {

                        }
                    } else {
                        viewHolder.imgCover4.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.imgCover2.setVisibility(View.GONE);
                }
            }

            // A null access value shows the lock, as a new card does, so a recycled card never
            // keeps the previous collection's icon.
            if (userCollection.getPublicAccess() != null) {
                if (PublicAccessEnum.public_mode == userCollection.getPublicAccess()) {
                    viewHolder.imgPublicAccess.setImageResource(R.drawable.baseline_public_24);
                } else {
                    viewHolder.imgPublicAccess.setImageResource(R.drawable.baseline_lock_24);
                }
            } else {
                viewHolder.imgPublicAccess.setImageResource(R.drawable.baseline_lock_24);
            }

            // The pattern is filled with the book count; a null book list counts as 0.
            String pattern = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_collection_num_of_books_pattern");
            if (userCollection.getCollectionBooks() != null) {
                viewHolder.txtNumOfItems.setText(String.format(pattern, userCollection.getCollectionBooks().size()));
            } else {
                viewHolder.txtNumOfItems.setText(String.format(pattern, 0));
            }

            // Needs both the statistic and its count; otherwise a plain "0" is shown without
            // NumberUtils formatting.
            if (userCollection.getStatistic() != null && userCollection.getStatistic().getFavoriteCount() != null) {
                viewHolder.txtFavourite.setText(NumberUtils.formatViewCount(userCollection.getStatistic().getFavoriteCount().longValue()));
            } else {
                viewHolder.txtFavourite.setText(String.valueOf(0));
            }

            // Fades the card, stores a new SpotsDialog in the shared field, then builds and starts
            // the detail intent on a separate thread.
            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(viewHolder.layoutBookParent);
                    progressDialog = new SpotsDialog(context, R.style.Custom);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle dataBundle = new Bundle();
                                // The whole collection travels as a JSON string under
                                // "collection", and "editMode" carries the string "true".
                                dataBundle.putString("collection", JsonUtils.objectToJson(userCollection));
                                dataBundle.putString("editMode", Boolean.TRUE.toString());

                                Intent intent = new Intent(context, UserCollectionDetailActivity.class);
                                intent.putExtras(dataBundle);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                // Errors from the JSON conversion or the launch are only logged,
                                // so a failed tap opens nothing.
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();
                }
            };
            viewHolder.layoutBook.setOnClickListener(clickListener);

            // The title background gets a new colour from LabelHotUtils.randomBackgroundId on
            // every bind.
            viewHolder.layoutTitle.setCardBackgroundColor(LabelHotUtils.randomBackgroundId(MainActivity.mainActivityInstance));

            // Sets the image card's height from the same width rule the thumbnails use.
            resize(viewHolder.cardViewImage);
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Square thumbnail: on a 1080 px phone (1080 - 20) * 2.5 / 10 = 265 px a side; on a tablet the
     * factor 1.25 gives 132 px.
     */
    private void resize(ImageView imgCover) {
        int screenWidth = UIUtils.getScreenWidth((Activity) context);
        int padding = 20;

        screenWidth = screenWidth - padding;

        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
        int width = (int) (screenWidth * (2.5) / 10);
        if (isTablet) {
            width = (int) (screenWidth * (1.25) / 10);
        }
        imgCover.getLayoutParams().width = width;
        imgCover.getLayoutParams().height = width;
        imgCover.requestLayout();
    }

    /**
     * Only the height changes: twice the thumbnail side, 530 px on a 1080 px phone; the width
     * stays as the layout sets it.
     */
    private void resize(CardView layoutImage) {
        int screenWidth = UIUtils.getScreenWidth((Activity) context);
        int padding = 20;

        screenWidth = screenWidth - padding;

        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
        int width = (int) (screenWidth * (2.5) / 10);
        if (isTablet) {
            width = (int) (screenWidth * (1.25) / 10);
        }
        layoutImage.getLayoutParams().height = width * 2;
        layoutImage.requestLayout();
    }

    /**
     * Only swaps the reference; the caller has to notify the adapter for the list to redraw.
     */
    public void setDataList(List<UserCollection> dataList) {
        this.dataList = dataList;
    }

    public List<UserCollection> getDataList() {
        return dataList;
    }

    @Override
    public int getItemCount() {
        // A null list shows no cards instead of throwing.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public void onViewRecycled(UserCollectionViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            Glide.with(context).clear(holder.imgCover);
            Glide.with(context).clear(holder.imgCover2);
            Glide.with(context).clear(holder.imgCover3);
            Glide.with(context).clear(holder.imgCover4);
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }
}
