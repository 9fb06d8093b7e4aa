/*
 * Serves in-memory files over HTTP on a loopback port for the reader and download tests, and
 * builds a minimal EPUB to serve. Tests put bodies into files by path and give the app url(path)
 * links. The handler logs each path in requests before anything else, so a request still held by a
 * latch in gates is already visible. A path in cuts gets one truncated answer.
 */
package com.nortazo.tamarind.reader;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Book files on a loopback HTTP server for the tests, and a tiny EPUB to serve. */
final class BookServer implements AutoCloseable {

    /**
     * Keyed by request path, such as "/d1.epub"; concurrent because the server thread reads it
     * while the test thread adds entries.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** A path held here is answered only once its latch is opened. */
    final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
    /** A path held here is answered once with half its file, then the connection drops. */
    final Set<String> cuts = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    BookServer() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back for every link.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            CountDownLatch gate = gates.get(path);
            try {
                // A latch still closed after 20 seconds makes the handler throw, so that request
                // gets no response.
                if (gate != null && !gate.await(20, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("gate not opened");
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            byte[] body = files.get(path);
            // remove is true only for the first request of a cut path, so a retry gets the whole
            // file; a path without a file is never cut.
            if (body != null && cuts.remove(path)) {
                // Length 0 means a chunked body of undeclared size; for a 1001-byte file, 500
                // bytes go out before the throw.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                throw new IllegalStateException("connection dropped");
            }
            // Length -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        // bookJson points every cover at "/c.png" beside the book file, so this short byte array
        // answers those requests.
        files.put("/c.png", new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47});
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** An EPUB whose spine holds one XHTML page per text: ch1.xhtml, ch2.xhtml, ... */
    static byte[] epub(String title, String... texts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // mimetype is the first entry and is uncompressed; ZipOutputStream needs a STORED
            // entry's size and CRC before putNextEntry.
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            StringBuilder manifest = new StringBuilder();
            StringBuilder spine = new StringBuilder();
            // Numbering starts at 1: texts[0] becomes ch1.xhtml, manifest item ch1 and the first
            // spine itemref.
            for (int i = 1; i <= texts.length; i++) {
                manifest.append("<item id=\"ch").append(i).append("\" href=\"ch").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"ch").append(i).append("\"/>");
                put(zip, "OEBPS/ch" + i + ".xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + i
                        + "</title></head><body><p>" + texts[i - 1] + "</p></body></html>");
            }
            // Written after the loop, which built the manifest and spine it embeds; container.xml
            // points to this path.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:identifier id=\"id\">b1</dc:identifier></metadata>"
                    + "<manifest>" + manifest + "</manifest><spine>" + spine + "</spine></package>");
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String content) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
    }
}
