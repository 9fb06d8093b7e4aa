/*
 * color1 comes from the only constructor; the other colours stay null until set, and colorGradient
 * and selected start false.
 */
package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of the background colour palette.
 */
@Getter
@Setter
public class ColorSetting {

    private Integer color1;

    private Integer color2;

    private Integer color3;

    private Integer color4;

    private boolean colorGradient;

    private boolean selected;

    public ColorSetting(Integer color1) {
        this.color1 = color1;
    }
}
