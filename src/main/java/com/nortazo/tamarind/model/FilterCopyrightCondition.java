/*
 * Gson-mapped pair of a version string and an on/off flag, with no logic beyond getters and
 * setters.
 */
package com.nortazo.tamarind.model;

import com.google.gson.annotations.SerializedName;

public class FilterCopyrightCondition {

    /**
     * Gson reads and writes this field under the JSON key app_version, so renaming the Java field
     * leaves the JSON name unchanged.
     */
    @SerializedName("app_version")
    private String appVersion;

    @SerializedName("filter_enable")
    private boolean filterEnable;

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public boolean isFilterEnable() {
        return filterEnable;
    }

    public void setFilterEnable(boolean filterEnable) {
        this.filterEnable = filterEnable;
    }
}
