/* Stand-in for CircularProgressIndicator (not served here): a view that keeps current and maximum progress and draws them as a ring with the percentage. */
package antonkozyriatskyi.circularprogressindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressIndicator extends View {
    private double current, max = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(double current, double max) {
        this.current = current;
        this.max = max;
        invalidate();
    }

    public void setMaxProgress(double max) {
        setProgress(current, max);
    }

    public void setCurrentProgress(double current) {
        setProgress(current, max);
    }

    /**
     * Stroke, colours and text size are fixed here, unlike the library's view, which takes them
     * from its XML attributes and setters; the attrs reach only View.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight()), stroke = size / 10, cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = size / 2 - stroke;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0xFFE0E0E0);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(0xFF3498DB);
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 270, (float) (360 * current / max), false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        paint.setTextSize(size / 5);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(Math.round(100 * current / max) + "%", cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
