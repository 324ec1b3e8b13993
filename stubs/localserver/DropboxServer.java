package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Local replacement of the Dropbox API v2 routes that the app calls through the Dropbox SDK (the
 * api and content hosts in one), over a folder: "me" is the signed-in user's Dropbox, "shared/NAME"
 * the shared folder NAME (namespace "ns-NAME", chosen with the Dropbox-API-Path-Root header),
 * "received" the files shared with the user and "links/NAME" the target of the shared link
 * "https://www.dropbox.com/scl/fo/NAME". An unknown token answers "expired_access_token". Point the
 * app at it with the setting dropbox_url = "http://127.0.0.1:PORT".
 */
public class DropboxServer extends LocalHttpServer {
    private final String account;

    public DropboxServer(File root, String token, String account) {
        super(root, token);
        this.account = account;
    }

    @Override
    public int start(int port) throws IOException {
        for (String d : new String[]{"me", "shared", "received", "links"}) new File(root, d).mkdirs();
        return super.start(port);
    }

    private JsonObject meta(File base, File f) {
        String p = f.getAbsolutePath().substring(base.getAbsolutePath().length());
        String id = "id:" + encodeId(f.getAbsolutePath().substring(root.getAbsolutePath().length()));
        if (f.isDirectory()) return obj(".tag", "folder", "name", f.getName(), "id", id, "path_lower", p.toLowerCase(), "path_display", p);
        // The rev is fixed, whereas Dropbox gives each revision of a file its own rev, so
        // comparing revs here never shows a change.
        return obj(".tag", "file", "name", f.getName(), "id", id, "client_modified", time(f), "server_modified", time(f),
                "rev", "0123456789abcdef", "size", f.length(), "path_lower", p.toLowerCase(), "path_display", p, "is_downloadable", true);
    }

    private JsonObject linkMeta(String url, File f) {
        JsonObject o = obj(".tag", f.isDirectory() ? "folder" : "file", "url", url, "name", f.getName(), "id", "id:" + encodeId(url),
                "link_permissions", obj("can_revoke", false, "visibility_policies", arr(new ArrayList<>()), "can_set_expiry", false,
                        "can_remove_expiry", false, "allow_download", true, "can_allow_download", false, "can_disallow_download", false,
                        "allow_comments", false, "team_restricts_comments", false));
        if (!f.isDirectory()) {
            o.addProperty("client_modified", time(f));
            o.addProperty("server_modified", time(f));
            o.addProperty("rev", "0123456789abcdef");
            o.addProperty("size", f.length());
        }
        return o;
    }

    /** the folder a path is relative to: the user's, or a shared folder chosen by its namespace */
    private File base(HttpExchange ex) {
        String root = ex.getRequestHeaders().getFirst("Dropbox-API-Path-Root");
        if (root != null) {
            JsonObject r = JsonParser.parseString(root).getAsJsonObject();
            if (r.has("namespace_id")) {
                String ns = r.get("namespace_id").getAsString();
                return new File(this.root, "shared/" + (ns.startsWith("ns-") ? ns.substring(3) : ns));
            }
        }
        return new File(this.root, "me");
    }

    private File linked(String url) {
        if (url.startsWith("ns-")) return new File(root, "shared/" + url.substring(3));
        if (url.startsWith("received:")) return new File(root, "received/" + url.substring(9));
        String name = url.replaceAll("[?#].*$", "");
        return new File(root, "links/" + name.substring(name.lastIndexOf('/') + 1));
    }

    private static File at(File base, JsonObject arg) {
        String p = arg.has("path") && !arg.get("path").isJsonNull() ? arg.get("path").getAsString() : "";
        return p.isEmpty() ? base : new File(base, p);
    }

