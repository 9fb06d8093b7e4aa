/* Stand-in for MPAndroidChart's PieChart (not served here): a plain view that keeps the data it is given and draws a
   ring of slices with their formatted values, the centre text and a legend line per slice; no touch handling. */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;

/**
 * Unlike MPAndroidChart, the chart does not support entry labels on slices, the transparent circle
 * or extra offsets. Their setters below keep nothing, and each onDraw uses only the fields the
 * other setters fill.
 */
public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private PieData data;
    private CharSequence centerText = "";
    private int centerTextColor = 0xFF000000, holeColor = 0xFFFFFFFF;
    private float centerTextSize = 12f, holeRadius = 50f, rotationAngle = 270f, phase = 1f;
    private Typeface centerTextTypeface;
    private boolean drawHole = true, drawCenterText = true, usePercentValues;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerTextTypeface = typeface;
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }

    public void setCenterTextSize(float size) {
        centerTextSize = size;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** Percent of the pie radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /**
     * Ignored: MPAndroidChart draws a translucent ring at this radius around the hole, and this
     * stub draws none.
     */
    public void setTransparentCircleRadius(float percent) {
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    /** No description is drawn. */
    public void setDescription(Object description) {
    }

    /**
     * Ignored: the library pads the chart by these offsets, while here the ring fills the width or
     * the height left above the legend.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /** Values are shown as their share of the total, in percent. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    /** Slices are never highlighted. */
    public void highlightValues(Object[] highlights) {
    }

    /**
     * Ignored: the library draws each entry's label on its slice when this is enabled, which is
     * the default, while this stub shows labels only in the legend.
     */
    public void setDrawEntryLabels(boolean enabled) {
    }

    public Legend getLegend() {
        return legend;
    }

    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        a.setInterpolator(easing);
        a.addUpdateListener(v -> {
            phase = (float) v.getAnimatedValue();
            invalidate();
        });
        a.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        float dp = getResources().getDisplayMetrics().density, line = legend.textSize * dp * 1.5f + legend.yEntrySpace * dp;
        int n = data.dataSet.entries.size();
        float w = getWidth(), h = getHeight() - n * line, r = Math.min(w, h) / 2, cx = w / 2, cy = h / 2;
        float total = 0;
        for (PieEntry e : data.dataSet.entries) total += e.value;
        RectF box = new RectF(cx - r, cy - r, cx + r, cy + r);
        float angle = rotationAngle;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(data.typeface);
        paint.setTextSize(data.textSize * dp);
        for (int i = 0; i < n; i++) {
            PieEntry e = data.dataSet.entries.get(i);
            float sweep = total == 0 ? 0 : e.value / total * 360 * phase;
            paint.setColor(data.dataSet.colors.get(i % data.dataSet.colors.size()));
            canvas.drawArc(box, angle, Math.max(0, sweep - data.dataSet.sliceSpace), true, paint);
            double mid = Math.toRadians(angle + sweep / 2);
            float lr = r * (1 + holeRadius / 100) / 2;
            paint.setColor(data.textColor);
            canvas.drawText(data.formatter.getFormattedValue(usePercentValues && total != 0 ? e.value / total * 100 : e.value),
                    cx + lr * (float) Math.cos(mid), cy + lr * (float) Math.sin(mid), paint);
            angle += sweep;
        }
        if (drawHole) {
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, r * holeRadius / 100, paint);
        }
        if (drawCenterText) {
            paint.setColor(centerTextColor);
            paint.setTypeface(centerTextTypeface);
            paint.setTextSize(centerTextSize * dp);
            canvas.drawText(centerText.toString(), cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(legend.typeface);
        paint.setTextSize(legend.textSize * dp);
        for (int i = 0; i < n; i++) {
            float y = h + (i + 1) * line;
            paint.setColor(data.dataSet.colors.get(i % data.dataSet.colors.size()));
            canvas.drawRect(0, y - legend.textSize * dp, legend.textSize * dp, y, paint);
            paint.setColor(legend.textColor);
            canvas.drawText(String.valueOf(data.dataSet.entries.get(i).label), legend.textSize * dp * 1.5f, y, paint);
        }
    }
}
