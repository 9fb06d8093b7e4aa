/*
 * Immutable event holding one integer tab value, set at construction.
 */
package com.nortazo.tamarind.model.event;

public class OnNavigateEvent {
    private int tab;

    public OnNavigateEvent(int tab) {
        this.tab = tab;
    }

    public int getTab() {
        return tab;
    }
}
