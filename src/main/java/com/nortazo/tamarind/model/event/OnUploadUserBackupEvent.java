/*
 * Wraps one UserBackup reference, set in the constructor and read back through its only getter.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.UserBackup;

public class OnUploadUserBackupEvent {

    private UserBackup userBackup;

    public OnUploadUserBackupEvent(UserBackup userBackup) {
        this.userBackup = userBackup;
    }

    public UserBackup getUserBackup() {
        return userBackup;
    }
}
