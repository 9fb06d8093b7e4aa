/*
 * Immutable event carrying a color hex string exactly as supplied.
 */
package com.nortazo.tamarind.model.event;

public class OnNewInputColorHexEvent {
    private String colorHex;

    public OnNewInputColorHexEvent(String colorHex) {
        this.colorHex = colorHex;
    }

    public String getColorHex() {
        return colorHex;
    }
}
