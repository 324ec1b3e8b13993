/*
 * Each request is answered straight from the folder: a listing walks both trees, a resumable
 * upload keeps its metadata in uploads until its session address is called, and ids are encoded
 * paths.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local replacement of the Google Drive v3 endpoints that the app calls through the Drive client
 * (files list/get/create/update/delete, media download with Range, resumable upload), over a
 * folder: "me" is the signed-in user's drive ("root"), "shared" holds the items shared with the
 * user. Queries understand the terms the app builds: 'ID' in parents, name='...',
 * sharedWithMe=true, trashed=false, joined by "and". Point the app at it with the setting
 * drive_url = "http://127.0.0.1:PORT/".
 */
public class DriveServer extends LocalHttpServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private final String account;
    private final Map<String, String[]> uploads = new HashMap<>();

    public DriveServer(File root, String token, String account) {
        super(root, token);
        this.account = account;
    }

    @Override
    public int start(int port) throws IOException {
        new File(root, "me").mkdirs();
        new File(root, "shared").mkdirs();
        return super.start(port);
    }

    /** "root" or the id of a file ("m:" or "s:" and its path) to the file */
    File file(String id) {
        if (id.equals("root")) return new File(root, "me");
        String p;
        try {
            p = decodeId(id);
        } catch (IllegalArgumentException e) {
            return new File(root, "missing");
        }
        return new File(root, (p.startsWith("s:") ? "shared" : "me") + p.substring(2));
    }

    /** the Drive id of a file in the served folder */
    public String id(File f) {
        String me = new File(root, "me").getAbsolutePath(), shared = new File(root, "shared").getAbsolutePath();
        String p = f.getAbsolutePath();
        // Ids here are encoded paths, so renaming a file on disk changes its id, whereas Drive ids
        // stay the same.
        if (p.equals(me)) return "root";
        return p.startsWith(shared + "/") ? encodeId("s:" + p.substring(shared.length())) : encodeId("m:" + p.substring(me.length()));
    }

    private JsonObject json(File f) {
        // Every file reports application/octet-stream whatever its content, and every owner is
        // "Tester" with the configured account, whereas Drive reports each file's own type and
        // owners.
        JsonObject o = obj("kind", "drive#file", "id", id(f), "name", f.getName(), "mimeType", f.isDirectory() ? FOLDER : "application/octet-stream",
                "modifiedTime", time(f), "trashed", false, "size", f.isDirectory() ? null : String.valueOf(f.length()));
        JsonArray parents = new JsonArray();
        if (!id(f).equals("root") && !f.getParentFile().equals(new File(root, "shared"))) parents.add(id(f.getParentFile()));
        o.add("parents", parents);
        JsonArray owners = new JsonArray();
        owners.add(obj("displayName", "Tester", "emailAddress", account));
        o.add("owners", owners);
        return o;
    }

    private void error(HttpExchange ex, int code, String message, String reason) throws IOException {
        JsonArray errors = new JsonArray();
        errors.add(obj("domain", "global", "reason", reason, "message", message));
        sendJson(ex, code, obj("error", obj("code", code, "message", message, "errors", errors)));
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) method = override;
        if (path.startsWith("/upload/session/")) {
            finishUpload(ex, path.substring(16));
            return;
        }
        if (!authorized(ex)) {
            error(ex, 401, "Invalid Credentials", "authError");
            return;
        }
        if (path.startsWith("/upload/drive/v3/files")) {
            // resumable upload: the metadata now, the content at the session address
            String id = path.length() > 23 ? path.substring(23) : null;
            String session = String.valueOf(uploads.size() + 1);
            uploads.put(session, new String[]{id, new String(body(ex), "UTF-8")});
            ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + port() + "/upload/session/" + session);
            send(ex, 200, null, new byte[0]);
            return;
        }
        // media downloads come under "download/"
        if (path.startsWith("/download/drive/")) path = path.substring(9);
        if (!path.startsWith("/drive/v3/files")) {
            error(ex, 404, "Not Found", "notFound");
            return;
        }
        String id = path.length() > 16 ? path.substring(16) : null;
        if (id == null && method.equals("GET")) {
            List<JsonObject> found = new ArrayList<>();
            String q = query(ex, "q");
            collect(new File(root, "me"), q, found);
            collect(new File(root, "shared"), q, found);
            sendJson(ex, 200, obj("kind", "drive#fileList", "files", arr(found)));
            return;
        }
        if (id == null && method.equals("POST")) {
            // a folder or a metadata-only file
            File f = create(jsonBody(ex), null);
            sendJson(ex, 200, json(f));
            return;
        }
        File f = file(id);
        if (!f.exists()) {
            error(ex, 404, "File not found: " + id + ".", "notFound");
            return;
        }
        if (method.equals("DELETE")) {
            deleteTree(f);
            send(ex, 204, null, null);
        } else if ("media".equals(query(ex, "alt"))) {
            sendFile(ex, f, "application/octet-stream");
        } else {
            sendJson(ex, 200, json(f));
        }
    }

    private File create(JsonObject meta, byte[] content) throws IOException {
        File parent = new File(root, "me");
        if (meta.has("parents")) parent = file(meta.getAsJsonArray("parents").get(0).getAsString());
        // Names map straight to paths, so a second file with the same name in a folder overwrites
        // the first, whereas Drive keeps both.
        File f = new File(parent, meta.get("name").getAsString());
        if (meta.has("mimeType") && FOLDER.equals(meta.get("mimeType").getAsString())) f.mkdirs();
        else Files.write(f.toPath(), content == null ? new byte[0] : content);
        return f;
    }

    private void finishUpload(HttpExchange ex, String session) throws IOException {
        String[] up = uploads.remove(session);
        if (up == null) {
            error(ex, 404, "Upload session not found", "notFound");
            return;
        }
        byte[] content = body(ex);
        JsonObject meta = up[1].trim().isEmpty() ? new JsonObject() : com.google.gson.JsonParser.parseString(up[1]).getAsJsonObject();
        File f;
        if (up[0] == null) {
            f = create(meta, content);
        } else {
            f = file(up[0]);
            Files.write(f.toPath(), content);
        }
        if (meta.has("modifiedTime")) f.setLastModified(java.time.Instant.parse(meta.get("modifiedTime").getAsString()).toEpochMilli());
        sendJson(ex, 200, json(f));
    }

    private void collect(File dir, String q, List<JsonObject> found) {
        for (File c : children(dir)) {
            if (matches(c, q)) found.add(json(c));
            if (c.isDirectory()) collect(c, q, found);
        }
    }

    /** the app's query terms: 'ID' in parents, name='N', sharedWithMe=true, trashed=false */
    private boolean matches(File f, String q) {
        if (q == null) return true;
        boolean inShared = f.getParentFile().equals(new File(root, "shared"));
        // Any other term, such as a mimeType test, is ignored and matches every file, whereas
        // Drive filters on it.
        for (String term : q.split(" and (?=(?:[^']*'[^']*')*[^']*$)")) {
            term = term.trim();
            if (term.equals("trashed=false")) continue;
            if (term.equals("sharedWithMe=true")) {
                if (!inShared) return false;
            } else if (term.endsWith(" in parents")) {
                String pid = unquote(term.substring(0, term.length() - 11));
                if (inShared || !id(f.getParentFile()).equals(pid)) return false;
            } else if (term.startsWith("name=")) {
                if (!f.getName().equals(unquote(term.substring(5)))) return false;
            }
        }
        return true;
    }

    private static String unquote(String s) {
        s = s.trim();
        return s.substring(1, s.length() - 1).replace("\\'", "'").replace("\\\\", "\\");
    }
}
