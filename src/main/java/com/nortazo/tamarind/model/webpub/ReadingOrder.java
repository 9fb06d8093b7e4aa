package com.nortazo.tamarind.model.webpub;

import java.util.List;

/**
 * One audio track of a WebPub readingOrder. chapterId is the app's own key, written into the
 * manifest to find the track of a chapter.
 */
public class ReadingOrder extends Link {

    private Integer bitrate;

    private Double duration;

    private List<AlternateLink> alternate;

    private String chapterId;

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }
}
