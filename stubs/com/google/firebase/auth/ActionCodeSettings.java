/*
 * Stand-in for Firebase Auth's ActionCodeSettings (not served here): the sign-in link is built on the url;
 * the app-handling options have no effect on a local link.
 */
package com.google.firebase.auth;

public class ActionCodeSettings {
    String url;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ActionCodeSettings settings = new ActionCodeSettings();

        public Builder setUrl(String url) {
            settings.url = url;
            return this;
        }

        public Builder setHandleCodeInApp(boolean inApp) {
            return this;
        }

        public Builder setIOSBundleId(String bundleId) {
            return this;
        }

        public Builder setAndroidPackageName(String packageName, boolean installIfNotAvailable, String minimumVersion) {
            return this;
        }

        public ActionCodeSettings build() {
            return settings;
        }
    }
}
