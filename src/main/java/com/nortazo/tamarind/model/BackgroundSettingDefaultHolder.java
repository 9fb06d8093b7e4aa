/*
 * Builds one default BackgroundSetting on the first getDefault call and keeps it in a static
 * field, so its random colors stay the same for later calls.
 */
package com.nortazo.tamarind.model;

public class BackgroundSettingDefaultHolder {

    private static BackgroundSetting DEFAULT_INSTANCE;

    public static BackgroundSetting getDefault() {
        if (null == DEFAULT_INSTANCE) {
            DEFAULT_INSTANCE = BackgroundSetting.defaultSetting();
        }
        return DEFAULT_INSTANCE;
    }

    /**
     * Copies only the four colors; the target's types, alphas, blur and image URI stay as they
     * were.
     */
    public static void fillColorsFromDefault(BackgroundSetting backgroundSetting) {
        BackgroundSetting defaultSetting = BackgroundSettingDefaultHolder.getDefault();

        backgroundSetting.setColor1(defaultSetting.getColor1());
        backgroundSetting.setColor2(defaultSetting.getColor2());
        backgroundSetting.setColor3(defaultSetting.getColor3());
        backgroundSetting.setColor4(defaultSetting.getColor4());
    }
}
