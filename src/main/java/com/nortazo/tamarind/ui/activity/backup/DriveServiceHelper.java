/*
 * Keeps the signed-in Drive client and Google account id for the whole process and wraps Drive
 * file calls as Play services Tasks. Every call is queued on one single-thread executor, so Drive
 * requests run one at a time, in submission order, off the caller's thread. The client must be set
 * with setDriveService before any file method runs, and clearData resets both the client and the
 * id.
 */
package com.nortazo.tamarind.ui.activity.backup;

import com.nortazo.tamarind.utils.FileCacheUtils;
import com.nortazo.tamarind.utils.FilenameUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveServiceHelper {
    public static final String ZIP_MINE_TYPE = "application/zip";
    /**
     * One worker thread serializes every Drive request made through this helper.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private static final DriveServiceHelper INSTANCE = new DriveServiceHelper();
    private Drive driveService;
    private String googleId;

    private DriveServiceHelper() {
    }

    public static DriveServiceHelper getInstance() {
        return INSTANCE;
    }

    public boolean isSignIn() {
        // Sign-in is judged by googleId alone; driveService may still be null when this returns
        // true.
        return (googleId != null);
    }

    public void clearData() {
        driveService = null;
        googleId = null;
    }

    public Drive getDriveService() {
        return driveService;
    }

    public void setDriveService(Drive driveService) {
        this.driveService = driveService;
    }

    public String getGoogleId() {
        return googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public Task<Boolean> existFile(String fileId) {
        return Tasks.call(executor, () -> {
            // get throws when the id is not found, so a missing file makes the Task fail rather
            // than resolve to false.
            File googleFile = driveService.files().get(fileId).execute(); //throw error if not found
            return googleFile != null;
        });
    }

    public Task<String> uploadNewFile(String remoteFilename, String mimeType, String localFile) {
        return Tasks.call(executor, () -> {
            File googleFile = new File();
            googleFile.setName(remoteFilename);

            FileContent mediaContent = new FileContent(mimeType, new java.io.File(localFile));

            // Only the name is set, with no parent folder; setFields("id") limits the response to
            // the new file's id, which is the Task's result.
            File uploadfile = driveService.files().create(googleFile, mediaContent).setFields("id").execute();
            return uploadfile.getId();
        });
    }

    public Task<String> updateOldFile(String fileId, String remoteFilename, String mimeType, String localFile) {
        return Tasks.call(executor, () -> {
            File googleFile = new File();
            googleFile.setName(remoteFilename);
            FileContent mediaContent = new FileContent(mimeType, new java.io.File(localFile));
            // Replaces both the name and the content of the file with this id, then returns that
            // id.
            File uploadedfile = driveService.files().update(fileId, googleFile, mediaContent).execute();
            return uploadedfile.getId();
        });
    }

    public Task<Boolean> readFile(String fileId, String md5, String dirPath) {
        return Tasks.call(executor, () -> {
            try (InputStream googleFileInputStream = driveService.files().get(fileId).executeMediaAsInputStream();
                 DataInputStream googleFileDataInputStream = new DataInputStream(googleFileInputStream);) {
                byte[] buffer = new byte[1024];
                try (FileOutputStream fileOutputStream = new FileOutputStream(new java.io.File(dirPath))) {
                    int n;
                    // read returns -1 at end of stream, which ends the copy loop.
                    while (0 < (n = googleFileDataInputStream.read(buffer))) {
                        fileOutputStream.write(buffer, 0, n);
                    }
                }

                String localHashMd5 = FilenameUtils.calcMd5Hash(dirPath);
                // The downloaded file is kept only when its MD5 matches the expected hash,
                // compared case-insensitively.
                if (localHashMd5.equalsIgnoreCase(md5)) {
                    return true;
                } else {
                    FileCacheUtils.deleteFile(dirPath); // delete contaminated file
                    return false;
                }
            } catch (Exception ex) {
                // Any error here resolves the Task to false instead of failing it, unlike
                // existFile.
                return false;
            }
        });
    }
}
