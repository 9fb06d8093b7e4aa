/*
 * Immutable event carrying one integer tab index, set at construction.
 */
package com.nortazo.tamarind.model.event;

public class OnNavTabIdxEvent {
    private int tabIdx;

    public OnNavTabIdxEvent(int tabIdx) {
        this.tabIdx = tabIdx;
    }

    public int getTabIdx() {
        return tabIdx;
    }
}
