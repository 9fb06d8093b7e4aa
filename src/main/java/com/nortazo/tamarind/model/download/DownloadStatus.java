/*
 * Names five download states; the constants are lowercase, so name() yields lowercase strings.
 */
package com.nortazo.tamarind.model.download;

public enum DownloadStatus {
    pending, downloading, downloaded, cancelled, failed
}
