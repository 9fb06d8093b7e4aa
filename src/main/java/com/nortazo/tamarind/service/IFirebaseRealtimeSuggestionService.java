package com.nortazo.tamarind.service;

import com.nortazo.tamarind.model.KeywordSuggestion;
import com.nortazo.tamarind.model.KeywordTypeEnum;

import java.util.List;

/**
 * Declares a keyword suggestion search filtered by keyword type, with a limit chosen by the
 * caller.
 */
public interface IFirebaseRealtimeSuggestionService {

    List<KeywordSuggestion> search(String keyword, KeywordTypeEnum keywordType, int limit);
}
