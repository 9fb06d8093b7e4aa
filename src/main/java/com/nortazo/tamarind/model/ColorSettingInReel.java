package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Background colours of one page of the book snap reel.
 */
@Getter
@Setter
public class ColorSettingInReel {

    private int color1;

    private int color2;

    private int color3;

    private int color4;

    private boolean colorGradient;

    public ColorSettingInReel(int color1) {
        this.color1 = color1;
    }
}
