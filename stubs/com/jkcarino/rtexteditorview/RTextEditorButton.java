/* Stand-in for RTextEditorView's toolbar button (not served here): an image button whose click the screen sets. */
package com.jkcarino.rtexteditorview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class RTextEditorButton extends ImageButton {
    public RTextEditorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
