/*
 * Wraps a DownloadingFile reference passed to the constructor; getDownloadingFile returns that
 * same object, so changes made through either side are shared.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.download.DownloadingFile;

public class OnDownloadingFileReadyEvent {
    private DownloadingFile downloadingFile;

    public OnDownloadingFileReadyEvent(DownloadingFile downloadingFile) {
        this.downloadingFile = downloadingFile;
    }

    public DownloadingFile getDownloadingFile() {
        return downloadingFile;
    }
}
