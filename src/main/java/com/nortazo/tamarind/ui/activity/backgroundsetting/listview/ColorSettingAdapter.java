/*
 * Binds a list of ColorSetting items to round color swatches, drawn as a four-color diagonal
 * gradient or as a flat color, with a ring around the one marked selected. Tapping an unselected
 * swatch posts an OnColorSettingSelectEvent with its four colors and position. It then marks that
 * item as the only selected one in the shared list and redraws every row, so the ring moves. A
 * long press opens a menu whose copy action puts the item on the clipboard as JSON, the same form
 * the color hex dialog parses. setDataList replaces the list without refreshing, so callers must
 * notify the adapter afterwards.
 */
package com.nortazo.tamarind.ui.activity.backgroundsetting.listview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.ColorSetting;
import com.nortazo.tamarind.model.event.OnColorSettingSelectEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;

public class ColorSettingAdapter extends RecyclerView.Adapter<ColorSettingViewHolder> {
    private LayoutInflater mInflater;
    /**
     * Held by reference: selection flags are changed directly on these items, so the caller's list
     * sees the new selection too.
     */
    private List<ColorSetting> dataList;
    private Context context;
    public ColorSettingAdapter(Context context, List<ColorSetting> dataList){
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public ColorSettingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_setting_item, parent, false);
        return new ColorSettingViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ColorSettingViewHolder holder, final int position) {
        try {
            final ColorSetting colorSetting = dataList.get(position);
            // The ring width is in pixels: the selected item is drawn with a 6 px stroke and every
            // other item with none.
            final int borderWidth = colorSetting.isSelected() ? 6 : 0;

            if (colorSetting.isColorGradient()){
                // All four stored colors are spread from the top-left to the bottom-right corner.
                final int[] colors = new int[]{colorSetting.getColor1(), colorSetting.getColor2(), colorSetting.getColor3(), colorSetting.getColor4()};
                final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                // Eight values give an x and a y radius for each of the four corners, all set to
                // 30.
                float[] flt = new float[8];
                for (int i=0; i < flt.length ; i++) {
                    flt[i] = 30;
                }
                gradientDrawable.setCornerRadii(flt);
                gradientDrawable.setShape(GradientDrawable.OVAL);
                gradientDrawable.setStroke(borderWidth, context.getColor(R.color.colorBackgroundSettingSelectedItemBorder));
                holder.cardViewColor.setBackground(gradientDrawable);
            } else {
                // Passing color1 twice gives a flat fill through the same gradient constructor.
                final int[] colors = new int[]{colorSetting.getColor1(), colorSetting.getColor1()};
                final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,colors);
                gradientDrawable.setShape(GradientDrawable.OVAL);
                gradientDrawable.setStroke(borderWidth, context.getColor(R.color.colorBackgroundSettingSelectedItemBorder));
                holder.cardViewColor.setBackground(gradientDrawable);
            }

            holder.cardViewColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A tap on the item that is already selected posts no event and changes no
                        // flags, though the list is still redrawn.
                        if (!colorSetting.isSelected()) {
                            OnColorSettingSelectEvent e = new OnColorSettingSelectEvent(colorSetting.getColor1(), colorSetting.getColor2(), colorSetting.getColor3(), colorSetting.getColor4());
                            // This is the position captured when this holder was last bound.
                            e.setIdx(position);
                            EventBusUtils.post(e);

                            colorSetting.setSelected(true);
                            // Every item other than the tapped one is deselected.
                            for (ColorSetting c: dataList) {
                                if (c != colorSetting){
                                    c.setSelected(false);
                                }
                            }
                        }
                        // Rebinding every row is needed because the ring must disappear from the
                        // previously selected item as well as appear on the new one.
                        notifyDataSetChanged();
                    } catch (Exception ex){
                        Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
                    }
                }
            });

            holder.cardViewColor.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        // The menu is anchored to the long-pressed swatch.
                        PopupMenu popupMenu = new PopupMenu(context, holder.cardViewColor);
                        popupMenu.getMenuInflater().inflate(R.menu.color_setting_options_menu, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if(item.getItemId()==R.id.btnCopy){
                                    try {
                                        // The whole item is serialized, so the copied text can be
                                        // pasted into the color hex dialog, which parses it back
                                        // into a ColorSetting.
                                        ClipData clip = ClipData.newPlainText("colorHex", JsonUtils.objectToJson(colorSetting));
                                        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboardManager.setPrimaryClip(clip);
                                        // The confirmation is sent through the event bus rather
                                        // than shown here; its message joins two localized strings
                                        // with a space.
                                        EventBusUtils.post(OnShowToastEvent.fromMsg(
                                                new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_background_setting_color_hex") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied")
                                                , CuteToast.INFO));
                                    } catch (Exception e) {
                                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }
                                // Returns true for any menu item, including ones with no action
                                // here.
                                return true;
                            }
                        });

                        popupMenu.show();
                    } catch (Exception e){
                        Log.e("TAMARIND", e.getLocalizedMessage(), e);
                    }

                    // Returning true consumes the long press, so lifting the finger does not
                    // also run the tap handler.
                    return true;
                }
            });


        } catch (Exception ex){
            // A failure while binding is only logged, so the row may keep the background or
            // listeners from its previous item.
            Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Does not call any notify method; the caller must refresh the adapter for the new list to
     * show.
     */
    public void setDataList(List<ColorSetting> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }
}
