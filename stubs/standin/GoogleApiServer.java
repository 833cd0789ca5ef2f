/*
 * Answers a narrower set of requests than Google's services: errors carry only a code and a
 * message (400 when input raises IllegalArgumentException, 500 for any other exception), files
 * carry only id, title, mimeType, description, parents, labels.trashed, fileSize and downloadUrl,
 * and nothing is ever put in a trash.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * STAND-IN for Google's Drive v2 and Calendar v3 servers (no Google server can be reached here).
 * A small HTTP server on this machine that answers the requests the served
 * google-api-services-drive and -calendar clients send for the app's calls. It keeps what is
 * uploaded in a folder of its own, so what is uploaded is what is later listed and downloaded:
 * <ul>
 * <li>drive/&lt;account&gt;/&lt;id&gt;.json holds a file's metadata, drive/&lt;account&gt;/&lt;id&gt; its bytes;
 * each Google account (named by the sign-in stand-in's token "standin:&lt;account&gt;") has a Drive of its own.</li>
 * <li>calendar/&lt;calendar id&gt; holds the holiday events it is given, one "yyyy-MM-dd summary" a line.</li>
 * </ul>
 * Drive: files list (q with and, or, parentheses, =, !=, contains (a substring test, which the
 * app's queries such as title contains '.ttf' rely on), 'id' in parents, trashed = false; paging),
 * get (with a downloadUrl it serves), insert of metadata and resumable media upload, delete.
 * Calendar: events list of one calendar between timeMin and timeMax, ordered by start.
 * Start: java standin.GoogleApiServer &lt;folder&gt; [port] (see README); the app is pointed at the
 * printed root URL by the pref API_ROOT_URL.
 */
public class GoogleApiServer {
    public static final String TOKEN_PREFIX = "standin:";
    private static final String FOLDER = "application/vnd.google-apps.folder";

    private final HttpServer http;
    private final File dir;
    private final int pageSize;
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private long created = System.currentTimeMillis();
    private final java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();

