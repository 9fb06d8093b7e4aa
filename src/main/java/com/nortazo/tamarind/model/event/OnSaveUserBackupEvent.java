/*
 * Immutable event wrapping a UserBackup reference fixed at construction, with no setter.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.UserBackup;

public class OnSaveUserBackupEvent {
    private UserBackup userBackup;

    public OnSaveUserBackupEvent(UserBackup userBackup) {
        this.userBackup = userBackup;
    }

    public UserBackup getUserBackup() {
        return userBackup;
    }
}
