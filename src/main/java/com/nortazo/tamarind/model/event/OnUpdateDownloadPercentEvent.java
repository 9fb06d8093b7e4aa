/*
 * Immutable event carrying a url string plus two int values, total and percent, all fixed at
 * construction.
 */
package com.nortazo.tamarind.model.event;

public class OnUpdateDownloadPercentEvent {
    private String url;
    private int total;
    private int percent;

    public OnUpdateDownloadPercentEvent(String url, int total, int percent) {
        this.url = url;
        this.total = total;
        this.percent = percent;
    }

    public String getUrl() {
        return url;
    }

    public int getTotal() {
        return total;
    }

    public int getPercent() {
        return percent;
    }
}