    private void apiError(HttpExchange ex, String tag, String inner) throws IOException {
        JsonObject err = obj(".tag", tag);
        err.add(tag, obj(".tag", inner));
        sendJson(ex, 409, obj("error_summary", tag + "/" + inner + "/", "error", err));
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String route = ex.getRequestURI().getPath();
        // The real token endpoint checks the grant type, refresh token and client credentials;
        // here the body is read and ignored, and the current token always comes back.
        if (route.equals("/oauth2/token")) {
            body(ex);
            sendJson(ex, 200, obj("access_token", token, "token_type", "bearer", "expires_in", 14400));
            return;
        }
        if (!authorized(ex)) {
            // Dropbox answers a token it never issued with invalid_access_token and keeps
            // expired_access_token for expired ones; here both get expired_access_token.
            sendJson(ex, 401, obj("error_summary", "expired_access_token/", "error", obj(".tag", "expired_access_token")));
            return;
        }
        String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        JsonObject arg = argHeader != null ? JsonParser.parseString(argHeader).getAsJsonObject() : jsonBody(ex);
        File base = base(ex);
        switch (route) {
            case "/2/users/get_current_account": {
                String id = ("dbid:" + "0".repeat(40)).substring(0, 40);
                sendJson(ex, 200, obj("account_id", id, "name", obj("given_name", "Test", "surname", "User", "familiar_name", "Test",
                                "display_name", "Test User", "abbreviated_name", "TU"), "email", account, "email_verified", true,
                        "disabled", false, "locale", "en", "referral_link", "https://www.dropbox.com/referrals/local", "is_paired", false,
                        "account_type", obj(".tag", "basic"), "root_info", obj(".tag", "user", "root_namespace_id", "1", "home_namespace_id", "1")));
                return;
            }
            // Dropbox pages long listings and can list recursively; this returns every direct
            // child in one answer and ignores the recursive and limit arguments.
            case "/2/files/list_folder": {
                File dir = arg.has("shared_link") ? new File(linked(arg.getAsJsonObject("shared_link").get("url").getAsString()),
                        arg.get("path").getAsString()) : at(base, arg);
                File listBase = arg.has("shared_link") ? linked(arg.getAsJsonObject("shared_link").get("url").getAsString()) : base;
                if (!dir.isDirectory()) {
                    apiError(ex, "path", "not_found");
                    return;
                }
                List<JsonElement> entries = new ArrayList<>();
                for (File c : children(dir)) entries.add(meta(listBase, c));
                sendJson(ex, 200, obj("entries", arr(entries), "cursor", "end", "has_more", false));
                return;
            }
            // Because list_folder already sent everything, every cursor gets an empty final page,
            // and the cursor argument is not read.
            case "/2/files/list_folder/continue":
                sendJson(ex, 200, obj("entries", arr(new ArrayList<>()), "cursor", "end", "has_more", false));
                return;
            // Dropbox rejects metadata requests for the root folder; here an empty or absent path
            // returns the base folder's own metadata.
            case "/2/files/get_metadata": {
                File f = at(base, arg);
                if (!f.exists()) apiError(ex, "path", "not_found");
                else sendJson(ex, 200, meta(base, f));
                return;
            }
            // Dropbox keeps deleted files restorable for a time; deleteTree removes them from disk
            // at once.
            case "/2/files/delete_v2": {
                File f = at(base, arg);
                if (!f.exists()) {
                    apiError(ex, "path_lookup", "not_found");
                    return;
                }
                JsonObject m = meta(base, f);
                deleteTree(f);
                sendJson(ex, 200, obj("metadata", m));
                return;
            }
            case "/2/files/download": {
                File f = at(base, arg);
                if (!f.isFile()) {
                    apiError(ex, "path", "not_found");
                    return;
                }
                ex.getResponseHeaders().set("Dropbox-API-Result", GSON.toJson(meta(base, f)));
                sendFile(ex, f, "application/octet-stream");
                return;
            }
            case "/2/sharing/get_shared_link_metadata":
            case "/2/sharing/get_shared_link_file": {
                String url = arg.get("url").getAsString();
                File f = linked(url);
                if (arg.has("path")) f = new File(f, arg.get("path").getAsString());
                if (!f.exists()) {
                    JsonObject err = obj(".tag", "shared_link_not_found");
                    sendJson(ex, 409, obj("error_summary", "shared_link_not_found/", "error", err));
                    return;
                }
                if (route.endsWith("_metadata")) {
                    sendJson(ex, 200, linkMeta(url, f));
                } else {
                    ex.getResponseHeaders().set("Dropbox-API-Result", GSON.toJson(linkMeta(url, f)));
                    sendFile(ex, f, "application/octet-stream");
                }
                return;
            }
            case "/2/sharing/list_folders": {
                List<JsonElement> entries = new ArrayList<>();
                JsonObject policy = obj("acl_update_policy", obj(".tag", "owner"), "shared_link_policy", obj(".tag", "anyone"));
                for (File d : children(new File(root, "shared"))) {
                    entries.add(obj("access_type", obj(".tag", "editor"), "is_inside_team_folder", false, "is_team_folder", false,
                            "name", d.getName(), "policy", policy, "preview_url", "https://www.dropbox.com/scl/fo/" + d.getName(),
                            "shared_folder_id", "ns-" + d.getName(), "time_invited", time(d)));
                }
                sendJson(ex, 200, obj("entries", arr(entries)));
                return;
            }
            case "/2/sharing/list_received_files": {
                List<JsonElement> entries = new ArrayList<>();
                JsonObject policy = obj("acl_update_policy", obj(".tag", "owner"), "shared_link_policy", obj(".tag", "anyone"));
                for (File f : children(new File(root, "received"))) {
                    entries.add(obj("id", "id:" + encodeId("received/" + f.getName()), "name", f.getName(), "policy", policy,
                            "preview_url", "received:" + f.getName()));
                }
                sendJson(ex, 200, obj("entries", arr(entries)));
                return;
            }
            // Whatever folder or file is asked for, the answer is the same single owner with no
            // groups or invitees.
            case "/2/sharing/list_folder_members":
            case "/2/sharing/list_file_members": {
                List<JsonElement> users = new ArrayList<>();
                users.add(obj("access_type", obj(".tag", "owner"), "user", obj("account_id", ("dbid:" + "1".repeat(40)).substring(0, 40),
                        "email", "owner@example.com", "display_name", "Owner", "same_team", false), "permissions", arr(new ArrayList<>()), "is_inherited", false));
                sendJson(ex, 200, obj("users", arr(users), "groups", arr(new ArrayList<>()), "invitees", arr(new ArrayList<>())));
                return;
            }
            default:
                send(ex, 400, "text/plain", ("Unknown route " + route).getBytes(StandardCharsets.UTF_8));
        }
    }
}
