/* Stand-in for GoogleAuthUtil (play-services-auth-base, not served), which the served GoogleAccountCredential
   asks for the Drive OAuth token: it hands one out only for the account that the system property
   tamarind.google.account names. The token is the account name, which the Drive stand-in server
   (com.google.api.services.drive.stub.DriveStubServer) takes as the owner of the files. */
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null || !accountName.equals(System.getProperty("tamarind.google.account"))) {
            throw new GoogleAuthException("BadAuthentication");
        }
        return accountName;
    }

    /** Tokens are not cached, so there is nothing to clear. */
    public static void clearToken(Context context, String token) {
    }
}
