/*
 * Holds the result of a cooldown check: whether a profile change is allowed now, and the
 * millisecond time the next one is due.
 */
package com.nortazo.tamarind.ui.activity.login;

public class UpdateProfilePeriodInfo {
    private boolean isAllowed;
    private long nextTime;

    public UpdateProfilePeriodInfo(boolean isAllowed, long nextTime) {
        this.isAllowed = isAllowed;
        this.nextTime = nextTime;
    }

    public boolean isAllowed() {
        return isAllowed;
    }

    public long getNextTime() {
        return nextTime;
    }
}
