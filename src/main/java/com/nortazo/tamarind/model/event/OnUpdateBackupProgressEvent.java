/*
 * Event carrying a total percent; the no-argument constructor leaves it at the int default of 0.
 */
package com.nortazo.tamarind.model.event;

public class OnUpdateBackupProgressEvent {
    private int totalPercent;

    public OnUpdateBackupProgressEvent() {
    }

    public OnUpdateBackupProgressEvent(int totalPercent) {
        this.totalPercent = totalPercent;
    }

    public int getTotalPercent() {
        return totalPercent;
    }
}
