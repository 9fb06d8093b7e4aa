/*
 * Lombok adds only accessors, so chapters compare by identity. The boxed fields stay null when
 * absent, while first, last, lastOpened and offline default to false.
 */
package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

/**
 * One chapter of a book, with its file.
 */
@Getter
@Setter
public class Chapter {

    private String id;

    private String bookId;

    private String name;

    private String href;

    private File chapterFile;

    private Long duration;

    private Integer startTime;

    private Long time;

    private Integer weight;

    private boolean first;

    private boolean last;

    private boolean lastOpened;

    private boolean offline;
}
