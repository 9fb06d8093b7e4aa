/*
 * Serializable description of a background. A BackgroundType picks image or color, and a
 * BackgroundImageType names the source. The image part holds a URI, alpha and blur flag; the color
 * part holds up to four colors, an alpha and a gradient flag. Getters and setters pass fields
 * through unchanged. equals and hashCode look only at the two type fields, and defaultSetting
 * builds a random-color setting.
 */
package com.nortazo.tamarind.model;

import java.io.Serializable;
import java.util.Objects;

public class BackgroundSetting implements Serializable {

    private BackgroundType backgroundType;

    private BackgroundImageType backgroundImageType;

    //----------------------------------------------------------------------------------------------
    //                                              IMAGE
    //----------------------------------------------------------------------------------------------

    private String imageUri;

    /**
     * Starts at 33 on a new instance; the setter takes any float without a range check.
     */
    private float customImageAlpha = 33f;

    private boolean customImageBlur = true;

    //----------------------------------------------------------------------------------------------
    //                                              COLOR
    //----------------------------------------------------------------------------------------------

    private Integer color1;

    /**
     * Boxed Integers, so all four colors start null on a new instance until set, filled by
     * defaultSetting or copied by BackgroundSettingDefaultHolder.
     */
    private Integer color2;

    private Integer color3;

    private Integer color4;

    /**
     * Starts at 33 like the image alpha, and the gradient flag starts true.
     */
    private float colorAlpha = 33f;

    private boolean colorGradient = true;

    public BackgroundType getBackgroundType() {
        return backgroundType;
    }

    public void setBackgroundType(BackgroundType backgroundType) {
        this.backgroundType = backgroundType;
    }

    public BackgroundImageType getBackgroundImageType() {
        return backgroundImageType;
    }

    public void setBackgroundImageType(BackgroundImageType backgroundImageType) {
        this.backgroundImageType = backgroundImageType;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public Integer getColor1() {
        return color1;
    }

    public void setColor1(Integer color1) {
        this.color1 = color1;
    }

    public Integer getColor2() {
        return color2;
    }

    public void setColor2(Integer color2) {
        this.color2 = color2;
    }

    public Integer getColor3() {
        return color3;
    }

    public void setColor3(Integer color3) {
        this.color3 = color3;
    }

    public Integer getColor4() {
        return color4;
    }

    public void setColor4(Integer color4) {
        this.color4 = color4;
    }

    public float getCustomImageAlpha() {
        return customImageAlpha;
    }

    public void setCustomImageAlpha(float customImageAlpha) {
        this.customImageAlpha = customImageAlpha;
    }

    public boolean isCustomImageBlur() {
        return customImageBlur;
    }

    public void setCustomImageBlur(boolean customImageBlur) {
        this.customImageBlur = customImageBlur;
    }

    public float getColorAlpha() {
        return colorAlpha;
    }

    public void setColorAlpha(float colorAlpha) {
        this.colorAlpha = colorAlpha;
    }

    public boolean isColorGradient() {
        return colorGradient;
    }

    public void setColorGradient(boolean colorGradient) {
        this.colorGradient = colorGradient;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackgroundSetting that = (BackgroundSetting) o;
        // Only the two type fields take part, so settings that differ in colors, alphas, blur or
        // image URI compare equal; hashCode uses the same fields to stay consistent.
        return backgroundType == that.backgroundType && backgroundImageType == that.backgroundImageType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(backgroundType, backgroundImageType);
    }

    public static BackgroundSetting defaultSetting() {
        BackgroundSetting backgroundSetting = new BackgroundSetting();
        // Defaults to color background with random_color; alphas and flags keep their field
        // defaults.
        backgroundSetting.setBackgroundType(BackgroundType.color);
        backgroundSetting.setBackgroundImageType(BackgroundImageType.random_color);

        // Random opaque colors
        final int color1 = (int)(Math.random() * 0xFFFFFF) | 0xFF000000;
        // Math.random() * 0xFFFFFF truncates to 0..0xFFFFFE, and OR-ing 0xFF000000 sets the top
        // byte; for example 0x123456 becomes 0xFF123456, a negative int.
        final int color2 = (int)(Math.random() * 0xFFFFFF) | 0xFF000000;
        final int color3 = (int)(Math.random() * 0xFFFFFF) | 0xFF000000;
        final int color4 = (int)(Math.random() * 0xFFFFFF) | 0xFF000000;

        backgroundSetting.setColor1(color1);
        backgroundSetting.setColor2(color2);
        backgroundSetting.setColor3(color3);
        backgroundSetting.setColor4(color4);

        return backgroundSetting;
    }
}
