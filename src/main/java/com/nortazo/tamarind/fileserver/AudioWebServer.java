/*
 * Serves local audio files over HTTP through NanoHTTPD. Every request goes from serve into
 * serveFile with the MIME type audio/mpeg. serveFile decodes the file path from the "f" query
 * parameter and refuses paths outside the app's two folders. It then answers with the whole file,
 * a byte range, 304 or 416, depending on the Range and If-None-Match headers. Each response is
 * built by one of the two createResponse overloads, which add Accept-Ranges: bytes.
 */
package com.nortazo.tamarind.fileserver;

import android.content.Context;

import com.nortazo.tamarind.utils.DataUtils;
import com.nortazo.tamarind.utils.FileCacheUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class AudioWebServer extends NanoHTTPD {
    public static final String HOST = "http://localhost";
    /**
     * Port handed to NanoHTTPD in the constructor; the server listens on it once started.
     */
    public static final int PORT = 10092;

    private final Context context;

    public AudioWebServer(Context context) {
        super(PORT);
        this.context = context;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Every request is answered as audio/mpeg, whatever the file's extension.
        return serveFile(session.getUri(), session.getHeaders(), session.getParameters(), "audio/mpeg");
    }

    private Response createResponse(Response.Status status, String mimeType, InputStream message, long totalBytes) {
        Response res = newFixedLengthResponse(status, mimeType, message, totalBytes);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    private Response createResponse(Response.Status status, String mimeType, String message) {
        Response res = newFixedLengthResponse(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    private Response serveFile(String uri, Map<String, String> headers, Map<String, List<String>> params, String mime) {
        File file;
        long fileLen;
        // startFrom 0 with endAt -1 means no end was parsed; endAt is later widened to the last
        // byte.
        long startFrom = 0;
        long endAt = -1;
        long contentLen;
        String range;
        String etag;

        try {
            // The file path is passed base64-encoded in the "f" parameter; the query decoder turns
            // its '+' into spaces
            String path = DataUtils.base64DecodeNoWrap(params.get("f").get(0).replace(' ', '+'));
            file = new File(path);
            // Only files under the app's download folder and its audio folder are served
            String filesDir = context.getFilesDir().getCanonicalPath() + File.separator;
            String canonicalPath = file.getCanonicalPath();
            // Canonical paths resolve '..' and symlinks before the prefix test. The trailing
            // separator stops a sibling folder whose name merely starts with the same text from
            // matching.
            if (!canonicalPath.startsWith(filesDir + FileCacheUtils.APP_DIR + File.separator)
                    && !canonicalPath.startsWith(filesDir + FileCacheUtils.AUDIO_DIR + File.separator)) {
                return createResponse(Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "FORBIDDEN: File outside the app's folders.");
            }
            // Calculate etag
            etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());

            // Support (simple) skipping:
            range = headers.get("range");
            // NanoHTTPD stores header names in lowercase, which is why the lookups use "range" and
            // "if-none-match".
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        // minus > 0 requires a start number, so bytes=-500 leaves startFrom 0 and
                        // endAt -1 and the whole file is sent as 206. For bytes=100-, startFrom is
                        // set to 100 before parsing the empty end throws, so endAt stays -1.
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is requested
            fileLen = file.length();
            // A Range header not in bytes= form still takes this branch with startFrom 0, so the
            // whole file goes out as 206.
            if (range != null && startFrom >= 0) {
                // A start at or past the end gets 416 with Content-Range bytes 0-0/length; with
                // length 1000, bytes=1000- gives bytes 0-0/1000.
                if (startFrom >= fileLen) {
                    Response res = createResponse(Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "");
                    res.addHeader("Content-Range", "bytes " + 0 + "-" + 0 + "/" + fileLen);
                    res.addHeader("ETag", etag);
                    return res;
                } else {
                    // Example: with length 1000, bytes=200-5000 clamps endAt to 999, so contentLen
                    // is 800 and Content-Range reads bytes 200-999/1000.
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    contentLen = endAt - startFrom + 1;
                    // An end before the start, such as bytes=500-100, gives -399, which is raised
                    // to 0.
                    if (contentLen < 0) {
                        contentLen = 0;
                    }
                    Response.Status status = Response.Status.PARTIAL_CONTENT;
                    // Effectively final copy so the anonymous stream below can capture it.
                    long finalContentLen = contentLen;

                    // available() reports the range length instead of the bytes left in the file.
                    FileInputStream fis =
                        new FileInputStream(file) {
                            @Override
                            public int available() throws IOException {
                                return (int) finalContentLen;
                            }
                        };
                    //noinspection ResultOfMethodCallIgnored
                    fis.skip(startFrom);

                    // The stream was skipped to startFrom before this, and contentLen caps how
                    // many bytes the fixed-length response sends.
                    Response res = createResponse(status, mime, fis, contentLen);
                    res.addHeader("Content-Length", contentLen + "");
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);

                    return res;
                }
            } else {
                // Without a Range header, an exactly matching If-None-Match gets 304 with an empty
                // body.
                if (etag.equals(headers.get("if-none-match"))) {
                    return createResponse(Response.Status.NOT_MODIFIED, mime, "");
                } else {
                    Response res = createResponse(Response.Status.OK, mime, new FileInputStream(file), fileLen);
                    res.addHeader("Content-Length", fileLen + "");
                    res.addHeader("ETag", etag);

                    return res;
                }
            }
        } catch (IOException ioe) {
            // Any IOException, for example from canonicalising the path or opening the file, is
            // reported as 403.
            return createResponse(Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
        }
    }
}
