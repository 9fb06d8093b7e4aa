/*
 * Holds seven home-screen toggles, quick view and six home sections, in static fields that init
 * loads from StateRepository. Each stored value is a string parsed back into a Boolean. A key with
 * no stored value gets its default written back, so later launches read the stored value. Setters
 * change only the in-memory field and leave the stored state as it was.
 */
package com.nortazo.tamarind.service;

import android.content.Context;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.StateRepository;

public class HomeSettingService {

    private static final HomeSettingService INSTANCE = new HomeSettingService();
    /**
     * These start true, so before init runs, or for any key whose lookup throws, every section
     * reads as enabled.
     */
    private static Boolean enableQuickView = true;
    private static Boolean enableHome1 = true;
    private static Boolean enableHome2 = true;
    private static Boolean enableHome3 = true;
    private static Boolean enableHome4 = true;
    private static Boolean enableHome5 = true;
    private static Boolean enableHome6 = true;

    public static HomeSettingService getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        try {
            enableQuickView = checkEnableSettingItem("HOME_SETTING_QUICK_VIEW");
            enableHome1 = checkEnableSettingItem("HOME_SETTING_HOME1");
            enableHome2 = checkEnableSettingItem("HOME_SETTING_HOME2");
            enableHome3 = checkEnableSettingItem("HOME_SETTING_HOME3");
            enableHome4 = checkEnableSettingItem("HOME_SETTING_HOME4");
            enableHome5 = checkEnableSettingItem("HOME_SETTING_HOME5");
            enableHome6 = checkEnableSettingItem("HOME_SETTING_HOME6");
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case; any other stored text, or
     * null, reads as false. Any exception makes the item enabled.
     */
    private boolean checkEnableSettingItem(String name) {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            Boolean result = false;
            if (stateRepository.isExists(name)) {
                result = Boolean.valueOf(stateRepository.getValueById(name));
            } else {
                result = getDefaultValueByKey(name);
                stateRepository.save(new RealmState(name, result.toString()));
            }
            return result;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Only HOME_SETTING_QUICK_VIEW defaults to true; every other key, including an unknown one,
     * defaults to false.
     */
    public Boolean getDefaultValueByKey(String key) {
        if (key.equals("HOME_SETTING_QUICK_VIEW")) {
            return true;
        }
        return false;
    }

    public static Boolean getEnableQuickView() {
        return enableQuickView;
    }

    public static void setEnableQuickView(Boolean enableQuickView) {
        HomeSettingService.enableQuickView = enableQuickView;
    }

    public static Boolean getEnableHome1() {
        return enableHome1;
    }

    public static void setEnableHome1(Boolean enableHome1) {
        HomeSettingService.enableHome1 = enableHome1;
    }

    public static Boolean getEnableHome2() {
        return enableHome2;
    }

    public static void setEnableHome2(Boolean enableHome2) {
        HomeSettingService.enableHome2 = enableHome2;
    }

    public static Boolean getEnableHome3() {
        return enableHome3;
    }

    public static void setEnableHome3(Boolean enableHome3) {
        HomeSettingService.enableHome3 = enableHome3;
    }

    public static Boolean getEnableHome4() {
        return enableHome4;
    }

    public static void setEnableHome4(Boolean enableHome4) {
        HomeSettingService.enableHome4 = enableHome4;
    }

    public static Boolean getEnableHome5() {
        return enableHome5;
    }

    public static void setEnableHome5(Boolean enableHome5) {
        HomeSettingService.enableHome5 = enableHome5;
    }

    public static Boolean getEnableHome6() {
        return enableHome6;
    }

    public static void setEnableHome6(Boolean enableHome6) {
        HomeSettingService.enableHome6 = enableHome6;
    }
}
