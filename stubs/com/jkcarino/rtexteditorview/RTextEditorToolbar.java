/* Stand-in for RTextEditorView's toolbar (not served here): a row holding the buttons, tied to its editor. */
package com.jkcarino.rtexteditorview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RTextEditorToolbar extends LinearLayout {
    private RTextEditorView editor;

    public RTextEditorToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditorView(RTextEditorView editor) {
        this.editor = editor;
    }
}
