/*
 * Holds a single readium testapp Application, created and started in onCreate from the host
 * application and shut down by onTerminate. The instance lives in a static field, so getR23App
 * returns null until onCreate has run. Calling onTerminate first throws NullPointerException.
 */
package com.nortazo.tamarind.r23;

import org.readium.r2.testapp.Application;

public class R23ServerHolder {

    private static final R23ServerHolder INSTANCE = new R23ServerHolder();

    private static Application r23App;

    public static R23ServerHolder getInstance() {
        return INSTANCE;
    }

    public Application getR23App() {
        return r23App;
    }

    public void onCreate(android.app.Application pApp) {
        r23App = new Application();
        r23App.onCreate(pApp);
    }

    public void onTerminate() {
        r23App.onTerminate();
    }
}
