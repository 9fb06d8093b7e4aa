/*
 * Key names for the extra fields of a backup record. GOOGLE_ACC_ID has the same text as in
 * UserRestoreExtraConst, so backup and restore records share that one key.
 */
package com.nortazo.tamarind.model;

public final class UserBackupExtraConst {
    public static final String GOOGLE_ACC_ID = "GOOGLE_ACC_ID";
    public static final String BACKUP_DEVICE_NAME = "BACKUP_DEVICE_NAME";
    public static final String BACKUP_TIME = "BACKUP_TIME";
    public static final String BACKUP_PATH = "BACKUP_PATH";
    public static final String BACKUP_FILE_ID = "BACKUP_FILE_ID";
    public static final String BACKUP_FILE_HASH = "BACKUP_FILE_HASH";
    public static final String BACKUP_SIZE = "BACKUP_SIZE";
}
