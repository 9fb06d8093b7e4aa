package com.nortazo.tamarind.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipManager {
    private static final int BUFFER = 1024;
    private static final ZipManager INSTANCE = new ZipManager();

    public static ZipManager getInstance() {
        return INSTANCE;
    }

    /**
     * Each entry is named after the text following the last "/" only. Two inputs with the same
     * file name produce a duplicate entry, which ZipOutputStream rejects with an exception.
     */
    public void zip(List<String> files, String zipFile) throws Exception {
        BufferedInputStream origin;
        FileOutputStream dest = new FileOutputStream(zipFile);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                dest));
        byte data[] = new byte[BUFFER];

        for (int i = 0; i < files.size(); i++) {
            FileInputStream fi = new FileInputStream(files.get(i));
            origin = new BufferedInputStream(fi, BUFFER);

            ZipEntry entry = new ZipEntry(files.get(i).substring(files.get(i).lastIndexOf("/") + 1));
            out.putNextEntry(entry);
            int count;

            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();
        }

        out.close();
    }

    /**
     * location must end with a separator, because entry names are appended to it directly. Without
     * one, e.g. "/out" + "a.txt" gives "/outa.txt", which falls outside "/out/", so the entry is
     * skipped.
     */
    public void unzip(String zipFile, String location) throws Exception {
        dirChecker(location);
        FileInputStream fin = new FileInputStream(zipFile);
        ZipInputStream zin = new ZipInputStream(fin);
        ZipEntry ze = null;
        // Canonical base path with a trailing separator, so a sibling such as "/out2" does not
        // pass the prefix test for "/out".
        String basePath = new File(location).getCanonicalPath() + File.separator;

        while ((ze = zin.getNextEntry()) != null) {
            // skip entries that would end up outside the target location
            if (!new File(location + ze.getName()).getCanonicalPath().startsWith(basePath)) {
                continue;
            }
            if (ze.isDirectory()) {
                dirChecker(location + ze.getName());
            } else {
                FileOutputStream fout = new FileOutputStream(location + ze.getName());
                int c;
                // Copies one byte per read call until the current entry ends.
                while ((c = zin.read()) != -1) {
                    fout.write(c);
                }

                zin.closeEntry();
                fout.close();
            }
        }
        zin.close();
    }

    private void dirChecker(String dir) {
        File f = new File(dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
