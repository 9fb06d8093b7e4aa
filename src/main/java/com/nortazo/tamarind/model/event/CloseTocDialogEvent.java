/*
 * Carries one chapter id, fixed at construction; no setter exists to change it.
 */
package com.nortazo.tamarind.model.event;

public class CloseTocDialogEvent {
    private String chapterId;

    public CloseTocDialogEvent(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterId() {
        return chapterId;
    }
}
