/*
 * Bitmap helpers that work independently of each other. They snapshot a visible view, pad a bitmap
 * onto a white canvas, stack bitmaps vertically with an optional rotated translucent watermark,
 * and download and decode an image from a URL. They also crop a bitmap to a circle with a colored
 * ring and render any drawable to a bitmap. The helpers that draw return a new ARGB_8888 bitmap.
 * The exceptions are a BitmapDrawable, whose own bitmap is returned, and getScreenShot and
 * getBitmapFromUrl, which can return null.
 */
package com.nortazo.tamarind.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class BitmapUtils {

    public static Bitmap getScreenShot(View view) {
        // A view that is not shown yields null. Otherwise a view with no background gets a white
        // fill first, so its transparent areas come out white instead of clear.
        if (view.isShown() == false) {
            return null;
        }
        int height = view.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }

    public static Bitmap fillWhiteBackground(Bitmap bitmap, Integer width, Integer height) {
        // Each dimension is the larger of the bitmap's size and the requested size. A 100×50
        // bitmap padded to 80×80 gives a 100×80 canvas with the bitmap at the top-left and white
        // below it.
        Bitmap bmpWithBorder = Bitmap.createBitmap(bitmap.getWidth() > width ? bitmap.getWidth() : width, bitmap.getHeight() > height ? bitmap.getHeight() : height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpWithBorder);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, new Matrix(), null);
        return bmpWithBorder;
    }

    public static Bitmap combineImageIntoOne(List<Bitmap> bitmaps, String logoText) {
        // 1.measure size
        int w = bitmaps.get(0).getWidth();
        // Width is that of the widest bitmap, and height sums each bitmap's height plus 1 px, so
        // heights 100 and 200 give 302. The list must not be empty because get(0) is read first.
        int h = 0;
        for (int i = 0; i < bitmaps.size(); i++) {
            if (i < bitmaps.size() - 1) {
                int w1 = bitmaps.get(i).getWidth();
                int w2 = bitmaps.get(i + 1).getWidth();
                w = Math.max(w, w1 > w2 ? w1 : w2);
            }
            h += (bitmaps.get(i).getHeight() + 1);
        }
        Bitmap mergedBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mergedBmp);


        // 2.paint
        Paint paint = new Paint();

        // 3.draw image, each one 1px below the previous
        int height = 0;
        for (int i = 0; i < bitmaps.size(); i++) {
            // The first bitmap is drawn at y=1, and each later one at the previous top plus the
            // previous height plus 1. Heights 100 and 200 therefore place them at y=1 and y=102.
            if (i == 0) {
                height = 1;
            } else {
                height = height + bitmaps.get(i - 1).getHeight() + 1;
            }
            canvas.drawBitmap(bitmaps.get(i), 0, height, paint);
        }

        // 4.draw watermark
        if (StringUtils.isNotBlank(logoText)) {
            Paint textPaint = new Paint();
            // setColor also sets the alpha from the parsed color, so the following setAlpha(60)
            // must come after it to make the text faint.
            textPaint.setColor(Color.parseColor("#065586"));
            textPaint.setAlpha(60);
            textPaint.setTextSize(48);
            textPaint.setAntiAlias(true);
            textPaint.setUnderlineText(false);
            textPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
            float degrees = -45;
            // The canvas is rotated −45° about (w/4, 3h/4), then the text is drawn at (w/5, 4h/5)
            // using integer division. With w=400 and h=1000 the pivot is (100,750) and the text
            // starts at (80,800).
            canvas.rotate(degrees, w / 4, h / 4 * 3);
            canvas.drawText(logoText, w / 10 * 2, h / 10 * 8, textPaint);
        }

        return mergedBmp;
    }

    public static Bitmap getBitmapFromUrl(String src) {
        // Try-with-resources closes the stream. Any IOException, including a malformed URL,
        // returns null, and undecodable data also comes back as null from decodeStream. The
        // connection opens on the calling thread, and on Android's main thread that throws
        // NetworkOnMainThreadException, which this catch does not handle.
        try (InputStream in = new URL(src).openConnection().getInputStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap addBorder(Bitmap bmp, int colorBorder) {
        final int borderWidth = 3;
        final int borderWidthTwoSide = borderWidth * 2;

        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // The output is 6 px larger in each dimension, and the circle centre is shifted by the 3
        // px border. A 100×100 input gives a 106×106 output with a radius-50 circle centred at
        // (53,53).
        int radius = Math.min(height / 2, width / 2);
        Bitmap newBitmap = Bitmap.createBitmap(width + borderWidthTwoSide, height + borderWidthTwoSide,
                Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(newBitmap);
        // Clearing to fully transparent leaves everything outside the circle transparent in the
        // result.
        canvas.drawARGB(0, 0, 0, 0);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(width / 2 + borderWidth, height / 2 + borderWidth,
                radius, paint);

        // SRC_IN keeps the source bitmap's pixels only where the filled circle was drawn, which
        // crops the image to that circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, borderWidth, borderWidth, paint);

        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(colorBorder);
        // A stroke of 6 px is centred on the circle's edge, so the ring covers 3 px inside the
        // image and 3 px of the added margin, radius 47 to 53 in the 100×100 case.
        paint.setStrokeWidth(borderWidthTwoSide);
        canvas.drawCircle(width / 2 + borderWidth, height / 2 + borderWidth,
                radius, paint);

        return newBitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            return bd.getBitmap();
        }
        // Drawables with no intrinsic size, such as a solid color, report −1 and are rendered at
        // 128×128.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 128;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 128;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
