/* Stand-in for Google Identity Services' Identity entry point (play-services-auth, not used here). */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient(activity);
    }
}
