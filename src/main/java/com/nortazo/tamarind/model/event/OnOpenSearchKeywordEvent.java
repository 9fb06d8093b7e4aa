/*
 * Immutable event carrying a search keyword string.
 */
package com.nortazo.tamarind.model.event;

public class OnOpenSearchKeywordEvent {
    private String keyword;

    public OnOpenSearchKeywordEvent(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
