/*
 * Holds a MenuItem and a child tab index, both with setters, so an instance can be retargeted
 * after construction instead of being rebuilt.
 */
package com.nortazo.tamarind.model.event;

import android.view.MenuItem;

public class OnNavHomeTabEvent {
    private MenuItem homeMenuItem;
    /**
     * No bounds check is made on this index; any int is stored as given.
     */
    private int childTabIdx;

    public OnNavHomeTabEvent(MenuItem homeMenuItem, int childTabIdx) {
        this.homeMenuItem = homeMenuItem;
        this.childTabIdx = childTabIdx;
    }

    public MenuItem getHomeMenuItem() {
        return homeMenuItem;
    }

    public void setHomeMenuItem(MenuItem homeMenuItem) {
        this.homeMenuItem = homeMenuItem;
    }

    public int getChildTabIdx() {
        return childTabIdx;
    }

    public void setChildTabIdx(int childTabIdx) {
        this.childTabIdx = childTabIdx;
    }
}
