/* Stand-in for android-pdf-viewer's PDFView (pdfium does not load here): opens the file with pdfbox-android to count its
   pages and shows the current page number and the page count; the pages themselves are not rendered. */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;

public class PDFView extends View {
    private int pageCount;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;

        Configurator(File file) {
            this.file = file;
        }

        /** On failure the error is logged and the view stays empty, as with no error listener set. */
        public void load() {
            PDFBoxResourceLoader.init(getContext().getApplicationContext());
            try (PDDocument document = PDDocument.load(file)) {
                pageCount = document.getNumberOfPages();
            } catch (Exception e) {
                Log.e("PDFView", "load failed", e);
            }
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount == 0) return;
        paint.setTextSize(16 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("1 / " + pageCount, getWidth() / 2f, getHeight() / 2f, paint);
    }
}
