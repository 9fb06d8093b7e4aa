/*
 * Contract for deriving a long reader book id from a file path and an optional document id.
 */
package com.nortazo.tamarind.r23.readium;

public interface IReadiumIdCalculator {

    long calcReaderBookIdSafe(String fullPathFile, Long libraryItemDocumentId);
}
