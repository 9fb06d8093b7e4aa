package com.nortazo.tamarind.ui.common;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * GridLayoutManager that logs the "inconsistency detected" errors RecyclerView throws when its
 * data change during a layout, instead of crashing.
 */
public class NoCrashGridLayoutManager extends GridLayoutManager {

    public NoCrashGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public NoCrashGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("NoCrashGridLayoutManager", "onLayoutChildren", e);
        }
    }
}
