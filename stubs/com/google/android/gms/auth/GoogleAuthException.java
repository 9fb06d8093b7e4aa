/* Stand-in for play-services-auth-base's GoogleAuthException (not served); GoogleAccountCredential catches it. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
