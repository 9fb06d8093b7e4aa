/*
 * Carries one file path string, set at construction and exposed by getFilePath.
 */
package com.nortazo.tamarind.model.event;

public class OnDeleteFileEvent {
    private String filePath;

    public OnDeleteFileEvent(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
