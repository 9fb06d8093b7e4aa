/*
 * Immutable event carrying an integer tab position.
 */
package com.nortazo.tamarind.model.event;

public class OnShowCommentTypeFilterEvent {
    private int tabPosition;

    public OnShowCommentTypeFilterEvent(int tabPosition) {
        this.tabPosition = tabPosition;
    }

    public int getTabPosition() {
        return tabPosition;
    }
}
