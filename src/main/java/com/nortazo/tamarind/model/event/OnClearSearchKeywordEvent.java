/*
 * Carries one int, fromTab, set by the constructor with no setter.
 */
package com.nortazo.tamarind.model.event;

public class OnClearSearchKeywordEvent {
    private int fromTab;

    public OnClearSearchKeywordEvent(int fromTab) {
        this.fromTab = fromTab;
    }

    public int getFromTab() {
        return fromTab;
    }
}
