/* Stand-in for the Google Drive v3 server (not reachable here): a small HTTP server on loopback, on the served
   NanoHTTPD, answering the calls that DriveServiceHelper makes through the served Drive client: files.create and
   files.update with media (resumable upload), files.get (metadata, or the content with alt=media). Files are kept
   in a folder, one sub-folder per account, named by the bearer token (the GoogleAuthUtil stand-in's token is the
   account name). Start it (new DriveStubServer(0, dir).start(), or main PORT DIR) and point the app at it with
   the system property tamarind.drive.url=http://127.0.0.1:PORT/ (read where the Drive client is built). */
package com.google.api.services.drive.stub;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves Drive v3 upload and get requests from one folder per bearer token. A POST or PATCH to the
 * upload path opens a resumable session, and each PUT appends to a part file. The final chunk
 * renames that file to the file id and writes the metadata beside it as id.json.
 */
public class DriveStubServer extends NanoHTTPD {
    private static final Pattern PATH = Pattern.compile("/(upload/|download/)?drive/v3/files(?:/([\\w-]+))?");
    private static final Pattern RANGE = Pattern.compile("bytes (?:\\d+-\\d+|\\*)/(\\d+|\\*)");
    private static final GsonFactory JSON = GsonFactory.getDefaultInstance();
    private final java.io.File dir;
    /** Resumable uploads in progress: upload id to {account folder, file metadata}. */
    private final Map<String, Object[]> uploads = new ConcurrentHashMap<>();

    public DriveStubServer(int port, java.io.File dir) {
        super("127.0.0.1", port);
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        DriveStubServer server = new DriveStubServer(Integer.parseInt(args[0]), new java.io.File(args[1]));
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("http://127.0.0.1:" + server.getListeningPort() + "/");
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            Map<String, String> headers = session.getHeaders();
            byte[] body = body(session.getInputStream(), headers);
            String auth = headers.get("authorization");
            Matcher m = PATH.matcher(session.getUri());
            if (auth == null || !auth.startsWith("Bearer ")) {
                return error(Response.Status.UNAUTHORIZED, "Login Required.");
            }
            // Any bearer value is accepted and only names the folder, unlike Drive, which answers
            // 401 to a token it cannot verify.
            java.io.File home = new java.io.File(dir, auth.substring(7).replaceAll("[^\\w@.-]|\\.\\.", "_"));
            String method = headers.getOrDefault("x-http-method-override", session.getMethod().name());
            String id = m.matches() ? m.group(2) : null;
            if (id != null && !new java.io.File(home, id).exists()) {
                return error(Response.Status.NOT_FOUND, "File not found: " + id + ".");
            }
            if (id != null && method.equals("GET")) {
                java.io.File data = new java.io.File(home, id);
                // Metadata comes back with every stored field, whatever the fields parameter asks
                // for, unlike Drive v3, which returns a short default set unless fields names
                // more.
                return "media".equals(session.getParms().get("alt"))
                        ? newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new FileInputStream(data), data.length())
                        : json(Response.Status.OK, new String(Files.readAllBytes(new java.io.File(home, id + ".json").toPath()), StandardCharsets.UTF_8));
            }
            if (m.matches() && "upload/".equals(m.group(1)) && (id == null ? method.equals("POST") : method.equals("PATCH"))) {
                File file = id == null ? new File().setId(UUID.randomUUID().toString().replace("-", "")).setKind("drive#file")
                        : JSON.fromInputStream(new FileInputStream(new java.io.File(home, id + ".json")), File.class);
                file.putAll(JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class));
                file.setMimeType(headers.getOrDefault("x-upload-content-type", file.getMimeType()));
                String uploadId = UUID.randomUUID().toString();
                home.mkdirs();
                new java.io.File(home, uploadId).delete();
                uploads.put(uploadId, new Object[]{home, file});
                Response r = newFixedLengthResponse(Response.Status.OK, null, "");
                r.addHeader("Location", "http://" + headers.get("host") + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
                return r;
            }
            String uploadId = session.getParms().get("upload_id");
            Object[] upload = uploadId == null ? null : uploads.get(uploadId);
            if (upload != null && method.equals("PUT")) {
                java.io.File part = new java.io.File((java.io.File) upload[0], uploadId);
                try (FileOutputStream out = new FileOutputStream(part, true)) {
                    out.write(body);
                }
                Matcher range = RANGE.matcher(headers.getOrDefault("content-range", "bytes */" + body.length));
                long received = part.length();
                if (!range.matches() || range.group(1).equals("*") || received < Long.parseLong(range.group(1))) {
                    Response r = newFixedLengthResponse(new Response.IStatus() {
                        public String getDescription() {
                            return "308 Resume Incomplete";
                        }

                        public int getRequestStatus() {
                            return 308;
                        }
                    }, null, "");
                    if (received > 0) {
                        r.addHeader("Range", "bytes=0-" + (received - 1));
                    }
                    return r;
                }
                uploads.remove(uploadId);
                File file = (File) upload[1];
                Files.move(part.toPath(), new java.io.File(part.getParentFile(), file.getId()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                String text = JSON.toString(file.setSize(received));
                Files.write(new java.io.File(part.getParentFile(), file.getId() + ".json").toPath(), text.getBytes(StandardCharsets.UTF_8));
                return json(Response.Status.OK, text);
            }
            // A metadata-only PATCH, files.list and delete all end here as 404, unlike Drive,
            // which serves them.
            return error(Response.Status.NOT_FOUND, "Not Found");
        } catch (Exception e) {
            return error(Response.Status.INTERNAL_ERROR, String.valueOf(e));
        }
    }

    /** The client sends gzipped, chunked bodies; NanoHTTPD leaves both to the server. */
    private static byte[] body(InputStream stream, Map<String, String> headers) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("chunked".equals(headers.get("transfer-encoding"))) {
            for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
                byte[] chunk = new byte[n];
                in.readFully(chunk);
                out.write(chunk);
            }
            while (!line(in).isEmpty()) {
            }
        } else {
            byte[] all = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            in.readFully(all);
            out.write(all);
        }
        byte[] bytes = out.toByteArray();
        return "gzip".equals(headers.get("content-encoding")) ? new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes() : bytes;
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new EOFException();
            }
            sb.append((char) c);
        }
        return sb.toString().trim();
    }

    private static Response json(Response.IStatus status, String text) {
        return newFixedLengthResponse(status, "application/json; charset=UTF-8", text);
    }

    private static Response error(Response.Status status, String message) {
        return json(status, "{\"error\":{\"code\":" + status.getRequestStatus() + ",\"message\":\"" + message.replace('"', '\'') + "\"}}");
    }
}
