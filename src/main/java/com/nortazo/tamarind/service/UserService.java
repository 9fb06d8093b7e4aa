/*
 * Converts the FirebaseAuth signed-in user into the app's User model. A new object is built on
 * every call, so it reflects the current sign-in; both methods return null when nobody is signed
 * in.
 */
package com.nortazo.tamarind.service;

import com.nortazo.tamarind.model.User;
import com.nortazo.tamarind.utils.EmailUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.apache.commons.lang3.StringUtils;

public class UserService {
    private static final UserService INSTANCE = new UserService();

    public static UserService getInstance() {
        return INSTANCE;
    }

    public User getCurrentUser() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            return null;
        }

        User user = new User();
        user.setId(firebaseUser.getUid());
        // A blank display name (null, empty or whitespace only) falls back to
        // EmailUtils.getSubject applied to the email.
        user.setName(StringUtils.isBlank(firebaseUser.getDisplayName()) ?
                EmailUtils.getSubject(firebaseUser.getEmail()) :
                firebaseUser.getDisplayName());
        user.setEmail(firebaseUser.getEmail());
        user.setPhoneNumber(firebaseUser.getPhoneNumber());
        user.setProviderId(firebaseUser.getProviderId());
        // The photo Uri is kept as its string form, or as null when the account has no photo.
        user.setPhotoUrl(firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString() : null);
        return user;
    }

    /**
     * A lighter variant that fills only the id; all other User fields stay unset.
     */
    public User getCurrentUserOnlyId() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            return null;
        }

        User user = new User();
        user.setId(firebaseUser.getUid());
        return user;
    }
}
