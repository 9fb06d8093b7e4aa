/*
 * Helper shared by the Firebase stand-ins (Firestore, Realtime Database, Storage, Remote Config; the real
 * services are not served here): finds the app's Context for files kept in the app's own storage.
 * API: StubContext.get() returns the running android.app.Application, taken from
 * android.app.ActivityThread.currentApplication() (set up by Android, and by Robolectric in tests).
 */
package com.google.firebase;

import android.content.Context;

public final class StubContext {
    private StubContext() {
    }

    public static Context get() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
