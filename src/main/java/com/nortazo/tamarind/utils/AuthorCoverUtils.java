/*
 * Returns the author's cover URL, or the configured default user image URL when the author has no
 * cover; the author itself must not be null.
 */
package com.nortazo.tamarind.utils;

import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.service.ConfigCacheService;

public final class AuthorCoverUtils {

    public static String getCoverUrl(Author author) {
        return author.getCover() != null ? author.getCover().getUrl() : ConfigCacheService.getSettingUserImageUrl();
    }
}
