/*
 * Two lowercase constants naming the supported ad platforms: yandex and admob.
 */
package com.nortazo.tamarind.model.ads;

public enum AdsPlatformEnum {
    yandex, admob
}
