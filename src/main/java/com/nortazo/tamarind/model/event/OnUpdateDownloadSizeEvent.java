/*
 * Download-size event stamped at construction with the current time in milliseconds and a random
 * UUID key, alongside the url, total size and added size. Because each instance gets its own key,
 * two events with the same url and sizes can still be told apart.
 */
package com.nortazo.tamarind.model.event;

import java.util.UUID;

public class OnUpdateDownloadSizeEvent {
    private String url;
    private long time;
    private String key;
    private long totalSize;
    private long addSize;


    public OnUpdateDownloadSizeEvent(String url, long totalSize, long addSize) {
        this.time = System.currentTimeMillis();
        this.key = UUID.randomUUID().toString();
        this.url = url;
        this.totalSize = totalSize;
        this.addSize = addSize;
    }

    public String getUrl() {
        return url;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getAddSize() {
        return addSize;
    }

    public long getTime() {
        return time;
    }

    public String getKey() {
        return key;
    }
}
