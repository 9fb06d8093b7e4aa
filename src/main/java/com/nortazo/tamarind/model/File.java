package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored file (book, chapter or cover) and, once downloaded, its local copy.
 */
@Getter
@Setter
public class File {

    private String id;

    private String name;

    private String url;

    private String ext;

    private String hash;

    private Long numId;

    private Long size;

    private Long time;

    private String localFile;

    private long localSize;
}
