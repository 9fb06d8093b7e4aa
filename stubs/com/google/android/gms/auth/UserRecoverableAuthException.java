/* Stand-in for play-services-auth-base's UserRecoverableAuthException (not served); GoogleAccountCredential
   names it, the stand-in never throws it. */
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
