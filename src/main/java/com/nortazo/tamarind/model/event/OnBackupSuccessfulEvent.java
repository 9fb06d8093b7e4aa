/*
 * Wraps one UserBackup reference supplied at construction and handed back unchanged by
 * getUserBackup; no setter exists.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.UserBackup;

public class OnBackupSuccessfulEvent {
    private UserBackup userBackup;

    public OnBackupSuccessfulEvent(UserBackup userBackup) {
        this.userBackup = userBackup;
    }

    public UserBackup getUserBackup() {
        return userBackup;
    }
}
