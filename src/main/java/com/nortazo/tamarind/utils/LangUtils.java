/*
 * Looks up a string resource by its name at run time. It uses the given activity or, when that is
 * null, the application context. It returns "" when no context exists or the lookup fails.
 */
package com.nortazo.tamarind.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.nortazo.tamarind.MyApplication;

public class LangUtils {
    private final Activity currentActivity;

    public LangUtils(final Activity activity) {
        this.currentActivity = activity;
    }

    public String getStringResourceByName(String aString) {
        try {
            Context act = this.currentActivity;
            if (act == null) {
                act = MyApplication.getAppContext();
            }
            if (act == null) {
                return "";
            }
            String packageName = act.getPackageName();
            // getIdentifier returns 0 for an unknown name. getString(0) then throws, and the catch
            // below turns that into "".
            int resId = act.getApplicationContext().getResources().getIdentifier(
                    aString, "string", packageName);
            return act.getString(resId);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
            return "";
        }
    }
}
