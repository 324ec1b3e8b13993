package localserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local replacement of the Microsoft Graph endpoints that the app's OneDrive code calls, under
 * "/v1.0", over a folder: "me" is the signed-in user's drive, "shared" holds the items shared with
 * the user (and the targets of 1drv.ms links, by the link's last path segment), and
 * "groups/NAME" is the drive of the joined team NAME. Content requests with "?format=pdf"
 * convert a text or office document (DocumentText) to a PDF of its text; other types answer
 * with Graph's "not supported" error.
 * Point the app at it with the setting graph_url = "http://127.0.0.1:PORT/v1.0".
 */
public class GraphServer extends LocalHttpServer {
    private static final Pattern ROOT_PATH = Pattern.compile("^/(me|groups/([^/]+))/drive/root(?::(/.*?))?:?(/children|/content)?$");
    /**
     * Item ids are the encoded drive and path, so renaming or moving a file on disk changes its
     * id, whereas Graph keeps an item's id across renames and moves.
     */
    private static final Pattern ITEM = Pattern.compile("^/(?:me/drive|drives/[^/]+|groups/[^/]+/drive)/items/([^/]+)(/children|/content)?$");
    private final String account;

    public GraphServer(File root, String token, String account) {
        super(root, token);
        this.account = account;
    }

    @Override
    public int start(int port) throws IOException {
        new File(root, "me").mkdirs();
        new File(root, "shared").mkdirs();
        new File(root, "groups").mkdirs();
        return super.start(port);
    }

    /** drive id and path inside it to a file */
    private File file(String drive, String path) {
        File base = drive.startsWith("g-") ? new File(root, "groups/" + drive.substring(2)) : new File(root, drive);
        return path == null || path.isEmpty() || path.equals("/") ? base : new File(base, path);
    }

    private String relPath(String drive, File f) {
        String base = file(drive, null).getAbsolutePath();
        String p = f.getAbsolutePath().substring(base.length());
        return p.isEmpty() ? "/" : p;
    }

    private JsonObject item(String drive, File f) {
        String rel = relPath(drive, f);
        JsonObject o = obj("id", encodeId(drive + ":" + rel), "name", rel.equals("/") ? "root" : f.getName(),
                "lastModifiedDateTime", time(f), "size", f.isDirectory() ? 0L : f.length());
        if (f.isDirectory()) o.add("folder", obj("childCount", children(f).length));
        else o.add("file", obj("mimeType", "application/octet-stream"));
        File parent = f.getParentFile();
        o.add("parentReference", obj("driveId", drive, "id", rel.equals("/") ? null : encodeId(drive + ":" + relPath(drive, parent))));
        if (drive.equals("shared")) o.add("shared", obj("owner", obj("user", obj("displayName", "Owner"))));
        return o;
    }

    private JsonObject list(String drive, File dir, boolean remote) {
        List<JsonObject> items = new ArrayList<>();
        for (File c : children(dir)) {
            JsonObject it = item(drive, c);
            if (remote) {
                JsonObject wrap = obj("id", it.get("id").getAsString(), "name", c.getName());
                wrap.add("remoteItem", it);
                it = wrap;
            }
            items.add(it);
        }
        return obj("value", arr(items));
    }

    private void error(HttpExchange ex, int code, String error, String inner) throws IOException {
        JsonObject e = obj("code", error, "message", error);
        if (inner != null) e.add("innererror", obj("code", inner));
        sendJson(ex, code, obj("error", e));
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String raw = ex.getRequestURI().getRawQuery();
        String method = ex.getRequestMethod();
        if (path.startsWith("/dl/")) {
            // a pre-authenticated download address
            String[] id = decodeId(path.substring(4)).split(":", 2);
            // Like Graph's pre-authenticated download URLs these need no token, but unlike them
            // they never expire.
            content(ex, file(id[0], id[1]), raw != null && raw.contains("format=pdf"));
            return;
        }
        if (!authorized(ex)) {
            error(ex, 401, "InvalidAuthenticationToken", null);
            return;
        }
        if (!path.startsWith("/v1.0/")) {
            error(ex, 404, "itemNotFound", null);
            return;
        }
        path = path.substring(5);
        if (path.equals("/me/joinedTeams")) {
            List<JsonObject> teams = new ArrayList<>();
            for (File g : children(new File(root, "groups"))) teams.add(obj("id", g.getName(), "displayName", g.getName()));
            sendJson(ex, 200, obj("value", arr(teams)));
            return;
        }
        if (path.startsWith("/users/")) {
            // Any user id gets the same display name and the configured account, without looking
            // the user up.
            sendJson(ex, 200, obj("id", path.substring(7), "displayName", "Tester", "userPrincipalName", account));
            return;
        }
        if (path.equals("/drive/microsoft.graph.sharedwithme")) {
            sendJson(ex, 200, list("shared", file("shared", null), true));
            return;
        }
        if (path.startsWith("/shares/u!") && path.endsWith("/driveitem")) {
            String link = path.substring(10, path.length() - 10);
            try {
                link = decodeId(link);
            } catch (IllegalArgumentException ignored) {
            }
            // Graph resolves the encoded sharing URL to the item it points at; here only the
            // link's last path segment is used, as a file name under shared, and a value that is
            // not valid base64url is used undecoded.
            File f = file("shared", "/" + link.substring(link.lastIndexOf('/') + 1));
            if (!f.exists()) error(ex, 404, "itemNotFound", null);
            else sendJson(ex, 200, item("shared", f));
            return;
        }
        String drive;
        File f;
        String tail;
        Matcher m = ROOT_PATH.matcher(path);
        Matcher mi = ITEM.matcher(path);
        if (m.matches()) {
            drive = m.group(2) != null ? "g-" + m.group(2) : "me";
            f = file(drive, m.group(3));
            tail = m.group(4);
        } else if (mi.matches()) {
            String[] id = decodeId(mi.group(1)).split(":", 2);
            drive = id[0];
            f = file(drive, id[1]);
            tail = mi.group(2);
        } else {
            error(ex, 400, "invalidRequest", null);
            return;
        }
        if (method.equals("PUT") && "/content".equals(tail)) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), body(ex));
            sendJson(ex, 201, item(drive, f));
            return;
        }
        if (!f.exists()) {
            error(ex, 404, "itemNotFound", null);
            return;
        }
        if (method.equals("DELETE")) {
            // Graph moves deleted OneDrive items to the recycle bin; deleteTree removes them from
            // disk at once.
            deleteTree(f);
            send(ex, 204, null, null);
        } else if ("/children".equals(tail)) {
            sendJson(ex, 200, list(drive, f, false));
        } else if ("/content".equals(tail)) {
            content(ex, f, raw != null && raw.contains("format=pdf"));
        } else if (raw != null && raw.contains("microsoft.graph.downloadUrl")) {
            String id = encodeId(drive + ":" + relPath(drive, f));
            sendJson(ex, 200, obj("@microsoft.graph.downloadUrl", "http://127.0.0.1:" + port() + "/dl/" + id + (raw.contains("format=pdf") ? "?format=pdf" : "")));
        } else {
            sendJson(ex, 200, item(drive, f));
        }
    }

    private void content(HttpExchange ex, File f, boolean pdf) throws IOException {
        if (!pdf || f.getName().toLowerCase().endsWith(".pdf")) {
            sendFile(ex, f, "application/octet-stream");
        } else if (f.getName().toLowerCase().endsWith(".txt")) {
            // The conversion keeps only the text, as laid out by textToPdf, not the document's own
            // formatting as Graph's conversion does.
            send(ex, 200, "application/pdf", textToPdf(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        } else if (DocumentText.read(f) != null) {
            send(ex, 200, "application/pdf", textToPdf(DocumentText.read(f)));
        } else {
            error(ex, 406, "notSupported", "InputFormatNotSupported");
        }
    }

    /**
     * A PDF showing the text's lines in Helvetica (characters outside Latin-1 as '?'), 90
     * characters a line and 54 lines a page; a form feed starts a new page.
     */
    static byte[] textToPdf(String text) {
        List<StringBuilder> pages = new ArrayList<>();
        for (String sheet : text.split("\f")) {
            int lines = 54;
            for (String line : sheet.split("\r?\n", -1)) {
                do {
                    String part = line.substring(0, Math.min(90, line.length()));
                    line = line.substring(part.length());
                    if (lines++ == 54) {
                        pages.add(new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td\n"));
                        lines = 1;
                    }
                    StringBuilder content = pages.get(pages.size() - 1).append('(');
                    for (char c : part.toCharArray()) {
                        if (c == '(' || c == ')' || c == '\\') content.append('\\');
                        content.append(c < 256 ? c : '?');
                    }
                    content.append(") Tj T*\n");
                } while (!line.isEmpty());
            }
        }
        if (pages.isEmpty()) pages.add(new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td\n"));
        // objects: 1 catalog, 2 page tree, 3 font, then each page and its content
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
        List<String> objs = new ArrayList<>(List.of(
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
        for (int i = 0; i < pages.size(); i++) {
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            String stream = pages.get(i).append("ET").toString();
            objs.add("<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objs.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objs.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        write(out, "xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) write(out, String.format("%010d 00000 n \n", o));
        write(out, "trailer\n<< /Size " + (objs.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
