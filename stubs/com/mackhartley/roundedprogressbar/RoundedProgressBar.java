/* Stand-in for RoundedProgressBar (not served here): a view that keeps a percentage and draws it as a rounded bar with its value. */
package com.mackhartley.roundedprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RoundedProgressBar extends View {
    private double percent;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The bar is redrawn at once; there is no animation. */
    public void setProgressPercentage(double progressPercentage, boolean shouldAnimate) {
        percent = Math.max(0, Math.min(100, progressPercentage));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2;
        paint.setColor(0xFFE0E0E0);
        canvas.drawRoundRect(0, 0, w, h, r, r, paint);
        paint.setColor(0xFF3498DB);
        canvas.drawRoundRect(0, 0, (float) (w * percent / 100), h, r, r, paint);
        paint.setColor(0xFF000000);
        paint.setTextSize(h * 0.6f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(Math.round(percent) + "%", w / 2, h / 2 - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
