package com.nortazo.tamarind.model.download;

import com.nortazo.tamarind.utils.JsonUtils;

/**
 * A detached copy of a RealmDownloadingFile row, for lists and events. Changing it does not change
 * the stored row.
 */
public class DownloadingFile {
    private String id;
    private String fileName;
    private long fileSize;
    private long downloadSize;
    private String status;
    private String note;
    private String bookData;
    private long time;

    /**
     * Copies the fields of the same names. A null row gives null.
     */
    public static DownloadingFile fromRealm(RealmDownloadingFile file) {
        return JsonUtils.GSON.fromJson(JsonUtils.GSON.toJsonTree(file), DownloadingFile.class);
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getBookData() {
        return bookData;
    }

    public long getTime() {
        return time;
    }
}
