/*
 * Three lowercase notification kinds; name() returns the lowercase text as written.
 */
package com.nortazo.tamarind.model;

public enum NotificationTypeEnum {
    system, user, data;
}
