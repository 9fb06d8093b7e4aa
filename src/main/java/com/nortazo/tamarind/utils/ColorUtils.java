/*
 * Scales a colour's red, green and blue channels by a factor and keeps alpha; results above 255
 * are capped, e.g. 200 times 1.5 = 300 becomes 255.
 */
package com.nortazo.tamarind.utils;

import android.graphics.Color;

public final class ColorUtils {

    public static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);

        return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

}
