/*
 * Declares saving a keyword under a KeywordTypeEnum, plus two paged searches of UserKeyword
 * entries for a type: most starred and newest.
 */
package com.nortazo.tamarind.service;

import com.nortazo.tamarind.model.KeywordTypeEnum;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.UserKeyword;

public interface IFirebaseRealtimeKeywordService {

    void save(String keyword, KeywordTypeEnum type);

    Page<UserKeyword> searchMostStar(KeywordTypeEnum type, int limitInt);

    Page<UserKeyword> searchNewest(KeywordTypeEnum type, int limitInt);
}
