/* Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth, not used here); see GoogleSignIn. */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Keeps no state of its own: silentSignIn and signOut use the preferences that
 * GoogleSignIn.getClient sets, so getClient must run first.
 */
public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, System.getProperty("tamarind.google.account"));
    }

    /** Succeeds for the account signed in before, while the setting still names it. */
    public Task<GoogleSignInAccount> silentSignIn() {
        String email = GoogleSignIn.prefs.getString("account", null);
        if (email == null || !email.equals(System.getProperty("tamarind.google.account"))) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(GoogleSignIn.account(email));
    }

    public Task<Void> signOut() {
        GoogleSignIn.prefs.edit().remove("account").apply();
        return Tasks.forResult(null);
    }
}
