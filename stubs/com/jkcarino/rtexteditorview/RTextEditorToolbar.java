/* Stand-in for RTextEditorView's toolbar (not served here): a row holding the buttons. */
package com.jkcarino.rtexteditorview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RTextEditorToolbar extends LinearLayout {
    public RTextEditorToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditorView(RTextEditorView editor) {
    }
}
