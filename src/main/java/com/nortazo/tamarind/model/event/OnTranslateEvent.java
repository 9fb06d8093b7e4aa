/*
 * Immutable event carrying a content string given at construction.
 */
package com.nortazo.tamarind.model.event;

public class OnTranslateEvent {
    private String content;

    public OnTranslateEvent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
