/*
 * Empties one directory's top level, keeping entries whose absolute path is in the given list or
 * contains local_. Removals go through delete, which recurses into subdirectories and posts
 * OnDeleteFileEvent with entry names through EventBusUtils.
 */
package com.nortazo.tamarind.utils;

import android.util.Log;

import com.nortazo.tamarind.model.event.OnDeleteFileEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.google.android.gms.common.util.CollectionUtils;

import java.io.File;
import java.util.List;

public class DirectoryCleaner {
    private final File mFile;

    public DirectoryCleaner(File file) {
        mFile = file;
    }

    public void clean() {
        // A null list keeps nothing by path, so only the local_ rule applies.
        clean(null);
    }

    public void clean(final List<String> alreadyDownloadedFiles) {
        if (mFile != null && mFile.exists() && mFile.isDirectory()) {
            for (File child : mFile.listFiles()) {
                // A failure on one child is ignored, and the loop moves on to the next.
                try {
                    String absolutePath = child.getAbsolutePath();
                    if (!CollectionUtils.isEmpty(alreadyDownloadedFiles)) {
                        if (alreadyDownloadedFiles.stream().anyMatch(link -> absolutePath.equals(link))) {
                            Log.d("DirectoryCleaner", String.format("ignore file [%s]", absolutePath));
                        } else if (!absolutePath.contains("local_")) {
                            delete(child);
                        }
                    } else if (!absolutePath.contains("local_")) {
                        delete(child);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void delete(File f) {
        // For a directory, its contents are removed recursively and an event is posted per child,
        // and then the directory itself is deleted.
        if (f.isDirectory()) {
            for (File child : f.listFiles()) {
                boolean childIsDirectory = child.isDirectory();
                delete(child);
                // Events are posted for files and subdirectories inside f, but not for f itself,
                // so the top-level entry passed in from clean gets no event when it is a
                // directory.
                if (childIsDirectory) {
                    try {
                        EventBusUtils.post(new OnDeleteFileEvent(child.getName()));
                    } catch (Exception ignored) {
                    }
                }
            }
            f.delete();
        } else {
            f.delete();
            // Posted whatever delete returned, because its result is not checked.
            EventBusUtils.post(new OnDeleteFileEvent(f.getName()));
        }
    }
}
