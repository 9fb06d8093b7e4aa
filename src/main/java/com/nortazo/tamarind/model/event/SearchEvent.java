/*
 * Bundles a search keyword and SearchMode with optional filters (book type, language, sort) and an
 * int tab index. Three constructors set growing subsets of these fields. Fields left out stay
 * null, or zero for fromTab, so readers of the filter getters must handle null. No field can
 * change after construction.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.SearchBookLang;
import com.nortazo.tamarind.model.SearchBookTypeMode;
import com.nortazo.tamarind.model.SearchMode;
import com.nortazo.tamarind.model.SearchSortType;

public class SearchEvent {

    private String keyword;
    private SearchMode searchMode;
    private int fromTab;
    private SearchBookTypeMode searchBookTypeMode;
    private SearchBookLang searchBookLang;
    private SearchSortType searchSortType;

    /**
     * Leaves fromTab at 0 and all three filter fields null.
     */
    public SearchEvent(String keyword, SearchMode searchMode) {
        this.keyword = keyword;
        this.searchMode = searchMode;
    }

    /**
     * The filter fields stay null; only the tab index is added.
     */
    public SearchEvent(String keyword, SearchMode searchMode, int fromTab) {
        this.keyword = keyword;
        this.searchMode = searchMode;
        this.fromTab = fromTab;
    }

    /**
     * Sets every field; fromTab comes last here but third in the shorter constructor.
     */
    public SearchEvent(String keyword, SearchMode searchMode,
                       SearchBookTypeMode searchBookTypeMode, SearchBookLang searchBookLang, SearchSortType searchSortType,
                       int fromTab) {
        this.keyword = keyword;
        this.searchMode = searchMode;
        this.searchBookTypeMode = searchBookTypeMode;
        this.searchBookLang = searchBookLang;
        this.searchSortType = searchSortType;
        this.fromTab = fromTab;
    }

    public String getKeyword() {
        return keyword;
    }

    public SearchMode getSearchMode() {
        return searchMode;
    }

    public SearchBookTypeMode getSearchBookTypeMode() {
        return searchBookTypeMode;
    }

    public SearchBookLang getSearchBookLang() {
        return searchBookLang;
    }

    public SearchSortType getSearchSortType() {
        return searchSortType;
    }

    public int getFromTab() {
        return fromTab;
    }
}
