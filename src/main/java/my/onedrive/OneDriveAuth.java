/*
 * Signs users in to Microsoft accounts through MSAL and wraps the resulting access tokens in
 * GraphHttpClient instances. Interactive sign-in starts in acquireTokenAsync on a worker thread.
 * Its callback checks the signed-in account against pendingAccountKey, which showReauthPrompt
 * sets, then opens the add-storage screen, or the group screen in group mode, with the token.
 * acquireSilentToken reuses an account already known to MSAL for calls made without the user. The
 * static fields groupMode, msalClient, pendingAccountKey, pendingAccountName and reauthDialog
 * carry state between these steps. The other helpers copy, filter and restore MSAL's
 * shared-preferences credential cache and rewrite stored account records split by
 * StorageUris.RECORD_SEPARATOR.
 */
package my.onedrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.microsoft.graph.extensions.Group;
import com.microsoft.graph.generated.BaseGroupCollectionResponse;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalDeclinedScopeException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUserCancelException;
import com.microsoft.identity.common.adal.internal.cache.StorageHelper;
import com.microsoft.identity.common.internal.cache.SharedPreferencesFileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import my.download.AppUtils;
import my.download.ArchiveLoader;
import my.download.MainActivity;
import my.download.MessageDialog;
import my.download.StringIds;
import my.download.TransitionRes;
import app.storage.StorageUris;
import app.storage.StorageUris;

public abstract class OneDriveAuth {
    private static final String[] basicScopes = new String[]{
            "user.read",
            "files.readwrite.all",
            "email"
    };

    /**
     * Same as basicScopes plus team.readbasic.all; used whenever group mode is chosen, both
     * interactively and silently.
     */
    private static final String[] teamScopes = new String[]{
            "user.read",
            "files.readwrite.all",
            "email",
            "team.readbasic.all"
    };

    static class AuthCredentials {
        String accessToken, accountName;

        public AuthCredentials(String username, String accessToken) {
            this.accountName = username;
            this.accessToken = accessToken;
        }
    }

    // when set, the team scopes are requested and the group screen is opened
    private static boolean groupMode;

    /**
     * Created lazily by acquireSilentToken and replaced with a fresh instance on each
     * acquireTokenAsync.
     */
    private static IMultipleAccountPublicClientApplication msalClient;

    /**
     * Set only when the user confirms a re-sign-in prompt. While it and pendingAccountName are
     * both set, the next successful sign-in must belong to the account in the third field of this
     * key.
     */
    public static String pendingAccountKey;
    public static String pendingAccountName;
    /**
     * Non-null while a re-sign-in prompt is on screen; showReauthPrompt uses it to avoid stacking
     * a second prompt.
     */
    static MessageDialog reauthDialog;

