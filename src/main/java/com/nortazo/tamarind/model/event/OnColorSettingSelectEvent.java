/*
 * Event carrying the four colours of a colour setting, set by the constructor, plus the list
 * index, which is set separately through setIdx.
 */
package com.nortazo.tamarind.model.event;

/**
 * The four colours of a chosen colour setting, with the list index the choice came from.
 */
public class OnColorSettingSelectEvent {
    /**
     * Boxed Integer, so any of the four colours may be null.
     */
    private Integer color1;
    private Integer color2;
    private Integer color3;
    private Integer color4;
    /**
     * The constructor does not set it, so it reads as 0 unless setIdx is called before a
     * subscriber reads it.
     */
    private int idx;

    public OnColorSettingSelectEvent(Integer color1, Integer color2, Integer color3, Integer color4) {
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.color4 = color4;
    }

    public Integer getColor1() {
        return color1;
    }

    public Integer getColor2() {
        return color2;
    }

    public Integer getColor3() {
        return color3;
    }

    public Integer getColor4() {
        return color4;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }
}
