/*
 * Lists the two kinds of file content a book can hold: image or EPUB.
 */
package com.nortazo.tamarind.model;

public enum FileType {
    IMAGE, EPUB;
}
