/*
 * Stand-in for Firebase Storage's StorageReference (not served here): one file of the FirebaseStorage
 * stand-in; its download URL is the file:// Uri of the stored file with a token query, the file's
 * last-modified time, so a file replaced under the same name gets a new download URL.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    public UploadTask putBytes(byte[] bytes) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            return new UploadTask(Tasks.forResult(null));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    public Task<Uri> getDownloadUrl() {
        return file.exists() ? Tasks.forResult(Uri.fromFile(file).buildUpon()
                .appendQueryParameter("token", String.valueOf(file.lastModified())).build()) : Tasks.forException(new FileNotFoundException(file.getPath()));
    }
}
