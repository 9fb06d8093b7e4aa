/*
 * Reports whether any chapter href of a book contains an encoded space, %20. It returns false for
 * a book with no chapters and stops at the first match.
 */
package com.nortazo.tamarind.r23;

import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.Chapter;
import com.google.android.gms.common.util.CollectionUtils;

public final class R23Utils {

    public static boolean detectAudioBookChapterUrlHasSpace(Book book) {
        if (CollectionUtils.isEmpty(book.getChapters())) {
            return false;
        }
        for (Chapter chapter : book.getChapters()) {
            if (chapter.getHref().contains("%20")) {
                return true;
            }
        }
        return false;
    }
}
