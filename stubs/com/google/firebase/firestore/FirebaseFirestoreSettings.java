/* Stand-in for Firebase Firestore (not served here): settings, which only tune a cache the store does not have. */
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
    private FirebaseFirestoreSettings() {
    }

    public static final class Builder {
        public Builder setLocalCacheSettings(PersistentCacheSettings settings) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
