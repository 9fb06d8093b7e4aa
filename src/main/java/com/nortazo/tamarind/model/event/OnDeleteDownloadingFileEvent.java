/*
 * Wraps a DownloadingFile reference passed to the constructor; getDownloadingFile hands back that
 * same object, so changes to it are seen by both sides.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.download.DownloadingFile;

public class OnDeleteDownloadingFileEvent {
    private DownloadingFile downloadingFile;

    public OnDeleteDownloadingFileEvent(DownloadingFile downloadingFile) {
        this.downloadingFile = downloadingFile;
    }

    public DownloadingFile getDownloadingFile() {
        return downloadingFile;
    }
}
