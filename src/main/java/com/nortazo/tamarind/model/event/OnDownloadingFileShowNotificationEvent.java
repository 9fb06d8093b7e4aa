/*
 * Carries one download id string, given at construction and read through getDownloadId.
 */
package com.nortazo.tamarind.model.event;

public class OnDownloadingFileShowNotificationEvent {
    private String downloadId;

    public OnDownloadingFileShowNotificationEvent(String downloadId) {
        this.downloadId = downloadId;
    }

    public String getDownloadId() {
        return downloadId;
    }
}
