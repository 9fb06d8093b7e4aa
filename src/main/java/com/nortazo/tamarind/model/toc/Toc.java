package com.nortazo.tamarind.model.toc;

import java.util.List;

/**
 * One entry of a book file's own table of contents (epub or pdf outline), with its sub-entries.
 */
public class Toc {
    private String title;
    private String href;
    private int page;
    private List<Toc> children;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public List<Toc> getChildren() {
        return children;
    }

    public void setChildren(List<Toc> children) {
        this.children = children;
    }
}
