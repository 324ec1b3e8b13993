package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;

/**
 * Base of the small local replacements of the cloud storage services (GraphServer for OneDrive,
 * DriveServer for Google Drive, DropboxServer for Dropbox): a JDK HTTP server on loopback that
 * serves a local folder and accepts one bearer token. Not part of the app; the tests and the
 * README's steps start them, and settings point the app at them. The replacement of the cloud
 * voices (ttsserver.TtsServer) runs on it too.
 */
public abstract class LocalHttpServer {
    protected final File root;
    protected volatile String token;
    private HttpServer server;
    protected static final Gson GSON = new Gson();

    protected LocalHttpServer(File root, String token) {
        this.root = root;
        this.token = token;
    }

    /** Starts on 127.0.0.1 at port (0 for a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                try {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The port the server listens on. */
    protected int port() {
        return server.getAddress().getPort();
    }

    /** Changes the accepted token; requests with the old one then fail as expired. */
    public void setToken(String token) {
        this.token = token;
    }

    protected abstract void handle(HttpExchange ex) throws Exception;

    protected boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // The scheme must be written exactly "Bearer", although HTTP treats authentication scheme
        // names case-insensitively.
        return auth != null && auth.equals("Bearer " + token);
    }

    protected static byte[] body(HttpExchange ex) throws IOException {
        boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
        try (InputStream in = gzip ? new java.util.zip.GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    protected static JsonObject jsonBody(HttpExchange ex) throws IOException {
        String s = new String(body(ex), StandardCharsets.UTF_8).trim();
        return s.isEmpty() || s.equals("null") ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    protected static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (code == 204 || data == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(data);
        }
    }

    protected static void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a file, or the part a "bytes=a-b" Range header asks for (206). */
    protected static void sendFile(HttpExchange ex, File f, String type) throws IOException {
        // Only "bytes=first-last" and "bytes=first-" are read: a suffix range such as "bytes=-500"
        // or a list of ranges, both of which HTTP allows, fails to parse here, and a start past
        // the end gets no 416 answer.
        String range = ex.getRequestHeaders().getFirst("Range");
        long len = f.length(), from = 0, to = len - 1;
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            from = Long.parseLong(r[0]);
            if (r.length > 1 && !r[1].isEmpty()) to = Math.min(len - 1, Long.parseLong(r[1]));
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        byte[] data = new byte[(int) Math.max(0, to - from + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(from);
            raf.readFully(data);
        }
        send(ex, code, type, data);
    }

    protected static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null) continue;
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    protected static JsonArray arr(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    protected static String time(File f) {
        return Instant.ofEpochMilli(f.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    protected static String encodeId(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    protected static String decodeId(String s) {
        return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
    }

    /** The children of a folder by name, so listings come in a stable order. */
    protected static File[] children(File dir) {
        File[] list = dir.listFiles();
        if (list == null) return new File[0];
        Arrays.sort(list);
        return list;
    }

    protected static void deleteTree(File f) {
        File[] list = f.listFiles();
        if (list != null) for (File c : list) deleteTree(c);
        f.delete();
    }

    protected static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    protected static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String p : q.split("&")) {
            int i = p.indexOf('=');
            String k = java.net.URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8);
            if (k.equals(name)) return i < 0 ? "" : java.net.URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8);
        }
        return null;
    }
}
