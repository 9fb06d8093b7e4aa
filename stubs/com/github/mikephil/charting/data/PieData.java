/* Stand-in for MPAndroidChart's PieData (not served here): the data set with how its values are labelled and styled. */
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class PieData {
    public final PieDataSet dataSet;
    public ValueFormatter formatter = new ValueFormatter() {
    };
    public Typeface typeface;
    public int textColor = 0xFF000000;
    public float textSize = 12f;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    public void setValueTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setValueTextColor(int color) {
        textColor = color;
    }

    public void setValueTextSize(float size) {
        textSize = size;
    }
}
