/*
 * Keeps downloaded book files in an "ebook" folder under the app's internal files directory, and
 * manages that folder. Files are fetched from a URL into a name built from the URL's MD5 and a
 * timestamp, checked against an expected SHA-256 or MD5 hash, and reported byte by byte as
 * progress events on the event bus. The folder can be cleared entirely, or cleared while keeping
 * every file still referenced by a downloaded book in the repository. Other methods measure disk
 * usage, copy streams, read and write text files, and seed an intro audio file from assets. The
 * methods share no state beyond the file system layout, and the naming pattern is repeated in
 * three methods, so those must stay in step.
 */
package com.nortazo.tamarind.utils;

import android.content.Context;
import android.util.Log;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RealmDownloadedBook;
import com.nortazo.tamarind.model.event.OnUpdateDownloadSizeEvent;
import com.nortazo.tamarind.receiver.network.NetworkChangeReceiver;
import com.nortazo.tamarind.repository.DownloadedBookRepository;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FileCacheUtils {

    /**
     * Subfolder of the internal files directory that holds every downloaded file; the download
     * methods create it on demand and both delete methods empty it.
     */
    public static final String APP_DIR = "ebook";

    public static final String AUDIO_DIR = "audio";

    /**
     * Used both as the asset name read from the APK and as the file name written under AUDIO_DIR.
     */
    public static final String AUDIO_INTRO_FILE_NAME = "app_intro.mp3";

    /**
     * Computes, without disk or network access, the same absolute path the download methods write
     * to, so a caller can find a cached copy ahead of time. The name is prefix, MD5 of the URL,
     * underscore, timestamp, dot and exporter; for example, prefix "c_", timestamp 42 and exporter
     * "pdf" give "c_<md5>_42.pdf". A null prefix becomes empty, while a null exporter is formatted
     * as the text "null". optLabel has no effect on the name.
     */
    public static String calcDownloadFileName(Context context, String url, String optLabel, String prefixName, String optExporter, long timestamp) throws Exception {
        try {
            File dir = new File(context.getFilesDir(), APP_DIR);
            File outFile = new File(dir, String.format("%s%s_%s.%s", prefixName != null ? prefixName : "", DataUtils.MD5Hash(url), timestamp, optExporter));
            return outFile.getAbsolutePath();
        } catch (Exception e) {
            throw e;
        }
    }

    public static String downloadBook(Context context, String url, String optLabel, String optExporter, String expectHash, long timestamp) throws Exception {
        return downloadBook(context, url, optLabel, null, optExporter, expectHash, timestamp);
    }

    public static String downloadBook(Context context, String url, String optLabel, String prefixName, String optExporter,  String expectHash, long timestamp) throws Exception {
        // Uses the app-wide limit Const.MAX_RETRY_DOWNLOAD as the number of hash-mismatch
        // attempts.
        return downloadBookWithRetry(Const.MAX_RETRY_DOWNLOAD, context, url, optLabel, prefixName, optExporter, expectHash, timestamp);
    }

    /**
     * Returns the path of a local copy of url, downloading only when no file with the computed
     * name exists. A non-blank expectHash must equal the file's SHA-256, ignoring case; each
     * mismatch deletes the file and uses one attempt, and after maxRetry mismatches the method
     * returns null (at once if maxRetry is 0 or less). A blank expectHash accepts any existing or
     * fresh file. Network and write errors are never retried: the partial file is deleted and the
     * exception propagates.
     */
    public static String downloadBookWithRetry(int maxRetry, Context context, String url, String optLabel, String prefixName, String optExporter,  String expectHash, long timestamp) throws Exception {
        try {
            // Fails before any disk work when the receiver reports no connectivity; the outer
            // catch logs this IOException and rethrows it.
            if (NetworkChangeReceiver.isNoInternet()) {
                throw new IOException("no internet");
            }
            File appDir = new File(context.getFilesDir(), APP_DIR);
            // Only the single ebook level is created; if this fails, the error appears later when
            // the output file is opened.
            if (!appDir.exists()) {
                appDir.mkdir();
            }
            int retryCount = 0;
            String name = prefixName != null ? prefixName : "";
            while (retryCount < maxRetry) {
                // The name is the same on every pass, so a retry after a mismatch downloads again
                // into the path the bad copy was just deleted from.
                File outFile = new File(appDir, String.format("%s%s_%s.%s", name, DataUtils.MD5Hash(url), timestamp, optExporter));
                // An existing file counts as a finished cache hit. With a hash it is verified
                // first, so a corrupt or stale copy is removed and the next pass downloads afresh.
                if (outFile.exists()) {
                    Log.d("FileCacheUtils", String.format("========> File [%s] is exists", outFile.getAbsolutePath()));
                    if (StringUtils.isNotBlank(expectHash)) {
                        String hash256 = FilenameUtils.calcSha256Hash(outFile.getAbsolutePath());
                        if (!hash256.equalsIgnoreCase(expectHash)) {
                            deleteFile(outFile.getAbsolutePath());
                            retryCount++;
                            continue;
                        } else {
                            return outFile.getAbsolutePath();
                        }
                    } else {
                        return outFile.getAbsolutePath();
                    }
                }
                InputStream input = null;
                long totalBytesRead = 0;
                FileOutputStream output = null;
                try {
                    URL sourceUrl = new URL(url);
                    input = sourceUrl.openStream();
                    DataInputStream inputStream = new DataInputStream(input);
                    // Data is copied in 1 KB chunks, and each chunk posts the running total and
                    // the chunk size; for example, 2500 bytes read in full buffers post
                    // (1024,1024), (2048,1024), (2500,452).
                    byte[] buffer = new byte[1024];
                    int length;
                    output = new FileOutputStream(outFile);
                    while ((length = inputStream.read(buffer)) > 0) {
                        totalBytesRead += length;
                        output.write(buffer, 0, length);
                        EventBusUtils.post(new OnUpdateDownloadSizeEvent(url, totalBytesRead, length));
                    }
                    Log.d("FileCacheUtils", String.format("========> File [%s] is downloaded", outFile.getAbsolutePath()));

                    if (StringUtils.isNotBlank(expectHash)) {
                        String hash256 = FilenameUtils.calcSha256Hash(outFile.getAbsolutePath());
                        if (!hash256.equalsIgnoreCase(expectHash)) {
                            deleteFile(outFile.getAbsolutePath());
                            retryCount++;
                            // The continue still runs the finally block, so both streams are
                            // closed before the next attempt opens new ones.
                            continue;
                        }
                    }
                    return outFile.getAbsolutePath();
                } catch (Exception e) {
                    deleteFile(outFile.getAbsolutePath());
                    throw e;
                } finally {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                }
            }
        } catch (MalformedURLException oops) {
            Log.e("SYNC getUpdate", "malformed url error", oops);
            throw oops;
        } catch (IOException oops) {
            Log.e("SYNC getUpdate", "io error", oops);
            throw oops;
        } catch (SecurityException oops) {
            Log.e("SYNC getUpdate", "security error", oops);
            throw oops;
        } catch (Exception e) {
            throw e;
        }
        // Reached only when every attempt ended in a hash mismatch or maxRetry was not positive.
        return null;
    }

    /**
     * Same flow as downloadBookWithRetry, except that files are checked with MD5.
     */
    public static String downloadBookWithRetryMd5(int maxRetry, Context context, String url, String optLabel, String prefixName, String optExporter, String expectHash, long timestamp) throws Exception {
        try {
            if (NetworkChangeReceiver.isNoInternet()) {
                throw new IOException("no internet");
            }
            File appDir = new File(context.getFilesDir(), APP_DIR);
            if (!appDir.exists()) {
                appDir.mkdir();
            }
            int retryCount = 0;
            String name = prefixName != null ? prefixName : "";
            // The branches are inverted relative to the SHA-256 version (download first, cache
            // check in the else), but both outcomes match it. The case-insensitive compare matters
            // because Guava prints lowercase hex.
            while (retryCount < maxRetry) {
                File outFile = new File(appDir, String.format("%s%s_%s.%s", name, DataUtils.MD5Hash(url), timestamp, optExporter));
                if (!outFile.exists()) {
                    InputStream input = null;
                    long totalBytesRead = 0;
                    FileOutputStream output = null;
                    try {
                        URL sourceUrl = new URL(url);
                        input = sourceUrl.openStream();
                        DataInputStream inputStream = new DataInputStream(input);
                        byte[] buffer = new byte[1024];
                        int length;
                        output = new FileOutputStream(outFile);
                        while ((length = inputStream.read(buffer)) > 0) {
                            totalBytesRead += length;
                            output.write(buffer, 0, length);
                            EventBusUtils.post(new OnUpdateDownloadSizeEvent(url, totalBytesRead, length));
                        }
                        Log.d("FileCacheUtils", String.format("========> File [%s] is downloaded", outFile.getAbsolutePath()));
                        if (StringUtils.isNotBlank(expectHash)) {
                            String md5Hash = FilenameUtils.calcMd5Hash(outFile.getAbsolutePath());
                            if (!md5Hash.equalsIgnoreCase(expectHash)) {
                                deleteFile(outFile.getAbsolutePath());
                                retryCount++;
                                continue;
                            }
                        }
                        return outFile.getAbsolutePath();
                    } catch (Exception e) {
                        deleteFile(outFile.getAbsolutePath());
                        throw e;
                    } finally {
                        if (output != null) {
                            output.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    }
                } else {
                    Log.d("FileCacheUtils", String.format("========> File [%s] is exists", outFile.getAbsolutePath()));
                    if (StringUtils.isNotBlank(expectHash)) {
                        String md5Hash = FilenameUtils.calcMd5Hash(outFile.getAbsolutePath());
                        if (!md5Hash.equalsIgnoreCase(expectHash)) {
                            deleteFile(outFile.getAbsolutePath());
                            retryCount++;
                            continue;
                        } else {
                            return outFile.getAbsolutePath();
                        }
                    } else {
                        return outFile.getAbsolutePath();
                    }
                }
            }
        } catch (MalformedURLException oops) {
            Log.e("SYNC getUpdate", "malformed url error", oops);
            throw oops;
        } catch (IOException oops) {
            Log.e("SYNC getUpdate", "io error", oops);
            throw oops;
        } catch (SecurityException oops) {
            Log.e("SYNC getUpdate", "security error", oops);
            throw oops;
        } catch (Exception e) {
            throw e;
        }
        return null;
    }

    /**
     * Hands the whole ebook folder to DirectoryCleaner with no exclusions; errors are logged and
     * rethrown to the caller.
     */
    public static void deleteCache(Context context) throws Exception {
        try {
            File appDir = new File(context.getFilesDir(), APP_DIR);
            DirectoryCleaner directoryCleaner = new DirectoryCleaner(appDir);
            directoryCleaner.clean();
        } catch (Exception e) {
            Log.e("FileCacheUtils", "deleteCache error", e);
            throw e;
        }
    }

    /**
     * Passes the local paths of files still referenced by downloaded books as exclusions, so saved
     * book files, covers and audio or comic chapters survive the clean. fetchIgnoreFiles never
     * throws, so if it fails, cleaning proceeds with fewer or no exclusions.
     */
    public static void deleteCacheIgnoreDownloadedBooks(Context context) throws Exception {
        try {
            List<String> ignoreFiles = fetchIgnoreFiles(context);
            File appDir = new File(context.getFilesDir(), APP_DIR);
            DirectoryCleaner directoryCleaner = new DirectoryCleaner(appDir);
            directoryCleaner.clean(ignoreFiles);
        } catch (Exception e) {
            Log.e("FileCacheUtils", "deleteCache error", e);
            throw e;
        }
    }

    /**
     * Collects the local paths referenced by stored downloaded books: the book file, the cover
     * and, for audio and comic books, each chapter file. Only rows from page 0 up to
     * Const.MAX_DOWNLOADED_SIZE are read, and duplicates are kept. A repository failure is logged
     * and whatever was collected is returned. An exception while reading one book skips the rest
     * of that book but keeps the paths already added for it.
     */
    private static List<String> fetchIgnoreFiles(Context context) {
        List<String> ignoreFiles = new ArrayList<>();
        try {
            DownloadedBookRepository downloadedBookRepository = new DownloadedBookRepository(context.getApplicationContext());
            Page<RealmDownloadedBook> page = downloadedBookRepository.getAll(0, Const.MAX_DOWNLOADED_SIZE);
            if (!CollectionUtils.isEmpty(page.getRows())) {
                for (RealmDownloadedBook item : page.getRows()) {
                    try {
                        // The anonymous TypeToken subclass preserves the generic target type at
                        // runtime for Gson.
                        Book book = JsonUtils.jsonToObject(item.getBookData(), new TypeToken<Book>() {
                        });
                        if (book.getBookFile() != null) {
                            com.nortazo.tamarind.model.File file = book.getBookFile();
                            if (StringUtils.isNotBlank(file.getLocalFile())) {
                                ignoreFiles.add(file.getLocalFile());
                            }
                        }
                        if (book.getCover() != null) {
                            com.nortazo.tamarind.model.File file = book.getCover();
                            if (StringUtils.isNotBlank(file.getLocalFile())) {
                                ignoreFiles.add(file.getLocalFile());
                            }
                        }
                        // Only audio and comic books contribute chapter files; other types keep
                        // just the book file and the cover.
                        if (BookType.audio == book.getBookType()) {
                            for (Chapter chapter : book.getChapters()) {
                                com.nortazo.tamarind.model.File file = chapter.getChapterFile();
                                if (StringUtils.isNotBlank(file.getLocalFile())) {
                                    ignoreFiles.add(file.getLocalFile());
                                }
                            }
                        }
                        if (BookType.comic == book.getBookType()) {
                            for (Chapter chapter : book.getChapters()) {
                                com.nortazo.tamarind.model.File file = chapter.getChapterFile();
                                if (StringUtils.isNotBlank(file.getLocalFile())) {
                                    ignoreFiles.add(file.getLocalFile());
                                }
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        } catch (Exception e) {
            Log.e("FileCacheUtils", "fetchIgnoreFiles error", e);
        }
        return ignoreFiles;
    }

    /**
     * Deleting a missing path does nothing, and the boolean result of delete is ignored; only
     * thrown exceptions, such as a SecurityException or a null path, reach the log.
     */
    public static void deleteFile(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            Log.e("FileCacheUtils", "deleteCache error", e);
        }
    }

    /**
     * Overwrites desFile in 1 KB chunks. The nested finally blocks close the output and then the
     * input even when the copy fails.
     */
    public static void copyFile(File srcFile, File desFile) throws Exception {
        InputStream in = new FileInputStream(srcFile);
        try {
            OutputStream out = new FileOutputStream(desFile);
            try {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Takes ownership of the source stream: it is closed on success and on failure, including when
     * desFile cannot be opened, so callers must not reuse it.
     */
    public static void copyFile(InputStream srcFile, File desFile) throws Exception {
        try {
            OutputStream out = new FileOutputStream(desFile);
            try {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = srcFile.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
            }
        } finally {
            srcFile.close();
        }
    }

    /**
     * Decodes with the platform default charset and adds "\n" after every line, so "\r\n" endings
     * become "\n" and text without a final newline gains one; for example, "a\r\nb" becomes
     * "a\nb\n".
     */
    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * A missing file throws FileNotFoundException; the contents come back with the same newline
     * normalisation as convertStreamToString.
     */
    public static String readFileToString(String fileName) throws Exception {
        File file = new File(fileName);
        FileInputStream fIn;
        String str = null;
        fIn = new FileInputStream(file);
        str = convertStreamToString(fIn);
        fIn.close();
        return str;
    }

    /**
     * Creates or truncates the file and writes str in the platform default charset; closing the
     * writer also closes the file stream.
     */
    public static void writeStringToFile(String fileName, String str) throws Exception {
        File file = new File(fileName);
        FileOutputStream fOut = new FileOutputStream(file);
        OutputStreamWriter writer = new OutputStreamWriter(fOut);
        writer.write(str);
        writer.close();
    }

    /**
     * Measures the entire internal files directory, including the ebook and audio folders; any
     * exception is logged and yields 0 instead of propagating.
     */
    public static long calcAppCache(Context context) throws Exception {
        try {
            File appDir = new File(context.getFilesDir(), "");
            return dirSize(appDir);
        } catch (Exception e) {
            Log.e("FileCacheUtils", "deleteCache error", e);
        }
        return 0;
    }

    /**
     * Measures only the ebook folder, which gives 0 before the first download creates it.
     */
    public static long calcEbookCache(Context context) throws Exception {
        try {
            File appDir = new File(context.getFilesDir(), APP_DIR);
            return dirSize(appDir);
        } catch (Exception e) {
            Log.e("FileCacheUtils", "deleteCache error", e);
        }
        return 0;
    }

    /**
     * Sums the sizes of the paths fetchIgnoreFiles returns. Missing paths add 0 through dirSize,
     * and a path listed twice is counted twice.
     */
    public static long calcDownloadedBooks(Context context) throws Exception {
        long totalSize = 0;
        try {
            List<String> ignoreFiles = fetchIgnoreFiles(context);
            for (String name : ignoreFiles) {
                File file = new File(name);
                totalSize += dirSize(file);
            }
        } catch (Exception e) {
            Log.e("FileCacheUtils", "deleteCache error", e);
        }
        return totalSize;
    }

    /**
     * Recursively adds file lengths in bytes. A missing path gives 0. For a regular file,
     * listFiles returns null and isDirectory is false, so the file's own length is returned; a
     * directory that cannot be listed also returns null and counts as 0.
     */
    private static long dirSize(File dir) {
        long result = 0;
        if (dir.exists()) {
            File[] fileList = dir.listFiles();
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    // Recursive call if it's a directory
                    if (fileList[i].isDirectory()) {
                        result += dirSize(fileList[i]);
                    } else {
                        // Sum the file size in bytes
                        result += fileList[i].length();
                    }
                }
            } else if (dir.isDirectory()) {
                result = 0;
            } else {
                result = dir.length();
            }
        }
        return result; // return the file size
    }

    /**
     * Copies the bundled intro asset into the audio folder only once, since later calls return as
     * soon as the file exists. All errors, including a missing asset, are swallowed.
     */
    public static void prepareAudioIntro(Context context) {
        try {
            File audioDir = new File(context.getFilesDir(), AUDIO_DIR);
            if (!audioDir.exists()) {
                audioDir.mkdir();
            }
            File audio = new File(audioDir.getAbsolutePath() + File.separatorChar + AUDIO_INTRO_FILE_NAME);
            if (audio.exists()) {
                return;
            }
            copyFile(context.getAssets().open(AUDIO_INTRO_FILE_NAME), audio);
        } catch (Exception ignore) {}
    }
}
