/*
 * Carries an error as a plain string rather than an exception object.
 */
package com.nortazo.tamarind.model.event;

public class OnDownloadErrorEvent {
    private String ex;

    public OnDownloadErrorEvent(String ex) {
        this.ex = ex;
    }

    public String getEx() {
        return ex;
    }
}
