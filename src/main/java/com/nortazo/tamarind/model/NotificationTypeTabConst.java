/*
 * Integer tab indices for notifications, with system at 0 and user at 1.
 */
package com.nortazo.tamarind.model;

public class NotificationTypeTabConst {
    public static final int SYSTEM = 0;
    public static final int USER = 1;
}
