/*
 * Looks up the swatch view once for each inflated row, so the adapter can set its background and
 * listeners on every bind without searching the row again.
 */
package com.nortazo.tamarind.ui.activity.backgroundsetting.listview;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;

public class ColorSettingViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout cardViewColor;

    public ColorSettingViewHolder(@NonNull View itemView) {
        super(itemView);
        cardViewColor = itemView.findViewById(R.id.cardViewColor);
    }
}
