/*
 * Stand-in for Firebase Storage (not served here): objects are files under files/firebase_storage/<bucket>/
 * of the app's own storage, <bucket> being the host of the bucket URL (gs://tamarind.appspot.com ->
 * tamarind.appspot.com), "default" when there is no URL.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.firebase.StubContext;

import java.io.File;

public class FirebaseStorage {
    private final File dir;

    private FirebaseStorage(File dir) {
        this.dir = dir;
    }

    public static FirebaseStorage getInstance(String url) {
        String bucket = url == null ? "default" : Uri.parse(url).getHost();
        return new FirebaseStorage(new File(StubContext.get().getFilesDir(), "firebase_storage/" + bucket));
    }

    public StorageReference getReference() {
        return new StorageReference(dir);
    }
}
