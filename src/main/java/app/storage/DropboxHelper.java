/*
 * Keeps one shared Dropbox client, and the credential it was built from, in static fields. The
 * client is built either from a fresh sign-in or from a stored record; when that record's
 * credential is about to expire, it is refreshed and written back. The request configuration and
 * host are built once and can be pointed at another server set in preferences. Picking a file
 * first checks that a sign-in exists and that its account matches the pending record's. A reauth
 * prompt stores the path and name that the later pick uses.
 */
package app.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxClientV2Base;

import java.io.IOException;
import java.net.HttpURLConnection;

import java.util.ArrayList;

import my.download.AppUtils;
import my.download.ArchiveLoader;
import my.dorvitra.BrowserUtils;
import my.download.AssetTextCache;
import my.download.MainActivity;
import my.download.MessageDialog;
import my.download.StringIds;
import my.onedrive.AddDropActivity;

public abstract class DropboxHelper {
    /**
     * Credential behind dbxClient; restoreSession compares its access token to decide whether the
     * held client can be reused.
     */
    private static DbxCredential dropboxCredentials;
    /**
     * Non-null while the reauth guide is showing, so promptReauth opens at most one at a time.
     */
    static MessageDialog guideDialog;
    /**
     * Record awaiting reauth; its third RECORD_SEPARATOR part is the account email that chooseFile
     * compares with the signed-in account.
     */
    public static String pendingPath;
    public static String pendingName;
    /**
     * Shared client, set by startSession and restoreSession; clearClient drops it so the next
     * restoreSession builds a new one.
     */
    private static DbxClientV2 dbxClient;
    /**
     * Built on first use and then kept, so the choice between the plain and the redirecting
     * requestor is fixed by the server setting at that moment.
     */
    private static DbxRequestConfig dropboxAppInfo;
    /**
     * OAuth scopes requested on every sign-in started by persistScopes.
     */
    private static ArrayList scopes = new ArrayList();
    static {
        scopes.add("account_info.read");
        scopes.add("files.metadata.read");
        scopes.add("files.metadata.write");
        scopes.add("files.content.read");
        scopes.add("files.content.write");
        scopes.add("sharing.read");
        scopes.add("sharing.write");
    }
    public static void clearClient() {
        dbxClient = null;
    }
    /**
     * Scans MainActivity.remoteInfo, which holds newline-separated lines of tab-separated fields.
     * The second field of each line holds RECORD_SEPARATOR parts, and the first line whose parts 0
     * and 2 equal data[0] and data[2] is returned as its tab fields. Returns null when nothing is
     * saved or nothing matches.
     */
    public static String[] findSavedRecord(String[] data) {
        String saved = MainActivity.remoteInfo;
        if (saved == null) return null;
        for (String line : saved.split("\n")) {
            String[] line0 = line.split("\t");
            String[] line1 = line0[1].split(StorageUris.RECORD_SEPARATOR);
            if (line1[0].equals(data[0]) && line1[2].equals(data[2])) return line0;
        }
        return null;
    }
    public static DbxRequestConfig createAppInfoClient() {
        if (dropboxAppInfo == null)
            dropboxAppInfo = serverUrl() == null ? DbxRequestConfig.newBuilder("MaruApp").build()
                    : DbxRequestConfig.newBuilder("MaruApp").withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                        // the SDK always asks for https://host/...; the set server may be plain http and
                        // have a port
                        @Override
                        protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                            return super.prepRequest(url.replace("https://" + newHost().getApi() + "/", serverUrl() + "/"), headers, streaming);
                        }
                    }).build();
        return dropboxAppInfo;
    }
    /**
     * The "dropbox_url" setting (guelga-pref) points the client at another server, e.g.
     * "http://127.0.0.1:8080" for a local one; without it the SDK's own hosts are used.
     */
    static String serverUrl() {
        // Null when no activity instance exists, so the SDK's own hosts are used until one does.
        return MainActivity.instance == null ? null : MainActivity.instance.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).getString("dropbox_url", null);
    }
    private static DbxHost newHost() {
        // the notify host must differ from the api host, else the SDK leaves out the path root
        String host = java.net.URI.create(serverUrl()).getHost();
        // The api, content and web hosts all take the server's host name without its port; the
        // port and scheme are restored only by the prepRequest rewrite.
        return new DbxHost(host, host, host, "notify." + host);
    }
    private static DbxClientV2 newClient(DbxCredential authToken) {
        // With a custom server the client is built from the access token string and the custom
        // host; otherwise it is built from the whole credential with the SDK's hosts.
        if (serverUrl() == null)
            return new DbxClientV2(createAppInfoClient(), authToken);
        return new DbxClientV2(createAppInfoClient(), authToken.getAccessToken(), newHost());
    }
    public static boolean isValidPath(String path) {
        return true;
    }
    
    /**
     * Replaces both the shared credential and the client; the returned client is the one now held.
     */
    public static DbxClientV2 startSession(DbxCredential authToken) {
        dropboxCredentials = authToken;
        dbxClient = newClient(authToken);
        return dbxClient;
    }
    public static DbxClientV2 restoreSession(String[] data) {
        try {
            // data[1] holds RECORD_SEPARATOR parts: part 1 is the stored credential, while parts 0
            // and 2 are copied unchanged into any rewritten record.
            String[] data1 = data[1].split(StorageUris.RECORD_SEPARATOR);
            // skip the "v2:" prefix of the stored credentials
            DbxCredential authToken = DbxCredential.Reader.readFully(data1[1].substring(3));
            // The held client is reused only if it exists, was built from the same access token
            // and is not about to expire; otherwise it is rebuilt.
            if (dbxClient == null || dropboxCredentials == null || !dropboxCredentials.getAccessToken().equals(authToken.getAccessToken()) || dropboxCredentials.aboutToExpire()) {
                dbxClient = null;
                if (authToken.aboutToExpire()) {
                    // With a custom server the refresh also goes to the custom host.
                    DbxRefreshResult d = serverUrl() == null ? authToken.refresh(createAppInfoClient())
                            : authToken.refresh(createAppInfoClient(), newHost(), null);
                    // Only the access token comes from the refresh; the old expiry time, refresh
                    // token and app key are kept.
                    DbxCredential authToken0 = new DbxCredential(d.getAccessToken(), authToken.getExpiresAt(), authToken.getRefreshToken(), authToken.getAppKey());
                    dbxClient = newClient(authToken0);
                    dropboxCredentials = authToken0;
                    // Rebuilds the record as part 0, then "v2:" plus the flattened credential,
                    // then part 2, so a later restoreSession can strip the prefix and parse the
                    // credential again.
                    String newRecord = data1[0] + StorageUris.RECORD_SEPARATOR + "v2:" + serializeCredentials(authToken0) + StorageUris.RECORD_SEPARATOR + data1[2];
                    // The refreshed record replaces the stored one under data[0] before the
                    // browser entry is updated from the old record to the new one.
                    ArchiveLoader.replaceStorage(data[0], newRecord);
                    if (MainActivity.instance != null)
                        BrowserUtils.renameOrDelete(MainActivity.instance, data[1], newRecord, true);
                } else {
                    dbxClient = newClient(authToken);
                    dropboxCredentials = authToken;
                }
            }
        } catch (Exception e) {
        }
        // Any exception while parsing or refreshing is swallowed. The result is then whatever
        // dbxClient holds, which is null if it was cleared before the failure.
        return dbxClient;
    }
    public static void chooseFile(final Activity activity) {
        // Credential from a finished Auth sign-in. Null means there is none, so the user is
        // offered the Dropbox app's store page instead.
        final DbxCredential authToken = Auth.getDbxCredential();
        if (authToken == null) {
            MessageDialog d = new MessageDialog(activity, activity.getString(StringIds.info), activity.getString(StringIds.needdropbox)) {
                @Override
                public void onPositive() {
                    BrowserUtils.openUrl(activity, "market://details?id=com.dropbox.android");
                }
            };
            d.showDialog();
            return;
        }
        // Without a pending reauth, the add activity opens plainly with request code 22.
        if (pendingName == null || pendingPath == null) {
            Intent intent = new Intent(activity, AddDropActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivityForResult(intent, 22);
            return;
        }
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    DropboxHelper.clearClient();
                    DbxClientV2Base client = DropboxHelper.startSession(authToken);
                    String accountEmail = DropboxHelper.pendingPath.split(StorageUris.RECORD_SEPARATOR)[2];
                    // This network call runs on the background thread. If the signed-in email
                    // differs from the pending record's, the user is offered a new sign-in instead
                    // of replacing the record.
                    if (!accountEmail.equals(client.users().getCurrentAccount().getEmail())) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog r = new MessageDialog(activity, activity.getString(StringIds.warning), activity.getString(StringIds.reauth_desc2), activity.getString(StringIds.reauth)) {
                                    @Override
                                    public void onPositive() {
                                        DropboxHelper.persistScopes(activity);
                                        MainActivity.reauthRequested = true;
                                    }
                                };
                                r.showDialog();
                            }
                        });
                    } else {
                        // Same account: the add activity reopens with the pending name and the
                        // replace flag.
                        Intent intent = new Intent(activity, AddDropActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("name", pendingName);
                        intent.putExtra("replace", true);
                        activity.startActivityForResult(intent, 22);
                    }
                } catch (final Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // String.valueOf turns a null exception message into the text "null"
                            // rather than failing.
                            MessageDialog r = new MessageDialog(activity, activity.getString(StringIds.warning), String.valueOf(e.getMessage())) {
                                @Override
                                public void onPositive() {
                                }
                            };
                            r.showDialog();
                        }
                    });
                }
            }
        }, activity);
    }
    public static void promptReauth(final Activity activity, final String path, final Runnable onNegative) {
        if (guideDialog != null) return;
        // The pending fields are cleared up front and set again only if the user accepts the
        // guide.
        pendingPath = null;
        pendingName = null;
        guideDialog = new MessageDialog(activity, activity.getString(StringIds.guide), AppUtils.toStyledText(activity.getString(StringIds.reauth_desc).replace("{0}", "Dropbox")), activity.getString(StringIds.reauth)) {
            @Override
            public void onNegative() {
                guideDialog = null;
            }
            @Override
            public void onPositive() {
                guideDialog = null;
                // Sets pendingPath and pendingName before the sign-in starts; chooseFile later
                // reads them to match the account and to name the record it replaces.
                pendingName = ArchiveLoader.findStorageName(pendingPath = path);
                // The callback named onNegative runs here, on the positive choice, before OAuth
                // starts.
                if (onNegative != null) onNegative.run();
                persistScopes(activity);
                MainActivity.reauthRequested = true;
            }
        };
        guideDialog.showDialog();
    }
    public static void persistScopes(Context activity) {
        // The app key for the PKCE sign-in is loaded through AssetTextCache.
        String dropboxSecret = AssetTextCache.loadText(activity);
        Auth.startOAuth2PKCE(activity, dropboxSecret, createAppInfoClient(), scopes);
    }
    public static String serializeCredentials(DbxCredential authToken) {
        String tokenStr = authToken.toString();
        StringBuilder sb0 = new StringBuilder();
        // Flattens the credential text to one line: newlines are dropped, and tabs and
        // RECORD_SEPARATOR characters become spaces, so it cannot split the tab- and
        // separator-delimited records that findSavedRecord reads.
        for (char c : tokenStr.toCharArray())
            if (c != '\n') sb0.append(c == '\t' || c == StorageUris.RECORD_SEPARATOR.charAt(0) ? ' ' : c);
        return sb0.toString();
    }

}
