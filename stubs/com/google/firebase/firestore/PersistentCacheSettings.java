/* Stand-in for Firebase Firestore (not served here): cache settings; the store always keeps its file. */
package com.google.firebase.firestore;

public final class PersistentCacheSettings {
    private PersistentCacheSettings() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public PersistentCacheSettings build() {
            return new PersistentCacheSettings();
        }
    }
}
