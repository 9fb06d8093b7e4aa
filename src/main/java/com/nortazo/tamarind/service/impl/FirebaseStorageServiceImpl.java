/*
 * Uploads a user's avatar to Firebase Storage and returns the image's download URL. The local file
 * is decoded into a bitmap and re-encoded as JPEG. Its bytes are uploaded to a fixed per-user
 * path, and then the download URL is requested, blocking on each task. Any failure is logged and
 * rethrown as ISearchException, so a returned Optional always holds a URI.
 */
package com.nortazo.tamarind.service.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.nortazo.tamarind.exception.IMaintenanceException;
import com.nortazo.tamarind.exception.ISearchException;
import com.nortazo.tamarind.service.IFirebaseStorageService;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.util.Optional;

public class FirebaseStorageServiceImpl implements IFirebaseStorageService {

    public static final String USER_AVATARS = "user_avatars";

    /**
     * Created on first getInstance call; the storage URL given first is kept for its lifetime.
     */
    private static IFirebaseStorageService INSTANCE = null;

    private String dbUrl;

    public static IFirebaseStorageService getInstance(String dbUrl) {
        if (INSTANCE == null) {
            FirebaseStorageServiceImpl serviceImpl = new FirebaseStorageServiceImpl();
            serviceImpl.setDbUrl(dbUrl);
            INSTANCE = serviceImpl;
        }
        return INSTANCE;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    private StorageReference getStorageReference(){
        return FirebaseStorage.getInstance(this.dbUrl).getReference();
    }

    @Override
    public Optional<Uri> uploadAvatar(Uri avatarUri, String userId) throws ISearchException, IMaintenanceException {
        try{
            final StorageReference imageRef = getStorageReference()
                    .child(USER_AVATARS + "/" + userId + "/" + userId + ".jpg");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String filePath = avatarUri.getPath();
            // decodeFile returns null for a file it cannot read or decode, and then compress
            // throws, which ends up in the catch below.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            // Quality 100 keeps the most detail, and the whole encoded image is held in memory
            // before upload.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            final byte[] bytes = baos.toByteArray();
            UploadTask uploadTask = imageRef.putBytes(bytes);
            Tasks.await(uploadTask);
            // The download URL is requested only after the awaited upload has finished, so it
            // points at the new file.
            Task<Uri> task = imageRef.getDownloadUrl();
            Uri uri = Tasks.await(task);
            return Optional.of(uri);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }
}
