package com.nortazo.tamarind.model.webpub;

/**
 * A link of a Readium WebPub manifest, e.g. {"rel": "self", "href": ..., "type": ...}.
 */
public class Link {

    private String href;

    private String type;

    private String title;

    private String rel;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRel() {
        return rel;
    }
}
