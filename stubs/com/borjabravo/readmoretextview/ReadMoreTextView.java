/* Stand-in for ReadMoreTextView (not served here): a TextView that shows long text cut at 240 characters with a "Read more" label; tapping the label shows all of it with "Read less". */
package com.borjabravo.readmoretextview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Unlike the library, this view reads none of its own XML attributes, such as trimLength or the
 * label texts, so the 240-character limit and both labels stay fixed.
 */
public class ReadMoreTextView extends TextView {
    private static final int TRIM_LENGTH = 240;
    private CharSequence text;
    private BufferType bufferType;
    private boolean readMore = true;

    public ReadMoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        this.text = text;
        bufferType = type;
        show();
    }

    private void show() {
        if (text == null || text.length() <= TRIM_LENGTH) {
            super.setText(text, bufferType);
            return;
        }
        SpannableStringBuilder s = new SpannableStringBuilder(readMore ? text.subSequence(0, TRIM_LENGTH) : text)
                .append(readMore ? "... " : " ");
        int start = s.length();
        s.append(readMore ? "Read more" : "Read less");
        s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                readMore = !readMore;
                show();
            }
        }, start, s.length(), 0);
        super.setText(s, BufferType.SPANNABLE);
    }
}
