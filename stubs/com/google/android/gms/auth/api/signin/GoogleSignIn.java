/* Stand-in for Google Sign-In's GoogleSignIn (play-services-auth, not used here; GoogleSignInAccount and
   GoogleSignInOptions are served by play-services-base). The sign-in Intent carries the account that the system
   property tamarind.google.account names; handed back as the activity result it signs that account in, and an
   Intent without one ends as a cancelled sign-in. The signed-in account is kept in the app's shared preferences
   for silentSignIn, until signOut. */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static SharedPreferences prefs;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        prefs = context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        prefs.edit().putString("account", email).apply();
        return Tasks.forResult(account(email));
    }

    static GoogleSignInAccount account(String email) {
        return GoogleSignInAccount.fromAccount(new Account(email, "com.google"));
    }
}