    /**
     * Writes every cache entry as key, separator, value, each preceded by the separator, and
     * substring(1) strips the first character of that leading separator. restoreCacheEntries
     * splits on the same separator, so keys and values must not contain it if pairs are to stay
     * aligned. Returns null when the cache is empty.
     */
    public static String dumpCache(Context context) {
        SharedPreferencesFileManager fm = new SharedPreferencesFileManager(context,
                "com.microsoft.identity.client.account_credential_cache",
                new StorageHelper(context));
        Map<String, String> map = fm.getAll();

        if (map.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                sb.append(StorageUris.RECORD_SEPARATOR).append(entry.getKey()).append(StorageUris.RECORD_SEPARATOR).append(entry.getValue());
            }
            return sb.substring(1);
        }
        return null;
    }

    /**
     * Takes a snapshot before clearing, then writes back only the entries whose key does not start
     * with uid, which removes that account's cached credentials and keeps everyone else's.
     */
    public static void removeCacheEntries(Context context, final String uid) {
        SharedPreferencesFileManager fm = new SharedPreferencesFileManager(context,
                "com.microsoft.identity.client.account_credential_cache",
                new StorageHelper(context));
        Map<String, String> map = fm.getAll();
        fm.clear();

        if (map.size() > 0) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (!entry.getKey().startsWith(uid)) {
                    fm.putString(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    static AuthenticationCallback createAuthCallback(final Activity host) {
        return new AuthenticationCallback() {

            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                String tokenValue = authenticationResult.getAccessToken();
                String username = authenticationResult.getAccount().getUsername();
                String uid = authenticationResult.getAccount().getId();

                Intent intent = new Intent(host, groupMode ? AddMSOnedriveGroup.class : AddMSOnedriveActivity.class);
                if (pendingAccountKey != null && pendingAccountName != null) {
                    // Compares the stored account id with the new one after normalizeId, so a
                    // difference only in dashes or leading zeros still counts as the same account.
                    // On a mismatch the screen is not opened; the user is offered another sign-in
                    // with the same group mode.
                    if (!normalizeId(pendingAccountKey.split(StorageUris.RECORD_SEPARATOR)[2]).equals(normalizeId(uid))) {
                        new MessageDialog(host, host.getString(StringIds.warning), host.getString(StringIds.reauth_desc2), host.getString(StringIds.reauth)) {
                            @Override
                            public void onPositive() {
                                acquireTokenAsync(host, groupMode);
                            }
                        }.showDialog();
                        return;
                    }
                    // Passes the existing storage name and a replace flag, so the opened screen
                    // knows it is re-signing an existing entry rather than adding a new one.
                    intent.putExtra("name", pendingAccountName);
                    intent.putExtra("replace", true);
                }
                intent.putExtra("user", username);
                intent.putExtra("uid", uid);
                intent.putExtra("token", tokenValue);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Request code 27 identifies this screen's result in the host activity's
                // onActivityResult.
                host.startActivityForResult(intent, 27);
            }

            @Override
            public void onError(MsalException exception) {
                // Declined scopes get a warning dialog, a user cancel is silent, and every other
                // MSAL error shows a short toast.
                if (exception instanceof MsalDeclinedScopeException) {
                    new MessageDialog(host, host.getString(StringIds.warning),
                            host.getString(StringIds.typemismatch), false, false).showDialog();
                } else if (exception instanceof MsalUserCancelException) {
                    // cancelled by the user: nothing to report
                } else {
                    Toast.makeText(host, StringIds.cannotload, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {
            }
        };
    }

    /**
     * Blocks until MSAL returns a token, so it must run off the UI thread. When MSAL has no such
     * account, or the lookup throws, reason[0] is set to ERROR_NO_ACCOUNT and null is returned. A
     * token that cannot be obtained silently instead surfaces as an MsalException, with reason
     * left untouched. The group flag must match the scopes the account was originally granted.
     */
    public static GraphHttpClient acquireSilentToken(String accountKey, boolean group, Context context, int[] reason) throws MsalException, InterruptedException {
        if (msalClient == null) {
            createMsalClient(context);
        }

        IAccount account;
        try {
            account = msalClient.getAccount(accountKey);
        } catch (Exception e) {
            if (reason != null) reason[0] = StorageUris.ERROR_NO_ACCOUNT;
            return null;
        }
        if (account == null) {
            if (reason != null) reason[0] = StorageUris.ERROR_NO_ACCOUNT;
            return null;
        }
        IAuthenticationResult authResult = msalClient.acquireTokenSilent(group ? teamScopes : basicScopes, account, account.getAuthority());

        return new GraphHttpClient(new AuthCredentials(account.getUsername(), authResult.getAccessToken()));
    }

    /**
     * Only id and displayName are requested. It returns null when the call produced no result,
     * whatever the status, and otherwise the teams sorted by displayName; a team without a display
     * name would make the sort throw.
     */
    static ArrayList getJoinedTeams(GraphHttpClient ghc) {
        GraphRequest req = new GraphRequest("/me/joinedTeams", BaseGroupCollectionResponse.class);
        ghc.getWithOptions(req, "$select=id,displayName");
        if (req.getResult() == null) return null;
        ArrayList<Group> al = new ArrayList<>();
        for (Group gr : ((BaseGroupCollectionResponse) req.getResult()).value) {
            al.add(gr);
        }
        Collections.sort(al, new Comparator() {

            public int compareByName(Group path1, Group path2) {
                return path1.displayName.compareTo(path2.displayName);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareByName((Group) o1, (Group) o2);
            }
        });
        return al;
    }

    private static void createMsalClient(Context context) throws MsalException, InterruptedException {
        // Builds the client from the bundled auth configuration resource; this call blocks, which
        // is why callers run it on a worker thread.
        msalClient = PublicClientApplication.createMultipleAccountPublicClientApplication(context, TransitionRes.ms_auth_config);
    }

    // replaces the middle field of ms5:// and ms6:// records with "-"
    public static String migrateLegacyEntries(String olds) {
        StringBuilder sb = new StringBuilder();

        for (String line : olds.split("\n")) {
            String[] entry = line.split("\t");
            sb.append('\n');
            if (entry[1].startsWith("ms5://") || entry[1].startsWith("ms6://")) {
                sb.append(entry[0]).append('\t');
                String[] rec = entry[1].split(StorageUris.RECORD_SEPARATOR);
                sb.append(rec[0]).append(StorageUris.RECORD_SEPARATOR).append('-').append(StorageUris.RECORD_SEPARATOR).append(rec[2]);
            } else {
                sb.append(line);
            }
        }
        return sb.substring(1);
    }

    public static boolean isAccountCached(String accountKey) {
        // With no stored remote info, every account counts as cached. Otherwise a match needs the
        // same first and third fields and "-" in the middle field, which is the form
        // migrateLegacyEntries writes; the key must have at least three fields.
        if (MainActivity.remoteInfo == null) return true;
        String[] keyItems = accountKey.split(StorageUris.RECORD_SEPARATOR);
        String[] lines = MainActivity.remoteInfo.split("\n");
        for (String line : lines) {
            String[] cols = line.split("\t");
            String[] items = cols[1].split(StorageUris.RECORD_SEPARATOR);
            if (items[0].equals(keyItems[0]) && items[2].equals(keyItems[2]) && items[1].equals("-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does the reverse of dumpCache, writing into the named file without clearing it, so matching
     * keys are overwritten and others are kept. A trailing field with no partner is ignored by the
     * n + 1 < pairs.length bound.
     */
    public static void restoreCacheEntries(Context context, final String filename, String serialized) {
        SharedPreferencesFileManager fm = new SharedPreferencesFileManager(context, filename,
                new StorageHelper(context));

        String[] pairs = serialized.split(StorageUris.RECORD_SEPARATOR);
        for (int n = 0; n + 1 < pairs.length; n += 2) {
            fm.putString(pairs[n], pairs[n + 1]);
        }
    }

    /**
     * Does nothing while a prompt is already showing. Clearing the pending fields first ensures
     * that a dismissed prompt cannot leave an old account to be checked against the next sign-in.
     * The local groupMode hides the static field; under REAUTH_DEFAULT the text has no group label
     * and sign-in always uses the basic scopes.
     */
    public static void showReauthPrompt(final Activity ma, String accountKey, final Runnable onOK, int flags) {
        if (reauthDialog != null) return;
        pendingAccountKey = null;
        pendingAccountName = null;

        boolean groupMode = (flags & (StorageUris.FLAG_GROUP | StorageUris.FLAG_TEAM)) != 0;
        String titleTip = ((flags == StorageUris.REAUTH_DEFAULT) ? ma.getString(StringIds.reauth_desc)
                : ma.getString(StringIds.reauth_desc4)).replace("{0}", "MSOneDrive" + ((flags != StorageUris.REAUTH_DEFAULT && groupMode) ? ("(" + ma.getString(StringIds.account_group) + ")") : ""));
        reauthDialog = new MessageDialog(ma, ma.getString(StringIds.guide),
                AppUtils.toStyledText(titleTip), ma.getString(StringIds.reauth)) {

            @Override
            public void onPositive() {
                reauthDialog = null;
                // Stored before sign-in starts so the callback can check the returned account and
                // name the storage to replace; onOK runs before the MSAL call begins.
                pendingAccountKey = accountKey;
                pendingAccountName = ArchiveLoader.findStorageName(accountKey);
                if (onOK != null) onOK.run();
                acquireTokenAsync(ma, (flags == StorageUris.REAUTH_DEFAULT) ? false : groupMode);
            }

            @Override
            public void onNegative() {
                reauthDialog = null;
            }
        };
        reauthDialog.showDialog();
    }

    public static void acquireTokenAsync(final Activity host, boolean group) {
        // Stored in the static field because the callback reads it later to choose the scopes and
        // the screen to open.
        groupMode = group;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    createMsalClient(host);
                    // Only failures to create the client or to start sign-in land in this catch
                    // and show a toast on the UI thread; errors during sign-in reach the
                    // callback's onError.
                    msalClient.acquireToken(host, groupMode ? teamScopes : basicScopes, createAuthCallback(host));

                } catch (Exception msalException) {
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(host, StringIds.cannotload, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    // drops dashes and leading zeros so that account ids can be compared
    static String normalizeId(final String id) {
        char[] d = id.replace("-", "").toCharArray();
        int n = -1;
        for (int k = 0; k < d.length; k++) {
            if (d[k] == '0' || n != -1) continue;
            n = k;
        }
        if (n < 0) n = 0;
        return new String(d, n , d.length - n);
    }
}
