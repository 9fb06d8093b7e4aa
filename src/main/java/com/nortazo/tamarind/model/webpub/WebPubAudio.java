package com.nortazo.tamarind.model.webpub;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The Readium WebPub manifest of an audio book. metadata and resources are kept as they are read,
 * so a manifest written back after changing hrefs keeps them.
 */
public class WebPubAudio {

    @SerializedName("@context")
    private JsonElement context;

    private JsonElement metadata;

    private List<Link> links;

    private List<ReadingOrder> readingOrder;

    private JsonElement resources;

    private List<Toc> toc;

    public List<Link> getLinks() {
        return links;
    }

    public List<ReadingOrder> getReadingOrder() {
        return readingOrder;
    }

    public List<Toc> getToc() {
        return toc;
    }
}
