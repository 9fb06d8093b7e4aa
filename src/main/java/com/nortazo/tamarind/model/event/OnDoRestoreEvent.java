/*
 * Pairs a UserBackup with a flag telling whether it is the latest backup; both are set once by the
 * constructor and have no setters.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.UserBackup;

public class OnDoRestoreEvent {
    private UserBackup userBackup;
    private boolean isLatest;

    public OnDoRestoreEvent(UserBackup userBackup, boolean isLatest) {
        this.userBackup = userBackup;
        this.isLatest = isLatest;
    }

    public UserBackup getUserBackup() {
        return userBackup;
    }

    public boolean isLatest() {
        return isLatest;
    }
}
