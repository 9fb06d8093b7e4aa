/* Stand-in for RTextEditorView (not served here): an EditText whose content is set and read as HTML (android.text.Html),
   with undo/redo over its past states, links, colours on the selection, and tables as rows of " | " separated cells. */
package com.jkcarino.rtexteditorview;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The library's view edits inside a WebView. This one is an EditText, so HTML set and read here
 * round-trips through android.text.Html and drops markup that Html does not keep.
 */
public class RTextEditorView extends EditText {
    public interface OnTextChangeListener {
        void onTextChanged(String text);
    }

    private OnTextChangeListener listener;
    private final List<CharSequence> history = new ArrayList<>();
    private int pos = -1;
    private boolean restoring;

    public RTextEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!restoring) {
                    history.subList(pos + 1, history.size()).clear();
                    history.add(new SpannableStringBuilder(s));
                    pos++;
                }
                if (listener != null) listener.onTextChanged(getHtml());
            }
        });
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        this.listener = listener;
    }

    public void setHtml(String html) {
        setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
    }

    public String getHtml() {
        return Html.toHtml(getText(), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
    }

    public void undo() {
        if (pos > 0) restore(--pos);
    }

    public void redo() {
        if (pos < history.size() - 1) restore(++pos);
    }

    private void restore(int i) {
        restoring = true;
        setText(history.get(i));
        setSelection(length());
        restoring = false;
    }

    private int start() {
        return Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
    }

    private int end() {
        return Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
    }

    private void insert(CharSequence s) {
        getText().replace(start(), end(), s);
    }

    public void insertTable(int rows, int cols) {
        String row = TextUtils.join(" | ", Collections.nCopies(cols, " "));
        insert("\n" + TextUtils.join("\n", Collections.nCopies(rows, row)) + "\n");
    }

    public void insertLink(String link, String title) {
        SpannableStringBuilder s = new SpannableStringBuilder(title);
        s.setSpan(new URLSpan(link), 0, s.length(), 0);
        insert(s);
    }

    @Override
    public void setTextColor(int color) {
        getText().setSpan(new ForegroundColorSpan(color), start(), end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    public void setTextBackgroundColor(int color) {
        getText().setSpan(new BackgroundColorSpan(color), start(), end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    /** Nothing to remove: the editor has no child views. */
    public void removeAllViews() {
    }

    /**
     * Only the undo history is dropped, and the view stays usable. This differs from
     * WebView.destroy, which the library's view inherits, after which the view must not be used.
     */
    public void destroy() {
        history.clear();
        pos = -1;
    }
}
