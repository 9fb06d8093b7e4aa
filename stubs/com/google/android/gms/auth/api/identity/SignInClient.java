/* Stand-in for One Tap sign-in's SignInClient (play-services-auth, not used here): it offers the Google account
   that the system property tamarind.google.account names (an email). With none named it answers as a device
   without accounts: a cancelled sign-in (status 16, "Cannot find a matching credential."). The picker is the
   PendingIntent's Intent, carrying the account; handed back as the activity result, it yields a credential whose
   ID token is an unsigned JWT with iss, sub and email. */
package com.google.android.gms.auth.api.identity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public class SignInClient {
    private final Activity activity;

    SignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        String email = System.getProperty("tamarind.google.account");
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "Cannot find a matching credential.")));
        }
        Intent picker = new Intent("com.google.android.gms.auth.api.identity.SIGN_IN").putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
        return Tasks.forResult(new BeginSignInResult(PendingIntent.getActivity(activity, 0, picker, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
    }

    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            throw new ApiException(new Status(CommonStatusCodes.CANCELED));
        }
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String sub = Long.toUnsignedString(UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits());
        String payload = "{\"iss\":\"https://accounts.google.com\",\"sub\":\"" + sub + "\",\"email\":\"" + email + "\"}";
        return new SignInCredential(b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".");
    }
}
