/* Stand-in for Firebase Auth's FirebaseUser (not served here): an account of the FirebaseAuth stand-in. */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Holds one account's profile; updateProfile and delete write through the shared FirebaseAuth
 * store, so changes persist in its file.
 */
public class FirebaseUser {
    private final String uid;
    private final String email;
    private String displayName;
    private String photoUrl;

    FirebaseUser(String uid, String email, String displayName, String photoUrl) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    /** Always "firebase", as the real one answers. */
    public String getProviderId() {
        return "firebase";
    }

    /** There is no phone sign-in, so no number. */
    public String getPhoneNumber() {
        return null;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayName != null) {
            displayName = request.displayName;
        }
        if (request.photoUri != null) {
            photoUrl = request.photoUri.toString();
        }
        FirebaseAuth.getInstance().save();
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        // Deleting also signs out, since FirebaseAuth.delete clears the current uid.
        FirebaseAuth.getInstance().delete(uid);
        return Tasks.forResult(null);
    }
}
