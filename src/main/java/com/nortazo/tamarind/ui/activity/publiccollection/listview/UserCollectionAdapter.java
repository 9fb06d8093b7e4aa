/*
 * Binds public user collections into list rows. Each row shows the name, the owner with an avatar,
 * a relative time, a favorite count and up to four cover thumbnails sized from the screen width.
 * onCreateViewHolder inflates a row. onBindViewHolder fills it from dataList at the given position
 * and wires a tap that serializes the collection to JSON and opens the viewer screen.
 * onViewRecycled cancels pending cover loads. The context given to the constructor is shared by
 * Glide, the sizing helpers and the tap handler, and it must be an Activity for sizing to work.
 */
package com.nortazo.tamarind.ui.activity.publiccollection.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.UserCollectionViewerActivity;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LabelHotUtils;
import com.nortazo.tamarind.utils.NumberUtils;
import com.nortazo.tamarind.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserCollectionAdapter extends RecyclerView.Adapter<UserCollectionViewHolder> {
    /**
     * Backing list, held by reference and not copied; null counts as empty in getItemCount.
     */
    private List<UserCollection> dataList;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Replaced with a new dialog on each row tap.
     */
    private AlertDialog progressDialog;

    public UserCollectionAdapter(Context context, List<UserCollection> data) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
    }

    /**
     * Inflates a fresh row with attachToRoot false, because RecyclerView adds the view to its
     * parent itself.
     */
    @NonNull
    @Override
    public UserCollectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_collection_item_public, parent, false);

        return new UserCollectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserCollectionViewHolder holder, int position) {
        // An exception in any step is logged at the end, and the parts of the row not yet bound
        // keep whatever a previous binding left there.
        try {
            UserCollection userCollection = dataList.get(position);
            // Each text field gets a value on both branches, because a recycled holder would
            // otherwise keep the text of the row it showed before.
            if (userCollection.getName() != null) {
                holder.txtTitle.setText(userCollection.getName());
            } else {
                holder.txtTitle.setText("");
            }
            if (userCollection.getUser() != null) {
                holder.txtUserName.setText(userCollection.getUser().getName());
            } else {
                holder.txtUserName.setText("N/A");
            }
            // getRelativeTimeSpanString compares the millisecond timestamp with the current time
            // and gives text such as "3 hours ago".
            if (userCollection.getTime() != null) {
                CharSequence relativeDate =
                        DateUtils.getRelativeTimeSpanString(userCollection.getTime());
                holder.txtTime.setText(relativeDate);
            } else {
                holder.txtTime.setText("");
            }

            // The statistic or its count may be null, and either case shows "0".
            if (userCollection.getStatistic() != null && userCollection.getStatistic().getFavoriteCount() != null) {
                holder.txtFavourite.setText(NumberUtils.formatViewCount(userCollection.getStatistic().getFavoriteCount().longValue()));
            } else {
                holder.txtFavourite.setText("0");
            }

            // With no user the avatar is reset to the default image.
            if (userCollection.getUser() != null) {
                if (!StringUtils.isBlank(userCollection.getUser().getPhotoUrl())) {
                    try {
                        Glide.with(context).load(userCollection.getUser().getPhotoUrl()).transform(new CircleCrop()).apply(GlideConst.defaultRequestOptions()).error(R.drawable.default_image).fallback(R.drawable.default_image).into(holder.imgUserAvatar);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                } else {
                    // Without a photo URL, the avatar becomes a round letter tile: the first
                    // character of the name on a color chosen from the user id, so each id keeps
                    // the same color. A null or empty name throws here, the error is logged, and
                    // the avatar stays cleared.
                    try {
                        // Clearing cancels any photo load still pending for this reused view, so a
                        // late image cannot replace the tile.
                        Glide.with(context).clear(holder.imgUserAvatar);
                        String first = String.valueOf(userCollection.getUser().getName().charAt(0));
                        int color = ColorGenerator.MATERIAL.getColor(userCollection.getUser().getId());
                        TextDrawable drawable = TextDrawable.builder().buildRound(first, color);
                        holder.imgUserAvatar.setImageDrawable(drawable);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            } else {
                Glide.with(context).clear(holder.imgUserAvatar);
                holder.imgUserAvatar.setImageResource(R.drawable.default_image);
            }


            // All four covers start hidden, so a recycled row never shows covers left over from an
            // item that had more.
            holder.imgCover.setVisibility(View.GONE);
            holder.imgCover2.setVisibility(View.GONE);
            holder.imgCover3.setVisibility(View.GONE);
            holder.imgCover4.setVisibility(View.GONE);
            if (!CollectionUtils.isEmpty(userCollection.getCovers())) {
                try {
                    holder.imgCover.setVisibility(View.VISIBLE);
                    // The first cover is read through the iterator, so it needs no indexing; the
                    // list copy below gives indexed access to the second through fourth covers.
                    // Covers past the fourth are never shown.
                    String url = userCollection.getCovers().iterator().next();
                    Glide.with(context).load(url).apply(GlideConst.defaultRequestOptions()).error(R.drawable.default_image).fallback(R.drawable.default_image).into(holder.imgCover);
                    resize(holder.imgCover);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
                if (userCollection.getCovers().size() > 1) {
                    List<String> covers = new ArrayList<>(userCollection.getCovers());
                    holder.imgCover2.setVisibility(View.VISIBLE);
                    try {
                        String url2 = covers.get(1);
                        Glide.with(context).load(url2).apply(GlideConst.defaultRequestOptions()).error(R.drawable.default_image).fallback(R.drawable.default_image).into(holder.imgCover2);
                        resize(holder.imgCover2);
                    } catch (Exception e) {
                        // do nothing
                    }
                    if (userCollection.getCovers().size() > 2) {
                        holder.imgCover3.setVisibility(View.VISIBLE);
                        try {
                            String url3 = covers.get(2);
                            Glide.with(context).load(url3).apply(GlideConst.defaultRequestOptions()).error(R.drawable.default_image).fallback(R.drawable.default_image).into(holder.imgCover3);
                            resize(holder.imgCover3);
                        } catch (Exception e) {
                            // do nothing
                        }
                    } else {
                        holder.imgCover3.setVisibility(View.GONE);
                    }
                    if (userCollection.getCovers().size() > 3) {
                        holder.imgCover4.setVisibility(View.VISIBLE);
                        try {
                            String url4 = covers.get(3);
                            Glide.with(context).load(url4).apply(GlideConst.defaultRequestOptions()).error(R.drawable.default_image).fallback(R.drawable.default_image).into(holder.imgCover4);
                            resize(holder.imgCover4);
                        } catch (Exception e) {
                            // do nothing
                        }
                    } else {
                        holder.imgCover4.setVisibility(View.GONE);
                    }
                } else {
                    holder.imgCover2.setVisibility(View.GONE);
                }
            }

            // The listener captures this holder and this collection. A tap fades the row, then a
            // new thread puts the collection's JSON in the extras under "collection" and starts
            // the viewer activity; a failure there is only logged.
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBookParent);
                    progressDialog = new SpotsDialog(context, R.style.Custom);

                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("collection", JsonUtils.objectToJson(userCollection));
                                Intent intent = new Intent(context, UserCollectionViewerActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                    thread.start();
                }
            };
            holder.layoutBook.setOnClickListener(onClick);
            // The color lookup uses the main activity's shared static instance, not this adapter's
            // context.
            holder.layoutTitle.setCardBackgroundColor(LabelHotUtils.randomBackgroundId(MainActivity.mainActivityInstance));
            resize(holder.cardViewImage);
        } catch (Exception e) {
            Log.e("TAMARIND", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Makes a cover square, with its side a quarter of the screen width minus 20, or an eighth on
     * tablets. For example, a width of 1080 gives 1060, so the side is 265, or 132 on a tablet
     * after truncation. The cast throws if the context is not an Activity.
     */
    private void resize(ImageView image) {
        Activity activity = (Activity) context;
        int width = UIUtils.getScreenWidth(activity) - 20;

        int imageHeight = (int) ((width * 2.5) / 10);

        if (context.getResources().getBoolean(R.bool.isTablet)) {
            imageHeight = (int) ((width * 1.25) / 10);
        }
        image.getLayoutParams().width = imageHeight;
        image.getLayoutParams().height = imageHeight;
        image.requestLayout();
    }

    /**
     * Uses the same side rule as the ImageView version but sets only the height, to twice the
     * side: 530 for a 1080-wide phone screen.
     */
    private void resize(CardView image) {
        Activity activity = (Activity) context;
        int width = UIUtils.getScreenWidth(activity) - 20;

        int imageHeight = (int) ((width * 2.5) / 10);

        if (context.getResources().getBoolean(R.bool.isTablet)) {
            imageHeight = (int) ((width * 1.25) / 10);
        }
        image.getLayoutParams().height = imageHeight * 2;
        image.requestLayout();
    }

    /**
     * Swaps the reference only, so the caller must notify the adapter before rows redraw.
     */
    public void setDataList(List<UserCollection> newData) {
        this.dataList = newData;
    }

    public List<UserCollection> getDataList() {
        return this.dataList;
    }

    @Override
    public int getItemCount() {
        return (dataList == null) ? 0 : dataList.size();
    }

    @Override
    public void onViewRecycled(@NonNull UserCollectionViewHolder holder) {
        // Cancels cover loads so that a slow request cannot finish into a view already rebound for
        // another item; the avatar is reset on the next bind instead.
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
