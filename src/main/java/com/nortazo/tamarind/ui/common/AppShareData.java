package com.nortazo.tamarind.ui.common;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State shared between the screens of the running app.
 */
public final class AppShareData {
    /**
     * Set once the home screen has loaded; the splash screen holds until then.
     */
    public static final AtomicBoolean MAIN_SCREEN_LOADED_DONE = new AtomicBoolean(false);

    private AppShareData() {
    }
}
