package my.dorvitra.cloud;

import android.app.Activity;

import com.google.gson.JsonParser;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.storage.StorageUris;
import content.ContentSource;
import my.download.ArchiveLoader;
import my.onedrive.GraphHttpClient;
import my.onedrive.OneDriveAuth;

/**
 * Converts a document through OneDrive: the content is uploaded to the drive of the first
 * personal OneDrive account in the storage list and read back converted to PDF (Graph's
 * "?format=pdf"). The uploaded copy is removed once the converted stream is closed.
 */
public class OneDriveUploader {
    final Activity activity;

    public OneDriveUploader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Uploads length bytes of in under a temporary name with the type's extension, runs
     * onProgress once the upload is done and returns the converted content. A reply that is not
     * a PDF (an error document from the server) is returned as the content, so the caller can
     * tell why.
     */
    public ContentSource uploadFile(InputStream in, long length, FileType type, Activity activity, Runnable onProgress) throws Exception {
        GraphHttpClient client = null;
        for (String[] account : ArchiveLoader.storedAccounts()) {
            if (account[1].startsWith("mso://")) {
                client = OneDriveAuth.acquireSilentToken(account[1].split(StorageUris.RECORD_SEPARATOR)[2], false, activity, null);
                if (client != null) break;
            }
        }
        if (client == null) throw new IOException("no OneDrive account");
        final String token = client.getAccessToken();
        String name = "convert-" + System.currentTimeMillis() + "." + type.extension;

        HttpURLConnection put = open(GraphHttpClient.baseUrl() + "/me/drive/root:/" + name + ":/content", "PUT", token);
        put.setDoOutput(true);
        if (length > 0) put.setFixedLengthStreamingMode(length);
        try (OutputStream out = put.getOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        int putCode = put.getResponseCode();
        if (putCode / 100 != 2) {
            put.disconnect();
            throw new IOException("upload failed: " + putCode);
        }
        final String id;
        try (InputStreamReader reader = new InputStreamReader(put.getInputStream(), StandardCharsets.UTF_8)) {
            id = JsonParser.parseReader(reader).getAsJsonObject().get("id").getAsString();
        }
        if (onProgress != null) onProgress.run();

        final HttpURLConnection get = open(GraphHttpClient.baseUrl() + "/me/drive/items/" + id + "/content?format=pdf", "GET", token);
        final boolean ok = get.getResponseCode() / 100 == 2;
        final long size = ok ? get.getContentLengthLong() : 0;
        final InputStream body = new FilterInputStream(ok ? get.getInputStream() : get.getErrorStream()) {
            @Override
            public void close() throws IOException {
                super.close();
                try {
                    HttpURLConnection del = open(GraphHttpClient.baseUrl() + "/me/drive/items/" + id, "DELETE", token);
                    try {
                        del.getResponseCode();
                    } finally {
                        del.disconnect();
                    }
                } catch (IOException ignored) {
                }
            }
        };
        return new ContentSource() {
            @Override
            public InputStream getInputStream() {
                return body;
            }

            @Override
            public long getSize() {
                return size;
            }
        };
    }

    private static HttpURLConnection open(String url, String method, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.addRequestProperty("Authorization", "Bearer " + token);
        return c;
    }
}
