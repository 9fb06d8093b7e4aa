/*
 * Derives the id without stored state: it uses the library document id when present, otherwise the
 * full path's hash code widened to long. Path-based ids therefore stay within int range.
 */
package com.nortazo.tamarind.r23.readium.impl;

import com.nortazo.tamarind.r23.readium.IReadiumIdCalculator;

public class BookReadiumIdNewCalculator implements IReadiumIdCalculator {

    @Override
    public long calcReaderBookIdSafe(String fullPathFile, Long libraryItemDocumentId) {
        return calcReaderBookId(fullPathFile, libraryItemDocumentId);
    }

    private long calcReaderBookId(String fullPathFile, Long libraryItemDocumentId) {
        return (libraryItemDocumentId != null)
                ? libraryItemDocumentId
                : Long.valueOf(fullPathFile.hashCode());
    }
}
