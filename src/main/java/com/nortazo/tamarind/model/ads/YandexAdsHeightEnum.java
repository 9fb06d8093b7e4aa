/*
 * Each constant holds a float ratio that its name gives in hundredths, so r15 holds 0.15 and the
 * range is 0.09 to 0.25.
 */
package com.nortazo.tamarind.model.ads;

public enum YandexAdsHeightEnum {
    r9(.09f),

    r10(.10f),

    r12(.12f),

    r15(.15f),

    r20(.20f),

    r25(.25f);
    private float ratio;

    YandexAdsHeightEnum(float ratio) {
        this.ratio = ratio;
    }

    public float getRatio() {
        return ratio;
    }
}
