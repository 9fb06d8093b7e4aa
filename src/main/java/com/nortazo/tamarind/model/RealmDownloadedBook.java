package com.nortazo.tamarind.model;

import io.realm.RealmObject;

/**
 * A book saved for offline reading, kept in Realm: the book as JSON, the bytes on disk and a
 * status. Primary key: id.
 */
public class RealmDownloadedBook extends RealmObject {

    private String id;

    private String bookData;

    private long totalSize;

    private String status;

    private Long time = System.currentTimeMillis();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBookData() {
        return bookData;
    }

    public void setBookData(String bookData) {
        this.bookData = bookData;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
