// Stand-in for Google Drive's server (Drive API v3) for local runs and tests: keeps files in
// memory and answers, over HTTP on 127.0.0.1, the requests the real Drive client sends for
// dorsalia.kim.GoogleDrive.DriveClient.
package drivestub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {

    private static final int PAGE_SIZE = 100;
    /**
     * Only one q form is understood here: mimeType = 'x', optionally followed by and trashed =
     * false, as in mimeType = 'text/plain' and trashed = false. Any other query, even one valid in
     * Drive's full query language, gets 400.
     */
    private static final Pattern MIME_QUERY =
            Pattern.compile("\\s*mimeType\\s*=\\s*'([^']*)'(\\s+and\\s+trashed\\s*=\\s*false)?\\s*");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:\\*|\\d+-(\\d+))/(\\*|\\d+)");

    /**
     * A file as the server keeps it; files() hands out copies.
     */
    public static class StoredFile {
        public String id;
        public String name;
        public String mimeType;
        public List<String> parents = new ArrayList<>();
        public byte[] content = new byte[0];
        public boolean trashed;

        StoredFile copy() {
            StoredFile f = new StoredFile();
            f.id = id;
            f.name = name;
            f.mimeType = mimeType;
            f.parents = new ArrayList<>(parents);
            f.content = content.clone();
            f.trashed = trashed;
            return f;
        }
    }

    /**
     * A resumable upload begun by files.update: the metadata from the first request and the
     * bytes received so far.
     */
    private static class Upload {
        String fileId;
        JsonObject metadata;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    private final Gson gson = new Gson();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    /**
     * File IDs and upload IDs share this counter, so they run file1, upload2, file3 and so on,
     * instead of Drive's opaque IDs.
     */
    private int nextId = 1;
    private HttpServer server;

    /**
     * Starts a server on a free port of 127.0.0.1.
     */
    public static DriveServer start() throws IOException {
        DriveServer d = new DriveServer();
        d.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        d.server.createContext("/", d::handle);
        d.server.start();
        return d;
    }

    /**
     * The root URL to give Drive.Builder.setRootUrl, e.g. "http://127.0.0.1:PORT/".
     */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Copies of the stored files, in creation order.
     */
    public synchronized List<StoredFile> files() {
        List<StoredFile> list = new ArrayList<>();
        for (StoredFile f : files.values())
            list.add(f.copy());
        return list;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null)
                method = override;
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = readBody(ex);
            synchronized (this) {
                route(ex, method, path, query, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendError(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> query,
                       byte[] body) throws IOException {
        if (path.equals("/drive/v3/files")) {
            if (method.equals("GET")) {
                list(ex, query);
                return;
            }
            if (method.equals("POST")) {
                create(ex, body);
                return;
            }
        } else if (path.startsWith("/drive/v3/files/") || path.startsWith("/download/drive/v3/files/")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            StoredFile f = files.get(id);
            if (f == null) {
                sendError(ex, 404, "File not found: " + id + ".");
                return;
            }
            if (method.equals("GET")) {
                // Content always goes out as application/octet-stream, not under the stored file's
                // mimeType as Drive sends it.
                if ("media".equals(query.get("alt")))
                    send(ex, 200, "application/octet-stream", f.content);
                else
                    sendJson(ex, 200, toJson(f));
                return;
            }
            if (method.equals("PATCH")) {
                // Metadata update without content; only the trash flag is kept.
                JsonObject metadata = parseJson(body);
                if (metadata.has("trashed"))
                    f.trashed = metadata.get("trashed").getAsBoolean();
                sendJson(ex, 200, toJson(f));
                return;
            }
            if (method.equals("DELETE")) {
                files.remove(id);
                ex.sendResponseHeaders(204, -1);
                return;
            }
        } else if (path.startsWith("/upload/drive/v3/files/")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            if (files.get(id) == null) {
                sendError(ex, 404, "File not found: " + id + ".");
                return;
            }
            if (method.equals("PATCH") && "resumable".equals(query.get("uploadType"))) {
                startUpload(ex, id, body);
                return;
            }
            if (method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
                continueUpload(ex, query.get("upload_id"), body);
                return;
            }
        }
        sendError(ex, 400, "Unsupported request: " + method + " " + path);
    }

    private void list(HttpExchange ex, Map<String, String> query) throws IOException {
        String mimeType = null;
        boolean untrashed = false;
        String q = query.get("q");
        if (q != null) {
            Matcher m = MIME_QUERY.matcher(q);
            if (!m.matches()) {
                sendError(ex, 400, "Invalid Value: q");
                return;
            }
            mimeType = m.group(1);
            untrashed = m.group(2) != null;
        }
        List<StoredFile> matching = new ArrayList<>();
        for (StoredFile f : files.values()) {
            if ((mimeType == null || mimeType.equals(f.mimeType)) && !(untrashed && f.trashed))
                matching.add(f);
        }
        // pageSize is taken as given and not limited to Drive's range of 1 to 1000. With 250
        // matches and no pageSize, the pages cover indexes 0-99, 100-199 and 200-249, with the
        // page tokens 100 and 200.
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : PAGE_SIZE;
        // The page token is the index of the first file of the page.
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int to = Math.min(from + pageSize, matching.size());

        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "drive#fileList");
        JsonArray page = new JsonArray();
        for (int i = from; i < to; i++)
            page.add(toJson(matching.get(i)));
        if (to < matching.size())
            answer.addProperty("nextPageToken", String.valueOf(to));
        answer.add("files", page);
        sendJson(ex, 200, answer);
    }

    private void create(HttpExchange ex, byte[] body) throws IOException {
        JsonObject metadata = parseJson(body);
        StoredFile f = new StoredFile();
        f.id = "file" + nextId++;
        // New files start with empty content, because no upload path is served for create as Drive
        // serves one, so content arrives only through the resumable update.
        f.name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
        f.mimeType = metadata.has("mimeType") ? metadata.get("mimeType").getAsString()
                : "application/octet-stream";
        if (metadata.has("parents")) {
            for (JsonElement p : metadata.getAsJsonArray("parents"))
                f.parents.add(p.getAsString());
        }
        files.put(f.id, f);
        sendJson(ex, 200, toJson(f));
    }

    private void startUpload(HttpExchange ex, String id, byte[] body) throws IOException {
        Upload upload = new Upload();
        upload.fileId = id;
        upload.metadata = parseJson(body);
        String uploadId = "upload" + nextId++;
        uploads.put(uploadId, upload);
        ex.getResponseHeaders().set("Location",
                rootUrl() + "upload/drive/v3/files/" + id + "?uploadType=resumable&upload_id=" + uploadId);
        ex.sendResponseHeaders(200, -1);
    }

    /**
     * Takes one chunk of a resumable upload. The file changes only when the last byte has
     * arrived; until then the answer is 308 with the range received.
     */
    private void continueUpload(HttpExchange ex, String uploadId, byte[] body) throws IOException {
        Upload upload = uploads.get(uploadId);
        upload.bytes.write(body);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        Matcher m = range == null ? null : CONTENT_RANGE.matcher(range);
        // Chunks are appended in arrival order, and their start offset is not checked, unlike
        // Drive, which expects each chunk to start where the last one ended. With a total of 600,
        // a chunk of bytes 0-255/600 leaves 256 < 600, which gives 308 with Range bytes=0-255. A
        // chunk of 256-599/600 then reaches 600 and commits. A missing or unmatched header commits
        // at once.
        if (m != null && m.matches() && (m.group(2).equals("*")
                || upload.bytes.size() < Long.parseLong(m.group(2)))) {
            if (upload.bytes.size() > 0)
                ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.bytes.size() - 1));
            ex.sendResponseHeaders(308, -1);
            return;
        }
        uploads.remove(uploadId);
        StoredFile f = files.get(upload.fileId);
        if (f == null) {
            sendError(ex, 404, "File not found: " + upload.fileId + ".");
            return;
        }
        if (upload.metadata.has("name"))
            f.name = upload.metadata.get("name").getAsString();
        if (upload.metadata.has("mimeType"))
            f.mimeType = upload.metadata.get("mimeType").getAsString();
        f.content = upload.bytes.toByteArray();
        sendJson(ex, 200, toJson(f));
    }

    /**
     * The request's fields parameter is ignored, so every file is described by these same
     * properties and trashed never appears.
     */
    private JsonObject toJson(StoredFile f) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", f.id);
        o.addProperty("name", f.name);
        o.addProperty("mimeType", f.mimeType);
        JsonArray parents = new JsonArray();
        for (String p : f.parents)
            parents.add(p);
        o.add("parents", parents);
        return o;
    }

    private JsonObject parseJson(byte[] body) {
        if (body.length == 0)
            return new JsonObject();
        return gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                query.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
            else
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    private void sendError(HttpExchange ex, int code, String message) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("domain", "global");
        detail.addProperty("reason", code == 404 ? "notFound" : code == 400 ? "badRequest" : "internalError");
        detail.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("errors", errors);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        sendJson(ex, code, answer);
    }

    private void sendJson(HttpExchange ex, int code, JsonObject json) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
            ex.getResponseBody().write(bytes);
    }
}
