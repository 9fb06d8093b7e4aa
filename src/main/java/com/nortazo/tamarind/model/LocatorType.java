/*
 * Two locator kinds, each carrying a MIME type string that getValue returns, e.g. html gives
 * text/html.
 */
package com.nortazo.tamarind.model;

public enum LocatorType {

    html("text/html"),
    audio("audio/mpeg");

    private String value;

    LocatorType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
