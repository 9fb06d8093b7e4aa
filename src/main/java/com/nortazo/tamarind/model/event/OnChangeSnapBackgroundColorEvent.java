/*
 * Holds one ColorSettingInReel value passed to the constructor and returned as-is by getColor,
 * with no setter to swap it.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.ColorSettingInReel;

public class OnChangeSnapBackgroundColorEvent {
    private ColorSettingInReel color;

    public OnChangeSnapBackgroundColorEvent(ColorSettingInReel color) {
        this.color = color;
    }

    public ColorSettingInReel getColor() {
        return color;
    }
}
