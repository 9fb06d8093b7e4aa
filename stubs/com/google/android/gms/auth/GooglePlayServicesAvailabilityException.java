/* Stand-in for play-services-auth-base's GooglePlayServicesAvailabilityException (not served);
   GoogleAccountCredential names it, the stand-in never throws it. */
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
