/*
 * Sends Microsoft Graph REST calls over HttpURLConnection, with the access token from the
 * credentials given to the constructor sent as a bearer token. Every call opens its connection
 * through openConnection2. That method makes relative paths absolute against baseUrl and adds the
 * request's own headers. execute reads the whole response body and deserializes it into the
 * request's result on a 2xx status, or into lastError otherwise. lastError is shared by all calls
 * on one instance: each parsed failure overwrites it, and a success leaves it unchanged. getStream
 * hands the open response stream to the caller instead of buffering it.
 */
package my.onedrive;

import android.content.Context;

import com.microsoft.graph.http.GraphErrorResponse;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.serializer.DefaultSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import my.download.MainActivity;

public class GraphHttpClient {
    private DefaultSerializer serializer = new DefaultSerializer();
    /**
     * Supplies the bearer token for every request; if it is null, openConnection2 throws, and each
     * caller catches that and reports failure.
     */
    OneDriveAuth.AuthCredentials auth;
    /**
     * Holds the most recent Graph error body that was parsed. It is never reset, so it is only
     * meaningful right after a call has returned a failure.
     */
    GraphErrorResponse lastError;

    private HttpURLConnection openConnection2(String method, String path, ArrayList headers) throws IOException {
        HttpURLConnection c;
        if (!path.startsWith("https://") && !path.startsWith(baseUrl())) {
            path = baseUrl() + path;
        }
        c = (HttpURLConnection) new URL(path).openConnection();
        c.setRequestMethod(method);
        c.addRequestProperty("SdkVersion", "graph-android-v1.7.0");
        c.addRequestProperty("Authorization", "Bearer " + auth.accessToken);
        if (headers.size() > 0) {
            for (HeaderOption opt : (ArrayList<HeaderOption>) headers) {
                c.addRequestProperty(opt.getName(), opt.getValue());
            }
        }
        c.setDoInput(true);
        return c;
    }

    /**
     * Returns the HTTP status, or -1 when opening or connecting throws before a status arrives.
     * Every exception is swallowed, so a failed parse still returns the status while req.result
     * stays null. queryString is appended after "?", so the request path must not already carry a
     * query.
     */
    private int execute(GraphRequest req, String method, String queryString) {
        HttpURLConnection c = null;
        byte[] buffer = new byte[4096];
        int n, rc = -1;

        try {
            String path = req.getPath();
            if (queryString != null) path += "?" + queryString;
            c = openConnection2(method, path, req.headers);
            rc = c.getResponseCode();
            ByteArrayOutputStream baos = new ByteArrayOutputStream(16384);
            // Success bodies come from getContent and error bodies from getErrorStream, because on
            // an error status the normal input stream is not readable.
            InputStream is = rc / 100 == 2 ? (InputStream) c.getContent() : c.getErrorStream();
            while ((n = is.read(buffer)) > 0) {
                baos.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 only after it has been fully read, so a multi-byte
            // character split across two 4096-byte reads is still decoded correctly.
            String respBody = new String(baos.toByteArray(), StandardCharsets.UTF_8);
            if (rc / 100 == 2) {
                req.result = serializer.deserializeObject(respBody, req.responseType);
            } else {
                lastError = serializer.deserializeObject(respBody, GraphErrorResponse.class);
            }
        } catch (Exception e) {
        } finally {
            // Disconnects on every path, including after an exception, because the response is
            // fully consumed here.
            if (c != null) try {
                c.disconnect();
            } catch (Exception e) {
            }
        }
        return rc;
    }

    /**
     * Treats 404 as success, since the item is already gone. A 403 returns false without reading
     * the body, so lastError is not updated for it. Any other non-2xx status parses the error body
     * into lastError, and any exception also ends in false.
     */
    public boolean delete(GraphRequest req) {
        HttpURLConnection c = null;
        int rc;
        byte[] buffer = new byte[4096];
        int n;

        try {
            c = openConnection2("DELETE", req.getPath(), req.headers);
            rc = c.getResponseCode();
            if (rc / 100 == 2 || rc == 404) return true;
            if (rc == 403) return false;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(16384);
            InputStream is = c.getErrorStream();
            while ((n = is.read(buffer)) > 0) {
                baos.write(buffer, 0, n);
            }
            String respBody = new String(baos.toByteArray(), StandardCharsets.UTF_8);
            lastError = serializer.deserializeObject(respBody, GraphErrorResponse.class);
        } catch (Exception e) {
        } finally {
            if (c != null) try {
                c.disconnect();
            } catch (Exception e) {
            }
        }
        return false;
    }

    public int get(GraphRequest req) {
        return execute(req, "GET", null);
    }

    public int getWithQuery(GraphRequest req, String queryString) {
        return execute(req, "GET", queryString);
    }

    public String getAccessToken() {
        return (auth == null) ? null : auth.accessToken;
    }

    /**
     * On a 2xx status, stores the content length in length[0] (-1 when the server sends none) and
     * returns the live stream without disconnecting; the caller must close it. On any other status
     * or an exception, the error is recorded where possible, the connection is dropped and null is
     * returned.
     */
    InputStream getStream(GraphRequest req, long[] length) {
        byte[] buffer = new byte[4096];
        int n;

        HttpURLConnection c = null;
        try {
            c = openConnection2("GET", req.getPath(), req.headers);
            if (c.getResponseCode() / 100 == 2) {
                if (length != null) {
                    length[0] = c.getContentLengthLong();
                }
                return (InputStream) c.getContent();
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(16384);
                InputStream is = c.getErrorStream();
                while ((n = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, n);
                }
                String respBody = new String(baos.toByteArray(), StandardCharsets.UTF_8);
                lastError = serializer.deserializeObject(respBody, GraphErrorResponse.class);
            }
        } catch (Exception e) {
        }
        // Reached only when no stream was returned, so the connection the caller would otherwise
        // own is not closed here by mistake.
        if (c != null) c.disconnect();
        return null;
    }

    public int getTop(GraphRequest req) {
        // Asks the server for up to 2000 items in one page through the $top query option.
        return execute(req, "GET", "$top=2000");
    }

    public int getWithOptions(GraphRequest req, String queryString) {
        return execute(req, "GET", queryString);
    }

    /**
     * The Graph v1.0 base. The "graph_url" setting (guelga-pref) points it at another server, e.g.
     * "http://127.0.0.1:8080/v1.0" for a local one.
     */
    public static String baseUrl() {
        // The preference is read again on every call, so a changed "graph_url" applies to the next
        // request without building a new client.
        String url = MainActivity.instance == null ? null : MainActivity.instance.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).getString("graph_url", null);
        return url != null ? url : "https://graph.microsoft.com/v1.0";
    }

    public GraphHttpClient(OneDriveAuth.AuthCredentials cred) {
        this.auth = cred;
    }
}
