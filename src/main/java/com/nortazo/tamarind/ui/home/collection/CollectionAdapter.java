/*
 * Shows a list of collections as cards, each with a title and a cover image, and opens a
 * collection's screen when its card is tapped. RecyclerView creates a CollectionViewHolder per row
 * from the collection_item layout. Binding fills that holder from the list entry at the row's
 * position, attaches a click handler and then sizes the image area from the screen width and the
 * chosen size type. Tapping serializes the collection to JSON and starts BookCollectionActivity
 * from a new thread.
 */
package com.nortazo.tamarind.ui.home.collection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.BookCollectionActivity;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Collection;
import com.nortazo.tamarind.model.ListItemSizeTypeEnum;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.UIUtils;

import dmax.dialog.SpotsDialog;

import java.util.List;

public class CollectionAdapter extends RecyclerView.Adapter<CollectionViewHolder> {

    /**
     * Replaced on every tap, so only the dialog from the most recent tap is held here.
     */
    private AlertDialog progressDialog;
    /**
     * Stays FULL unless the three-argument constructor is used.
     */
    private ListItemSizeTypeEnum sizeType = ListItemSizeTypeEnum.FULL;

    private LayoutInflater mInflater;
    private Context context;
    private List<Collection> dataList;

    /**
     * Keeps the list reference as given; a null list is allowed and gives zero rows.
     */
    public CollectionAdapter(Context context, List<Collection> list) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = list;
    }
    public CollectionAdapter(Context context, List<Collection> list, ListItemSizeTypeEnum sizeType) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = list;
        this.sizeType = sizeType;
    }

    @Override
    public CollectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent's own inflater and does not attach the view, because
        // RecyclerView attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_item, parent, false);
        return new CollectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CollectionViewHolder holder, final int position) {
        try {
            // Everything from here to resize sits in one try, so a failure logs an error and
            // leaves the rest of this row unbound.
            Collection collection = dataList.get(position);

            // Sets an empty title rather than skipping it, so a recycled holder never shows
            // another collection's name.
            if (collection.getName() != null) {
                holder.txtTitle.setText(collection.getName());
            } else {
                holder.txtTitle.setText("");
            }

            if (collection.getCover() != null) {
                try {
                    // Glide loads into the image asynchronously, and the default drawable stands
                    // in while loading, on error and for a null URL.
                    Glide.with(context)
                            .load(collection.getCover().getUrl())
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgCover);
                } catch (Exception e) {
                    try {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    } catch (Exception f) {
                        Log.w("TAMARIND", "Unexpected error: " + f.getMessage(), f);
                    }
                }
            } else {
                // Clears the cover so a recycled holder does not keep the previous item's image.
                Glide.with(context).clear(holder.imgCover);
                // With no cover object, the default drawable is set directly after clearing any
                // pending Glide load.
                holder.imgCover.setImageResource(R.drawable.default_image);
            }

            // The handler captures this position's collection, so a tap opens the item that was
            // bound most recently to this holder.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBook);
                    progressDialog = new SpotsDialog(context, R.style.Custom);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle bundle = new Bundle();
                                // The whole collection is passed as a JSON string, so the
                                // receiving screen gets all of its fields without a shared object.
                                bundle.putString("collection", JsonUtils.objectToJson(collection));
                                // The name is passed separately under relatedNote and may be null.
                                bundle.putString("relatedNote", collection.getName());

                                Intent intent = new Intent(context, BookCollectionActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Runs whether or not the activity started.
                                progressDialog.dismiss();//dismiss dialog
                            }
                        }
                    }).start();//start thread
                }
            };

            holder.layoutBook.setOnClickListener(listener);

            // Sizing runs after the content is set, on every bind, because a recycled holder may
            // come from a list with another size type.
            resize(holder);
        } catch (Exception ex) {
            Log.e("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void resize(CollectionViewHolder holder) {
        // The context must be an Activity; any other context throws here, and the outer catch then
        // skips only the sizing.
        int screenWidth = UIUtils.getScreenWidth((Activity) context);
        // FULL keeps this width and half of it as the height; a 1080-pixel screen gives 1048 by
        // 524.
        int width = screenWidth - 32;
        int height = width / 2;

        if (!context.getResources().getBoolean(R.bool.isTablet)) {
            // phone: width spans three slots of 3.2/10 of the screen
            if (this.sizeType == ListItemSizeTypeEnum.FULL) {

            } else if (this.sizeType == ListItemSizeTypeEnum.SCREEN_9_10) {
                // On a 1080-pixel phone this gives 345 - 10 = 335, then 3 × 335 - 10 = 995 wide,
                // and 497 × 0.96 truncates to 477 high.
                width = (int) (screenWidth * 3.2/10) - 10;
                width = 3 * width - 10;
                height = width/2;
                height = (int) (height * 9.6/10);
            }
        } else {
            // tablet: width spans four slots of 1.6/10 of the screen
            if (this.sizeType == ListItemSizeTypeEnum.FULL) {

            } else if (this.sizeType == ListItemSizeTypeEnum.SCREEN_9_10) {
                // On a 1600-pixel tablet this gives 256 - 10 = 246, then 4 × 246 - 10 = 974 wide,
                // and 487 × 0.96 truncates to 467 high.
                width = (int) (screenWidth * 1.6/10) - 10;
                width = 4 * width - 10;
                height = width/2;
                height = (int) (height * 9.6/10);
            }
        }

        holder.layoutImage.getLayoutParams().width = width;
        holder.layoutImage.getLayoutParams().height = height;
        // The layout params are changed in place, so a new layout pass is requested for the new
        // size to apply.
        holder.layoutImage.requestLayout();
    }

    /**
     * Only the reference is swapped; nothing here notifies RecyclerView, so the caller must do
     * that for rows to refresh.
     */
    public void setDataList(List<Collection> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }
}
