/*
 * Provides filename helpers: one takes a file extension with any URL query string removed, and two
 * compute SHA-256 and MD5 digests of a file's bytes through Guava, returned as lowercase hex.
 */
package com.nortazo.tamarind.utils;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;

public final class FilenameUtils {

    /**
     * Cuts the extension at the first "?", so "book.epub?token=1" gives "epub".
     */
    public static String getExtension(String filename) {
        String ext = org.apache.commons.io.FilenameUtils.getExtension(filename);
        if (ext.contains("?")) {
            ext = ext.substring(0, ext.indexOf("?"));
        }
        return ext;
    }

    public static String calcSha256Hash(String filePath) throws Exception {
        return Files.asByteSource(new File(filePath)).hash(Hashing.sha256()).toString();
    }

    public static String calcMd5Hash(String filePath) throws Exception {
        return Files.asByteSource(new File(filePath)).hash(Hashing.md5()).toString();
    }
}
