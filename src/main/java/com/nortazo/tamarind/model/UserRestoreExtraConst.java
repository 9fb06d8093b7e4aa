/*
 * Key names for a restore record, matching the backup key set with RESTORE_ names but no path,
 * hash or size.
 */
package com.nortazo.tamarind.model;

public final class UserRestoreExtraConst {
    public static final String GOOGLE_ACC_ID = "GOOGLE_ACC_ID";
    public static final String RESTORE_DEVICE_NAME = "RESTORE_DEVICE_NAME";
    public static final String RESTORE_TIME = "RESTORE_TIME";
    public static final String RESTORE_FILE_ID = "RESTORE_FILE_ID";
}
