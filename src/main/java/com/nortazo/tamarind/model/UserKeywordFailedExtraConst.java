/*
 * Key names for the context saved with a failed keyword record; each key's text equals its
 * constant's name.
 */
package com.nortazo.tamarind.model;

public final class UserKeywordFailedExtraConst {
    public static final String USER_INFO = "USER_INFO";
    public static final String DEVICE_INFO = "DEVICE_INFO";
    public static final String FCM_TOKEN = "FCM_TOKEN";
    public static final String VERSION_CODE = "VERSION_CODE";
}
