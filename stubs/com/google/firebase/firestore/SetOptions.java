/* Stand-in for Firebase Firestore (not served here): the merge option of DocumentReference.set. */
package com.google.firebase.firestore;

public final class SetOptions {
    private SetOptions() {
    }

    public static SetOptions merge() {
        return new SetOptions();
    }
}
