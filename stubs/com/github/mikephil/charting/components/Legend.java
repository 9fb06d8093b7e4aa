/* Stand-in for MPAndroidChart's Legend (not served here): how the chart lists its slice labels; entries are drawn one per line. */
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public class Legend {
    public enum LegendOrientation { VERTICAL }

    public int textColor = 0xFF000000;
    public Typeface typeface;
    public float textSize = 12f;
    public float yEntrySpace;

    public void setOrientation(LegendOrientation orientation) {
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setDrawInside(boolean inside) {
    }

    public void setXEntrySpace(float space) {
    }

    public void setYEntrySpace(float space) {
        yEntrySpace = space;
    }

    public void setYOffset(float offset) {
    }

    public void setWordWrapEnabled(boolean enabled) {
    }
}
