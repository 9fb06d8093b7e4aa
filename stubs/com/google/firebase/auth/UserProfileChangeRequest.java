/* Stand-in for Firebase Auth's UserProfileChangeRequest (not served here): the fields to change. */
package com.google.firebase.auth;

import android.net.Uri;

/**
 * FirebaseUser.updateProfile reads these fields directly and treats a null field as no change.
 */
public class UserProfileChangeRequest {
    String displayName;
    Uri photoUri;

    public static class Builder {
        private final UserProfileChangeRequest request = new UserProfileChangeRequest();

        public Builder setDisplayName(String displayName) {
            request.displayName = displayName;
            return this;
        }

        public Builder setPhotoUri(Uri photoUri) {
            request.photoUri = photoUri;
            return this;
        }

        public UserProfileChangeRequest build() {
            return request;
        }
    }
}
