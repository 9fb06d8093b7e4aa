/*
 * Enumerates the two placements, top and bottom, for collapsible content.
 */
package com.nortazo.tamarind.model.ads;

public enum CollapsibleType {
    top, bottom
}
