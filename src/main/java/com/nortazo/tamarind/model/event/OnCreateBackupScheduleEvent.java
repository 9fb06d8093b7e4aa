/*
 * Holds a delay in minutes; the no-argument constructor leaves it at the int default of zero.
 */
package com.nortazo.tamarind.model.event;

public class OnCreateBackupScheduleEvent {
    private int delayInMinutes;

    public OnCreateBackupScheduleEvent() {
    }

    public OnCreateBackupScheduleEvent(int delayInMinutes) {
        this.delayInMinutes = delayInMinutes;
    }

    public int getDelayInMinutes() {
        return delayInMinutes;
    }

}
