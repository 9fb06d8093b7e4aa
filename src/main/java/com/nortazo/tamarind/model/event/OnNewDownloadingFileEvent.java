/*
 * Event payload for a file to download, with its book and, optionally, a chapter. The book,
 * chapter and file are fixed at construction. The downloading-file id and event id start null and
 * are filled in later through their setters, so readers must expect null until something sets
 * them.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.File;

public class OnNewDownloadingFileEvent {
    private Book book;
    private Chapter chapter;
    private File file;
    private String downloadingFileId;
    private String eventId;

    /**
     * Chapter stays null with this constructor, so getChapter callers must handle null.
     */
    public OnNewDownloadingFileEvent(Book book, File file) {
        this.book = book;
        this.file = file;
    }

    public OnNewDownloadingFileEvent(Book book, Chapter chapter, File file) {
        this.book = book;
        this.chapter = chapter;
        this.file = file;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public Book getBook() {
        return book;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public File getFile() {
        return file;
    }

    public String getDownloadingFileId() {
        return downloadingFileId;
    }

    public void setDownloadingFileId(String downloadingFileId) {
        this.downloadingFileId = downloadingFileId;
    }
}
