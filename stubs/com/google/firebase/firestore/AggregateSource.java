/* Stand-in for Firebase Firestore (not served here): where a count runs; there is only the one store. */
package com.google.firebase.firestore;

public enum AggregateSource {
    SERVER
}
