/* Stand-in for Firebase Auth's AuthResult (not served here): the outcome of a successful sign-in. */
package com.google.firebase.auth;

public class AuthResult {
}
