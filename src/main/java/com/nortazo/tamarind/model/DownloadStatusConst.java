/*
 * Two download status strings, each equal to its field name.
 */
package com.nortazo.tamarind.model;

public final class DownloadStatusConst {
    public static final String DOWNLOADING = "DOWNLOADING";
    public static final String DOWNLOADED = "DOWNLOADED";
}
