/*
 * Holds one id string, set at construction and read back through a getter.
 */
package com.nortazo.tamarind.model.event;

public class OnUpdateDownloadingFileEvent {

    private String id;

    public OnUpdateDownloadingFileEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
