/*
 * Runs the local AudioWebServer against a ten-byte file in the app's download folder and reads it
 * back over HTTP. Each request names the file by its base64 path in the f query parameter. The
 * tests check the status code, the Content-Range header and the body for whole files and byte
 * ranges, as well as the refusals for paths and ranges the server must not serve.
 */
package com.nortazo.tamarind.fileserver;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.nortazo.tamarind.utils.DataUtils;
import com.nortazo.tamarind.utils.FileCacheUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioWebServerTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server, started in start()
     * and stopped in stop().
     */
    private final AudioWebServer server = new AudioWebServer(RuntimeEnvironment.getApplication());
    private File audio;

    @Before
    public void start() throws Exception {
        // Three "~" in one base64 group encode to "fn5+": the '+' must survive the query string.
        // The file lies in the app's download folder, as downloaded chapters do
        audio = new File(Files.createDirectories(new File(RuntimeEnvironment.getApplication().getFilesDir(), FileCacheUtils.APP_DIR).toPath()).toFile(), "~~~~~~.mp3");
        // The content is the digits 0 to 9, so every byte offset equals its digit and a range's
        // body can be read off directly, e.g. bytes 2-5 give "2345".
        Files.write(audio.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
        server.start();
    }

    @After
    public void stop() {
        server.stop();
        audio.delete();
        // The folder is deleted after the file because File.delete removes only an empty
        // directory.
        audio.getParentFile().delete();
    }

    private HttpURLConnection open(String range) throws Exception {
        String f = DataUtils.base64EncodeNoWrap(audio.getAbsolutePath());
        // The base64 value goes into the query unescaped, so any '+' it contains reaches the
        // server as written.
        HttpURLConnection c = (HttpURLConnection) new URL(String.format("%s:%d?f=%s", AudioWebServer.HOST, AudioWebServer.PORT, f)).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    @Test
    public void servesTheWholeFileAndRanges() throws Exception {
        HttpURLConnection whole = open(null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("0123456789", body(whole));

        HttpURLConnection part = open("bytes=2-5");
        assertEquals(206, part.getResponseCode());
        // The range is inclusive: 2 to 5 is four bytes of the ten, reported with the total after
        // the slash.
        assertEquals("bytes 2-5/10", part.getHeaderField("Content-Range"));
        assertEquals("2345", body(part));

        HttpURLConnection tail = open("bytes=7-");
        assertEquals(206, tail.getResponseCode());
        assertEquals("789", body(tail));
    }

    @Test
    public void servesARangeThatEndsPastTheFileUpToItsEnd() throws Exception {
        // The end 20 lies past the last index 9, so the server is expected to clip the range to
        // 7-9.
        HttpURLConnection c = open("bytes=7-20");
        c.setReadTimeout(2000);
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 7-9/10", c.getHeaderField("Content-Range"));
        assertEquals("789", body(c));
    }

    @Test
    public void refusesAFileOutsideTheAppsFolders() throws Exception {
        // createTempFile puts the file in the system temp folder, outside the app's files, so the
        // same request format must get 403.
        File outside = File.createTempFile("outside", ".mp3");
        Files.write(outside.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
        String f = DataUtils.base64EncodeNoWrap(outside.getAbsolutePath());
        HttpURLConnection c = (HttpURLConnection) new URL(String.format("%s:%d?f=%s", AudioWebServer.HOST, AudioWebServer.PORT, f)).openConnection();
        assertEquals(403, c.getResponseCode());
        outside.delete();
    }

    @Test
    public void refusesARangePastTheEnd() throws Exception {
        // Start 10 equals the file length, one past the last byte, so no part of the range exists.
        HttpURLConnection c = open("bytes=10-12");
        assertEquals(416, c.getResponseCode());
        assertEquals("bytes 0-0/10", c.getHeaderField("Content-Range"));
    }
}
