package com.nortazo.tamarind.model.webpub;

import java.util.List;

/**
 * One entry of a WebPub toc, with its sub-entries. chapterId is the app's own key, as in
 * ReadingOrder.
 */
public class Toc extends Link {

    private List<Toc> children;

    private String chapterId;

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }
}
