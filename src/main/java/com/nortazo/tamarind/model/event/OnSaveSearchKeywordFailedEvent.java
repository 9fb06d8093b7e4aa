/*
 * Immutable event pairing a keyword with its KeywordTypeEnum. Its fields mirror those of
 * OnSaveSearchKeywordEvent, so both values can be passed back unchanged.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.KeywordTypeEnum;

public class OnSaveSearchKeywordFailedEvent {
    private String keyword;
    private KeywordTypeEnum type;

    public OnSaveSearchKeywordFailedEvent(String keyword, KeywordTypeEnum type) {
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
