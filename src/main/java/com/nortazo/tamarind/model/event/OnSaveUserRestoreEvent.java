/*
 * Immutable event carrying a UserBackup plus a boolean flag, both set in the constructor. The flag
 * is read through isLatest().
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.UserBackup;

public class OnSaveUserRestoreEvent {
    private UserBackup userBackup;
    private boolean isLatest;

    public OnSaveUserRestoreEvent(UserBackup userBackup, boolean isLatest) {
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
