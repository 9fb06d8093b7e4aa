/*
 * Carries a single id string, fixed at construction and exposed through getId.
 */
package com.nortazo.tamarind.model.event;

public class OnCancelDownloadFileEvent {
    private String id;

    public OnCancelDownloadFileEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
