/*
 * Book kinds plus two static lists. supportDownload is true for epub, pdf, story_epub,
 * summary_epub and poem, and hasMultipleChapters is true for audio and comic. quotations is in
 * neither list, and null answers false in both.
 */
package com.nortazo.tamarind.model;

import java.util.Arrays;
import java.util.List;

public enum BookType {
    epub,
    pdf,
    story_epub,
    summary_epub,
    audio,
    comic,
    poem,
    quotations;

    private static List<BookType> downloadableTypes = Arrays.asList(epub, pdf, story_epub, summary_epub, poem);
    private static List<BookType> multipleFilesChapter = Arrays.asList(audio, comic);

    public static boolean supportDownload(BookType bookType) {
        return downloadableTypes.contains(bookType);
    }

    public static boolean hasMultipleChapters(BookType bookType) {
        return multipleFilesChapter.contains(bookType);
    }
}
