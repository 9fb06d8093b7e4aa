/*
 * Pairs an href with its LocatorType, both set only by the constructor; there are no setters, so a
 * Locator never changes after it is built.
 */
package com.nortazo.tamarind.model;

public class Locator {
    private String href;
    private LocatorType type;

    public Locator(String href, LocatorType type) {
        this.href = href;
        this.type = type;
    }

    public String getHref() {
        return href;
    }

    public LocatorType getType() {
        return type;
    }
}
