/*
 * Holds the caller's list of file paths by reference, so later changes to that list show through
 * getFilePaths.
 */
package com.nortazo.tamarind.model.event;

import java.util.List;

public class OnDeleteFilesEvent {
    private List<String> filePaths;

    public OnDeleteFilesEvent(List<String> filePaths) {
        this.filePaths = filePaths;
    }

    public List<String> getFilePaths() {
        return filePaths;
    }

}
