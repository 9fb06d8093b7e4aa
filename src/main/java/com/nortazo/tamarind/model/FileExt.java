/*
 * Formats paired with media types. supportFormats returns the names epub, pdf and json and leaves
 * out comic_json. from returns comic_json for any comic, whatever the extension.
 */
package com.nortazo.tamarind.model;

import java.util.Arrays;
import java.util.List;

public enum FileExt {
    pdf("application/pdf"),
    epub("application/epub+zip"),
    json("application/audiobook+json"),
    comic_json("application/divina+json")
    ;

    private String mediaType;

    FileExt(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaType() {
        return mediaType;
    }

    public static List<String> supportFormats() {
        return Arrays.asList(
            epub.name(), pdf.name(), json.name()
        );
    }

    public static FileExt from(String fileExt, BookType bookType) {
        if (BookType.comic == bookType) {
            return FileExt.comic_json;
        }
        // Other types need the exact lowercase constant name; "mp3" or "PDF" throws
        // IllegalArgumentException, and null throws NullPointerException.
        return FileExt.valueOf(fileExt);
    }
}
