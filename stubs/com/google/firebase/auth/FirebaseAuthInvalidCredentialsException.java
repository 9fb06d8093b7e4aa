/* Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException (not served here). */
package com.google.firebase.auth;

/**
 * Extends Exception directly, unlike Firebase, where it is a FirebaseAuthException.
 */
public class FirebaseAuthInvalidCredentialsException extends Exception {
    private final String errorCode;

    FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
