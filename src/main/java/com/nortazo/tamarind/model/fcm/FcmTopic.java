/*
 * Enumerates topic names; its single lowercase constant gives "all" from name().
 */
package com.nortazo.tamarind.model.fcm;

public enum FcmTopic {
    all;
}