    public GoogleApiServer(File dir, int port, int pageSize) throws IOException {
        this.dir = dir;
        this.pageSize = pageSize;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java standin.GoogleApiServer <folder> [port]");
            System.exit(2);
        }
        GoogleApiServer s = new GoogleApiServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0, 100);
        System.out.println(s.url());
    }

    /** The root URL to give the app (pref API_ROOT_URL). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** How many requests it has answered. */
    public int requests() {
        return requests.get();
    }

    private void handle(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer " + TOKEN_PREFIX) || auth.length() <= 7 + TOKEN_PREFIX.length()) {
                error(ex, 401, "Invalid Credentials");
                return;
            }
            // The rest of the token names the account's folder; characters outside letters, digits
            // and @._- become underscores, so two names that differ only in such characters share
            // one Drive, where Google keeps accounts apart.
            File drive = new File(dir, "drive/" + auth.substring(7 + TOKEN_PREFIX.length()).replaceAll("[^A-Za-z0-9@._-]", "_"));
            String method = ex.getRequestMethod();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/calendar/v3/calendars/") && path.endsWith("/events") && method.equals("GET")) {
                events(ex, URLDecoder.decode(path.substring(23, path.length() - 7), "UTF-8"), q);
            } else if (path.equals("/drive/v2/files") && method.equals("GET")) {
                list(ex, drive, q, base);
            } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
                send(ex, 200, toJson(insert(drive, body(ex), null, null), base));
            } else if (path.equals("/upload/drive/v2/files") && "resumable".equals(q.get("uploadType"))) {
                upload(ex, drive, q, base);
            } else if (path.startsWith("/drive/v2/files/")) {
                File meta = new File(drive, path.substring(16) + ".json");
                if (!meta.getName().matches("[0-9a-f]+\\.json") || !meta.exists()) {
                    error(ex, 404, "File not found");
                } else if (method.equals("DELETE")) {
                    delete(drive, read(meta));
                    send(ex, 204, null);
                } else if (method.equals("GET") && "media".equals(q.get("alt"))) {
                    byte[] b = Files.readAllBytes(new File(drive, path.substring(16)).toPath());
                    ex.getResponseHeaders().set("Content-Type", read(meta).get("mimeType").getAsString());
                    ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
                    try (OutputStream os = ex.getResponseBody()) { os.write(b); }
                } else if (method.equals("GET")) {
                    send(ex, 200, toJson(read(meta), base));
                } else {
                    error(ex, 405, "Method not allowed");
                }
            } else {
                error(ex, 404, "Not Found");
            }
        } catch (IllegalArgumentException e) {
            error(ex, 400, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---------- Drive ----------

    private void list(HttpExchange ex, File drive, Map<String, String> q, String base) throws IOException {
        List<JsonObject> all = files(drive);
        List<JsonObject> hits = new ArrayList<>();
        String expr = q.get("q");
        for (JsonObject f : all) if (expr == null || new Query(expr, f).matches()) hits.add(f);
        // The page token is the decimal offset into the matches, where Google's tokens are opaque
        // strings; a token that is not a number raises NumberFormatException, an
        // IllegalArgumentException, and so gets a 400.
        int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
        int size = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : pageSize;
        JsonObject res = new JsonObject();
        res.addProperty("kind", "drive#fileList");
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(hits.size(), from + size); i++) items.add(toJson(hits.get(i), base));
        res.add("items", items);
        if (from + size < hits.size()) res.addProperty("nextPageToken", String.valueOf(from + size));
        send(ex, 200, res);
    }

    /** All files of one account, in the order they were made. */
    private List<JsonObject> files(File drive) throws IOException {
        List<JsonObject> all = new ArrayList<>();
        File[] metas = drive.listFiles((d, n) -> n.endsWith(".json"));
        if (metas != null) for (File m : metas) all.add(read(m));
        all.sort((a, b) -> Long.compare(a.get("created").getAsLong(), b.get("created").getAsLong()));
        return all;
    }

    private synchronized JsonObject insert(File drive, JsonObject meta, File content, String contentType) throws IOException {
        drive.mkdirs();
        JsonObject f = new JsonObject();
        String id = UUID.randomUUID().toString().replace("-", "");
        f.addProperty("id", id);
        f.addProperty("title", meta.has("title") ? meta.get("title").getAsString() : "Untitled");
        String mime = meta.has("mimeType") ? meta.get("mimeType").getAsString() : "";
        if (mime.isEmpty()) mime = contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType;
        f.addProperty("mimeType", mime);
        if (meta.has("description")) f.addProperty("description", meta.get("description").getAsString());
        // A file inserted with no parents gets an empty list, so a query 'root' in parents never
        // matches it, while Drive puts such a file in the root folder, which that query finds.
        JsonArray parents = new JsonArray();
        if (meta.has("parents")) {
            for (JsonElement p : meta.getAsJsonArray("parents")) {
                String pid = p.getAsJsonObject().get("id").getAsString();
                if (!new File(drive, pid + ".json").exists()) throw new IllegalArgumentException("Parent not found: " + pid);
                parents.add(pid);
            }
        }
        f.add("parents", parents);
        f.addProperty("created", created++);
        File data = new File(drive, id);
        if (content != null) Files.move(content.toPath(), data.toPath());
        else data.createNewFile();
        f.addProperty("fileSize", data.length());
        Files.writeString(new File(drive, id + ".json").toPath(), f.toString());
        return f;
    }

    private void delete(File drive, JsonObject f) throws IOException {
        String id = f.get("id").getAsString();
        for (JsonObject c : files(drive)) {
            for (JsonElement p : c.getAsJsonArray("parents")) if (p.getAsString().equals(id)) delete(drive, c);
        }
        new File(drive, id + ".json").delete();
        new File(drive, id).delete();
    }

    /** Resumable upload: a POST with the metadata opens a session, PUTs bring the bytes. */
    private void upload(HttpExchange ex, File drive, Map<String, String> q, String base) throws IOException {
        String sid = q.get("upload_id");
        if (sid == null && ex.getRequestMethod().equals("POST")) {
            JsonObject s = new JsonObject();
            s.add("meta", body(ex));
            String type = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
            s.addProperty("type", type == null ? "" : type);
            sid = UUID.randomUUID().toString().replace("-", "");
            // Sessions live only in this map: unlike Google's they never expire, but a restart of
            // the server loses them and a later PUT for one gets 404.
            synchronized (uploads) { uploads.put(sid, s); }
            ex.getResponseHeaders().set("Location", base + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + sid);
            send(ex, 200, null);
            return;
        }
        JsonObject s;
        synchronized (uploads) { s = uploads.get(sid); }
        if (s == null || !ex.getRequestMethod().equals("PUT")) {
            error(ex, 404, "No such upload");
            return;
        }
        // Content-Range: "bytes a-b/N", "bytes */N" (empty file or status) or "bytes a-b/*"
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        File part = new File(dir, "uploads/" + sid);
        part.getParentFile().mkdirs();
        long total = -1, start = part.length();
        if (range != null && range.startsWith("bytes ")) {
            String[] r = range.substring(6).split("/");
            if (!r[1].equals("*")) total = Long.parseLong(r[1]);
            if (!r[0].equals("*")) start = Long.parseLong(r[0].split("-")[0]);
        }
        try (RandomAccessFile out = new RandomAccessFile(part, "rw"); InputStream in = ex.getRequestBody()) {
            out.seek(start);
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        if (total < 0 || part.length() < total) {
            if (part.length() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (part.length() - 1));
            send(ex, 308, null);
            return;
        }
        synchronized (uploads) { uploads.remove(sid); }
        send(ex, 200, toJson(insert(drive, s.getAsJsonObject("meta"), part, s.get("type").getAsString()), base));
    }

    /** The Drive v2 File resource of a stored file. */
    private static JsonObject toJson(JsonObject f, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", f.get("id").getAsString());
        o.addProperty("title", f.get("title").getAsString());
        o.addProperty("mimeType", f.get("mimeType").getAsString());
        if (f.has("description")) o.addProperty("description", f.get("description").getAsString());
        JsonArray parents = new JsonArray();
        for (JsonElement p : f.getAsJsonArray("parents")) {
            JsonObject r = new JsonObject();
            r.addProperty("kind", "drive#parentReference");
            r.addProperty("id", p.getAsString());
            parents.add(r);
        }
        o.add("parents", parents);
        JsonObject labels = new JsonObject();
        // Always false, so a query trashed = true matches no file here.
        labels.addProperty("trashed", false);
        o.add("labels", labels);
        if (!FOLDER.equals(f.get("mimeType").getAsString())) {
            o.addProperty("fileSize", f.get("fileSize").getAsString());
            o.addProperty("downloadUrl", base + "/drive/v2/files/" + f.get("id").getAsString() + "?alt=media");
        }
        return o;
    }

    /** A Drive v2 search query, evaluated against one file. */
    private static class Query {
        private final List<String> tokens = new ArrayList<>();
        private final JsonObject file;
        private int pos;

        Query(String q, JsonObject file) {
            this.file = file;
            for (int i = 0; i < q.length(); ) {
                char c = q.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    for (i++; i < q.length() && q.charAt(i) != '\''; i++) {
                        if (q.charAt(i) == '\\' && i + 1 < q.length()) i++;
                        sb.append(q.charAt(i));
                    }
                    if (i++ >= q.length()) throw new IllegalArgumentException("Invalid Value: unclosed quote");
                    tokens.add(sb.toString());
                } else if (c == '(' || c == ')' || c == '=') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else {
                    int j = i;
                    while (j < q.length() && !Character.isWhitespace(q.charAt(j)) && "()='".indexOf(q.charAt(j)) < 0) j++;
                    tokens.add(q.substring(i, j));
                    i = j;
                }
            }
        }

        boolean matches() {
            boolean r = or();
            if (pos != tokens.size()) throw new IllegalArgumentException("Invalid Value: " + tokens.get(pos));
            return r;
        }

        private boolean or() {
            boolean r = and();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("or")) {
                pos++;
                r |= and();
            }
            return r;
        }

        private boolean and() {
            boolean r = term();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("and")) {
                pos++;
                r &= term();
            }
            return r;
        }

        private boolean term() {
            String t = next();
            if (t.equals("(")) {
                boolean r = or();
                if (!next().equals(")")) throw new IllegalArgumentException("Invalid Value: missing )");
                return r;
            }
            if (t.equalsIgnoreCase("not")) return !term();
            if (t.startsWith("'")) {
                if (!next().equals("in") || !next().equals("parents")) throw new IllegalArgumentException("Invalid Value: in parents");
                for (JsonElement p : file.getAsJsonArray("parents")) if (p.getAsString().equals(t.substring(1))) return true;
                return false;
            }
            String op = next(), v = next();
            if (t.equals("trashed")) return (op.equals("=")) == v.equals("false");
            if (!v.startsWith("'")) throw new IllegalArgumentException("Invalid Value: " + v);
            String value = v.substring(1), field;
            // Only title and mimeType can be compared; any other field Drive accepts in a query,
            // such as modifiedDate, gives a 400 here.
            if (t.equals("title") || t.equals("mimeType")) field = file.get(t).getAsString();
            else throw new IllegalArgumentException("Invalid field: " + t);
            switch (op) {
                case "=": return field.equals(value);
                case "!=": return !field.equals(value);
                case "contains": return field.contains(value);
                default: throw new IllegalArgumentException("Invalid operator: " + op);
            }
        }

        private String next() {
            if (pos >= tokens.size()) throw new IllegalArgumentException("Invalid Value: query ends early");
            return tokens.get(pos++);
        }
    }

    // ---------- Calendar ----------

    /** Events of one calendar from the lines of calendar/&lt;id&gt;: "yyyy-MM-dd summary". */
    private void events(HttpExchange ex, String calendarId, Map<String, String> q) throws IOException {
        File f = new File(dir, "calendar/" + calendarId);
        if (calendarId.contains("/") || !f.isFile()) {
            error(ex, 404, "Not Found");
            return;
        }
        String min = q.containsKey("timeMin") ? q.get("timeMin").substring(0, 10) : "";
        String max = q.containsKey("timeMax") ? q.get("timeMax").substring(0, 10) : "9999";
        List<String[]> hits = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            String[] e = line.trim().split("\\s+", 2);
            if (e.length == 2 && e[0].matches("\\d{4}-\\d\\d-\\d\\d") && e[0].compareTo(min) >= 0 && e[0].compareTo(max) < 0) hits.add(e);
        }
        // Sorted by start whatever the request says, while Google orders events only when asked
        // through orderBy.
        hits.sort((a, b) -> a[0].compareTo(b[0]));
        int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
        int size = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 250;
        JsonObject res = new JsonObject();
        res.addProperty("kind", "calendar#events");
        res.addProperty("summary", calendarId);
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(hits.size(), from + size); i++) {
            JsonObject e = new JsonObject(), start = new JsonObject(), end = new JsonObject();
            e.addProperty("kind", "calendar#event");
            // The id is the event's place among this window's sorted matches, so it depends on
            // timeMin: with one earlier holiday left out, a holiday's id drops from h1 to h0,
            // while Google's event ids stay the same.
            e.addProperty("id", "h" + i);
            e.addProperty("status", "confirmed");
            e.addProperty("summary", hits.get(i)[1]);
            start.addProperty("date", hits.get(i)[0]);
            end.addProperty("date", java.time.LocalDate.parse(hits.get(i)[0]).plusDays(1).toString());
            e.add("start", start);
            e.add("end", end);
            items.add(e);
        }
        res.add("items", items);
        if (from + size < hits.size()) res.addProperty("nextPageToken", String.valueOf(from + size));
        send(ex, 200, res);
    }

    // ---------- HTTP helpers ----------

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    /** The JSON request body; the client gzips it. */
    private static JsonObject body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return s.isBlank() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    private static JsonObject read(File meta) throws IOException {
        return JsonParser.parseString(Files.readString(meta.toPath())).getAsJsonObject();
    }

    private static void send(HttpExchange ex, int code, JsonObject json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject err = new JsonObject(), e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        err.add("error", e);
        send(ex, code, err);
    }
}
