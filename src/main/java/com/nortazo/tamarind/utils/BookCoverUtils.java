/*
 * Picks the image address shown for a book's cover. For offline books a non-blank local file path
 * wins; otherwise poem-type books use the configured poem image, other books their cover URL, or
 * an empty string when there is no cover.
 */
package com.nortazo.tamarind.utils;

import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.File;
import com.nortazo.tamarind.service.ConfigCacheService;

import org.apache.commons.lang3.StringUtils;

public final class BookCoverUtils {

    public static String getCoverUrl(Book book) {
        if (book.isOffline()) {
            File cover = book.getCover();
            if (cover != null && StringUtils.isNotBlank(cover.getLocalFile())) {
                return cover.getLocalFile();
            }
        }
        // Reached for online books, and for offline books whose cover has no usable local file.
        return BookType.poem == book.getBookType()
                ? ConfigCacheService.getSettingPoemImageUrl()
                : book.getCover() != null ? book.getCover().getUrl() : StringUtils.EMPTY;
    }

    public static String getCoverUrlOnline(Book book) {
        return BookType.poem == book.getBookType()
                ? ConfigCacheService.getSettingPoemImageUrl()
                : book.getCover() != null ? book.getCover().getUrl() : StringUtils.EMPTY;
    }

}
