/*
 * Shows error reports in a RecyclerView. Each row carries the current user's name and avatar, the
 * report text and its relative time, the first admin reply if there is one, and an optional book
 * card taken from the report's extras. onBindViewHolder fills a row and hands the admin and book
 * sections to checkAdminComment and showBookInfo. Deletion starts from the row's popup menu and
 * goes through a confirmation dialog from newAskOption, whose buttons send CONFIRM or CANCEL to a
 * ConfirmDeletedItem handler. On CONFIRM a background thread deletes the report on the server,
 * then the UI thread removes it from dataList and posts events.
 */
package com.nortazo.tamarind.ui.activity.requestbook.history.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.ErrorReport;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.User;
import com.nortazo.tamarind.model.event.OnDeleteErrorReportEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.OpenBookService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ErrorReportAdapter extends RecyclerView.Adapter<ErrorReportViewHolder> {
    /**
     * Message codes the confirmation dialog sends to the handler through Message.what; only
     * CONFIRM leads to any action in ConfirmDeletedItem.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    private static final String TAMARIND_TAG = "TAMARIND";

    private LayoutInflater mInflater;
    private AlertDialog progressDialog;
    private Context context;
    /**
     * Held by reference, not copied, so the removals made after a successful delete also change
     * the caller's list; it may be null, which getItemCount reports as zero rows.
     */
    private List<ErrorReport> dataList;

    // data is passed into the constructor
    public ErrorReportAdapter(Context context, List<ErrorReport> data) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ErrorReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context and attachToRoot false, because RecyclerView attaches
        // the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.error_report_item, parent, false);
        return new com.nortazo.tamarind.ui.activity.requestbook.history.listview.ErrorReportViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(final com.nortazo.tamarind.ui.activity.requestbook.history.listview.ErrorReportViewHolder holder,
                                 int position) {
        try {
            // The whole bind is inside one try, so a failure here or in a later step is logged and
            // leaves the row partly filled instead of crashing the list.
            ErrorReport item = dataList.get(position);

            //set current user
            User user = UserService.getInstance().getCurrentUser();
            if(user != null) {
                // Every row shows the signed-in user, not an author stored on the report,
                // formatted as the name followed by the localized "title_you" text in parentheses.
                String name = String.format("%s (%s)",
                        user.getName(),
                        new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_you"));
                holder.txtUserName.setText(name);
            } else {
                holder.txtUserName.setText("N/A");
            }
            if(item.getContent() != null) {
                holder.txtContent.setText(item.getContent());
            } else {
                holder.txtContent.setText("");
            }

            if(item.getTime() != null) {
                // The value is formatted against the current clock, so a report sent 5 minutes
                // before binding reads as "5 minutes ago"; the text only changes when the row is
                // bound again.
                CharSequence timestamp = DateUtils.getRelativeTimeSpanString(item.getTime());
                holder.txtTime.setText(timestamp);
            } else {
                holder.txtTime.setText("");
            }

            //user avatar
            if(user != null) {
                // A blank photo URL falls back to a round letter drawable, and any other URL is
                // loaded with Glide.
                if (StringUtils.isBlank(user.getPhotoUrl())) {
                    try{
                        // Uses the first character of the name; an empty or null name throws here,
                        // and the inner catch logs it so the rest of the row still binds.
                        String letter = String.valueOf(user.getName().charAt(0));
                        // The color is picked from the material palette keyed on the user id, so
                        // the same user gets the same color on every bind.
                        int color = ColorGenerator.MATERIAL.getColor(user.getId());

                        TextDrawable textDrawable = TextDrawable.builder().buildRound(letter, color);

                        // set the image on TextDrawable on image view
                        holder.imgUserAvatar.setImageDrawable(textDrawable);
                    }catch (Exception ex) {
                        Log.w(TAMARIND_TAG, "Unexpected error: " + ex.getMessage(), ex);
                    }
                } else {
                    try{
                        // Cropped to a circle; default_image shows while loading and when the load
                        // fails or the URL is null.
                        Glide.with(context).load(user.getPhotoUrl())
                                .transform(new CircleCrop())
                                .apply(GlideConst.defaultRequestOptions())
                                .placeholder(R.drawable.default_image)
                                .error(R.drawable.default_image)
                                .fallback(R.drawable.default_image)
                                .into(holder.imgUserAvatar);
                    } catch (Exception e) {
                        Log.w(TAMARIND_TAG, "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }

            //delete
            final View.OnClickListener onClickListener =  new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    // Reads the position from the tag set at bind time; the rebinds caused by
                    // notifyItemRangeChanged after a removal keep this tag matched to the row's
                    // current place.
                    final int position = (int) view.getTag();
                    // Captures the report now, so the handler deletes this object even if the list
                    // shifts before the user confirms.
                    final Object deletedItem = dataList.get(position);

                    PopupMenu popup = new PopupMenu(context, holder.layoutDelete);
                    //inflating menu from xml resource
                    popup.getMenuInflater().inflate(R.menu.error_report_item_options_menu, popup.getMenu());
                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if(item.getItemId() == R.id.btnDelete) {
                                // A new handler and dialog are built for each delete request, each
                                // tied to the report captured above.
                                newAskOption(new ConfirmDeletedItem(deletedItem, position)).show();
                            }
                            return true;
                        }
                    });
                    popup.setGravity(Gravity.END | Gravity.RIGHT);
                    //displaying the popup
                    popup.show();
                }
            };
            holder.layoutDelete.setOnClickListener(onClickListener);
            // The tag must be set on each bind because recycled holders keep the previous row's
            // tag.
            holder.layoutDelete.setTag(position);
            checkAdminComment(holder, item);
            showBookInfo(holder, item);
        } catch (Exception e) {
            Log.e(TAMARIND_TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Receives the dialog's answer for one captured report. Built from a menu click on the main
     * thread, its no-argument constructor binds it to that thread's Looper, so handleMessage runs
     * on the UI thread.
     */
    private class ConfirmDeletedItem extends Handler {
        private Object object;
        private Integer position;

        public ConfirmDeletedItem(Object object, Integer position){
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            final INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

            // Any message other than CONFIRM, such as CANCEL, falls through and does nothing.
            if(msg.what == CONFIRM) {
                try {
                    //delete
                    final ErrorReport errorReport = (ErrorReport) this.object;
                    // The server call runs off the UI thread, and the list change is posted back
                    // with runOnUiThread. This needs context to be an Activity; a failed cast or a
                    // failed deleteError is caught and logged, so the row stays and no toast
                    // appears.
                    Thread mThreadDeleteFromServer = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                searchService.deleteError(errorReport.getId());
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The index is looked up at removal time, since earlier
                                        // removals may have shifted it.
                                        int index = dataList.indexOf(errorReport);
                                        if (index >= 0) {
                                            dataList.remove(index);
                                            notifyItemRemoved(index);
                                            // Rebinds the rows after the removed one so their
                                            // delete tags match their new positions; with 5 items,
                                            // removing index 1 leaves 4 and refreshes positions 1
                                            // to 3.
                                            notifyItemRangeChanged(index, dataList.size() - index);
                                        }
                                        // The success toast and the delete event are posted even
                                        // when the report was no longer in the list.
                                        showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_delete_error_report_success"));
                                        //post to event bus
                                        EventBusUtils.post(new OnDeleteErrorReportEvent(errorReport.getId()));
                                    }
                                });
                            } catch (Exception e) {
                                Log.w(TAMARIND_TAG, "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                    mThreadDeleteFromServer.start();
                } catch (Exception e){
                    Log.w(TAMARIND_TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
        }
    }

    // Ask for delete
    private AlertDialog newAskOption(final Handler handler){
        // Each label is read from string resources by name through the main activity, so the
        // dialog text follows the app's language setting.
        String askForDelete = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        String askForDeleteYes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String askForDeleteNo= new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                .setMessage(askForDelete)
                .setPositiveButton(askForDeleteYes,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The handler gets CONFIRM from the positive button and CANCEL from the
                        // negative one; closing the dialog in any other way sends nothing.
                        handler.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(askForDeleteNo,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        handler.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                });

        // Returned unshown; the caller calls show().
        final AlertDialog alertDialog = alertDialogBuilder.create();
        return alertDialog;
    }

    private void showResult(String message) {
        // The toast is raised through the event bus instead of being shown directly, so whichever
        // subscriber handles OnShowToastEvent displays it.
        EventBusUtils.post(OnShowToastEvent.fromMsg(message, CuteToast.INFO));
    }

    private void checkAdminComment(final com.nortazo.tamarind.ui.activity.requestbook.history.listview.ErrorReportViewHolder holder, ErrorReport item) {
        try {
            // With no admin comments the reply block is hidden and the "no comment" placeholder is
            // shown; both visibilities are set either way so recycled rows don't keep the previous
            // state.
            if(CollectionUtils.isEmpty(item.getAdminComments())) {
                holder.layoutAdmin.setVisibility(View.GONE);
                holder.layoutAdminNoComment.setVisibility(View.VISIBLE);
            } else {
                holder.layoutAdmin.setVisibility(View.VISIBLE);
                holder.layoutAdminNoComment.setVisibility(View.GONE);

                // Only the first admin comment is shown, even when the list holds more.
                ErrorReport comment = item.getAdminComments().get(0);
                //message
                if(comment.getContent() != null) {
                    holder.txtAdminContent.setText(comment.getContent());
                } else {
                    holder.txtAdminContent.setText("");
                }
                //avatar
                try{
                    // The admin avatar comes from the configured share icon URL, not from the
                    // comment itself.
                    Glide.with(context).load(ConfigCacheService.getSettingShareIconUrl())
                            .transform(new CircleCrop())
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgAdminAvatar);
                } catch (Exception e) { Log.w(TAMARIND_TAG, "Unexpected error: " + e.getMessage(), e);
                }

                //time
                if(comment.getTime() != null) {
                    CharSequence timestamp = DateUtils.getRelativeTimeSpanString(comment.getTime());
                    holder.txtAdminTime.setText(timestamp);
                } else {
                    holder.txtAdminTime.setText("");
                }
            }
        } catch (Exception e) {
            Log.e(TAMARIND_TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void showBookInfo(final com.nortazo.tamarind.ui.activity.requestbook.history.listview.ErrorReportViewHolder holder, ErrorReport item) {
        try{
            Map<String, Object> extras = item.getExtras();
            // getMap returns null when extras is null or "BOOK" is missing or not a map, so any of
            // these hides the book card.
            Map<String, Object> book = (Map<String, Object>) MapUtils.getMap(extras, "BOOK");

            if(book == null) {
                holder.layoutBook.setVisibility(View.GONE);
            } else {
                holder.layoutBook.setVisibility(View.VISIBLE);
                book = (Map<String, Object>) extras.get("BOOK");
                if(MapUtils.getString(book, "BOOK_NAME") != null) {
                    holder.txtTitle.setText(MapUtils.getString(book, "BOOK_NAME"));
                } else {
                    holder.txtTitle.setText("");
                }
                if(MapUtils.getString(book, "BOOK_AUTHOR") != null) {
                    holder.txtAuthor.setText(MapUtils.getString(book, "BOOK_AUTHOR"));
                } else {
                    holder.txtAuthor.setText("");
                }
                if(MapUtils.getString(book, "BOOK_COVER") != null) {
                    try{
                        Glide.with(context).load(MapUtils.getString(book, "BOOK_COVER"))
                                .apply(GlideConst.defaultRequestOptions())
                                .placeholder(R.drawable.default_image)
                                .error(R.drawable.default_image)
                                .fallback(R.drawable.default_image)
                                .into(holder.imgCover);
                    } catch (Exception e) { Log.w(TAMARIND_TAG, "Unexpected error: " + e.getMessage(), e);
                    }
                } else {
                    // Clearing cancels any cover load still running for the recycled row before
                    // the default image is set, so a late result cannot overwrite it.
                    Glide.with(context).clear(holder.imgCover);
                    holder.imgCover.setImageResource(R.drawable.default_image);
                }
                // Captured once per bind, so the listener opens the book of the report this row
                // showed when it was bound.
                final String bookId = MapUtils.getString(book, "BOOK_ID");
                View.OnClickListener onClickListener =  new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlphaAnimationUtils.start(holder.layoutBookCardView);
                        OpenBookService.getInstance().openBook(context, bookId);
                    }
                };
                // The card is clickable only when a book id exists.
                if(MapUtils.getString(book, "BOOK_ID") != null) {
                    holder.layoutBookCardView.setClickable(true);
                    holder.layoutBookCardView.setOnClickListener(onClickListener);
                } else {
                    holder.layoutBookCardView.setClickable(false);
                }
            }
        }catch (Exception ex) {
            Log.w(TAMARIND_TAG, "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Replaces the list reference without notifying, so the RecyclerView shows the new data only
     * after the caller issues a notify call.
     */
    public void setDataList(List<ErrorReport> dataList) {
        this.dataList = dataList;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }
}
