/*
 * CursorAdapter for SearchView suggestions that takes each row's content from a parallel list of
 * KeywordSuggestion, indexed by cursor position, rather than from the cursor's columns. bindView
 * shows the visible text, falling back to the raw text, hides the divider on the last row and tags
 * the row with its position. onClick reads that tag back and submits the raw text as the query.
 * The cursor and the list must share the same order, and rows past the list's end are left
 * unbound.
 */
package com.nortazo.tamarind.ui.search;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.KeywordSuggestion;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SuggestAdapter extends CursorAdapter implements View.OnClickListener {

    private final LayoutInflater mInflater;
    private final List<KeywordSuggestion> mObjects;
    private SearchView searchView;
    /**
     * Both view fields are overwritten on every newView and bindView, so they only ever point at
     * the most recently handled row.
     */
    private TextView tvSearchTerm;

    private View dividerLine;

    public SuggestAdapter(Context context, Cursor cursor, List<KeywordSuggestion> objects, SearchView searchView) {
        super(context, cursor, 0);
        mObjects = objects;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.searchView = searchView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.list_item_search, parent, false);
        tvSearchTerm = view.findViewById(R.id.tvSearchTerm);
        dividerLine = view.findViewById(R.id.dividerLine);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        tvSearchTerm = view.findViewById(R.id.tvSearchTerm);
        dividerLine = view.findViewById(R.id.dividerLine);

        final int position = cursor.getPosition();
        if (cursorInBounds(position)) {
            KeywordSuggestion keywordSuggestion = mObjects.get(position);

            // isNotBlank treats null, empty and whitespace-only text alike, so any of them falls
            // back to the raw text.
            tvSearchTerm.setText(StringUtils.isNotBlank(keywordSuggestion.getVisibleText()) ? keywordSuggestion.getVisibleText() : keywordSuggestion.getRawText());

            // With three suggestions, only position 2 hides its divider; a recycled row must set
            // VISIBLE again, which is why both branches are needed.
            if (position == (mObjects.size() - 1)) {
                dividerLine.setVisibility(View.GONE);
            } else {
                dividerLine.setVisibility(View.VISIBLE);
            }

            view.setTag(position);
            view.setOnClickListener(this);
        }
    }

    /**
     * Only the upper bound is checked, against the list size rather than the cursor count.
     */
    private boolean cursorInBounds(int position) {
        return position < mObjects.size();
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        if (cursorInBounds(position)) {
            final KeywordSuggestion keywordSuggestion = mObjects.get(position);
            // Passing true submits the query at once instead of just filling the field.
            searchView.setQuery(keywordSuggestion.getRawText(), true);
        }
    }
}
