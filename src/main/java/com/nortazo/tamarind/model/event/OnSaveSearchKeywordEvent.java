/*
 * Immutable event pairing a keyword with its KeywordTypeEnum. It has the same two fields as
 * OnSaveSearchKeywordFailedEvent.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.KeywordTypeEnum;

public class OnSaveSearchKeywordEvent {
    private String keyword;
    private KeywordTypeEnum type;

    public OnSaveSearchKeywordEvent(String keyword, KeywordTypeEnum type) {
        this.keyword = keyword;
        this.type = type;
    }

    public String getKeyword() {
        return keyword;
    }

    public KeywordTypeEnum getType() {
        return type;
    }
}
