/*
 * Realm row for one queued download, filled through setters and read back by id, file name and
 * status. DownloadingFile.fromRealm turns it into a detached copy through a Gson JSON tree, so
 * only the fields both classes share by name are carried over.
 */
package com.nortazo.tamarind.model.download;

import io.realm.RealmObject;

/**
 * One queued file download, kept in Realm: the book, chapter and file as JSON, the sizes, and a
 * DownloadStatus name with a note. Primary key: id.
 */
public class RealmDownloadingFile extends RealmObject {

    /**
     * Primary key, as the class comment says; getId is the only getter that identifies a row.
     */
    private String id;

    private String bookId;

    private String chapterId;

    private String fileId;

    private String fileThumbs;

    private String fileName;

    /**
     * fileSize and downloadSize are the expected size and the amount received so far, in the same
     * unit, so their ratio is the progress: 512 of 2048 is 25 %.
     */
    private long fileSize;

    private long downloadSize;

    /**
     * Holds a DownloadStatus name as text, since the row stores only strings; note carries the
     * message that goes with that status.
     */
    private String status;

    private String note;

    /**
     * bookData, chapterData and fileData hold the JSON of the book, chapter and file;
     * DownloadingFile has a field only for bookData, so the other two stay in the row.
     */
    private String bookData;

    private String chapterData;

    private String fileData;

    private long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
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

    public void setNote(String note) {
        this.note = note;
    }

    public void setBookData(String bookData) {
        this.bookData = bookData;
    }

    public void setChapterData(String chapterData) {
        this.chapterData = chapterData;
    }

    public void setFileData(String fileData) {
        this.fileData = fileData;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
