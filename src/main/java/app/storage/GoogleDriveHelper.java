/*
 * Signs in to Google, requests Drive authorization and builds a Drive client per account email.
 * Each client is cached with its refresh time in a static map that every caller locks. Sign-in
 * picks an account through the credential manager, then asks the authorization client; the granted
 * result is dispatched by request code to account resolution, to progress in MainActivity, or to
 * token clearing. When a token needs user consent, the record is kept in pendingAction and a
 * dialog restarts sign-in. resolveAccount then reopens the add activity to replace that record,
 * but only if the same account was chosen.
 */
package app.storage;

import android.accounts.Account;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import my.download.AppUtils;
import my.download.ArchiveLoader;
import my.download.MainActivity;
import my.download.MessageDialog;
import my.download.NativeStrings;
import my.download.StringIds;
import my.onedrive.AddGDriveActivity;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialManager;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;

public abstract class GoogleDriveHelper {
    /**
     * Record awaiting reauth; its third RECORD_SEPARATOR part is the email that resolveAccount
     * compares with the chosen account.
     */
    public static String pendingAction;
    /**
     * Account from the latest sign-in; signInWithGoogleId clears it and sets it again from the
     * returned ID credential.
     */
    private static Account account;
    
    /**
     * Maps a key to a TokenCache; getDriveService keys entries by account email and storeToken by
     * the name it is given.
     */
    private static HashMap tokenCache = new HashMap();
    private static void requestAuthorization(final Activity activity, final int requestCode, boolean writeScope) {
        // Write access asks for the full drive scope, read access only for drive.file.
        List requestedScopes = Arrays.asList(writeScope ? 
            new Scope("https://www.googleapis.com/auth/drive") : new Scope("https://www.googleapis.com/auth/drive.file"));
        com.google.android.gms.auth.api.identity.AuthorizationRequest authorizationRequest = AuthorizationRequest.builder().setRequestedScopes(requestedScopes).setAccount(account).build();
        // Results arrive on listeners; on success, handleAuthResult receives the same request
        // code.
        Identity.getAuthorizationClient(activity)
                .authorize(authorizationRequest)
                .addOnSuccessListener(authorizationResult -> handleAuthResult(activity, requestCode, authorizationResult))
                .addOnFailureListener(e -> handleAuthError(activity, e));
    }
    public static void signIn(final Activity activity, String clientName) {
        // Dropping the cached entry makes the next getDriveService fetch a new token.
        synchronized (tokenCache) { tokenCache.remove(clientName); }
        account = new Account(clientName, "com.google");
        // Request code -1 makes handleAuthResult clear the granted token instead of using it.
        requestAuthorization(activity, -1, true);
    }
    public static void forget(String clientName) {
        synchronized (tokenCache) { tokenCache.remove(clientName); }
    }
    public static void resolveAccount(final Activity activity, String actn) {
        Intent intent = new Intent(activity, AddGDriveActivity.class);

        // With a pending record, the chosen account must match the record's email before that
        // record may be replaced.
        if (pendingAction != null) {
            String email = pendingAction.split(StorageUris.RECORD_SEPARATOR)[2];
            if (!email.equals(account.name)) {
                // Clears the stored sign-in state, ignoring the outcome, and then asks the user to
                // sign in again with request code 23.
                CredentialManager signInClient = CredentialManager.create(activity);
                signInClient.clearCredentialStateAsync(new ClearCredentialStateRequest(), new CancellationSignal(), Runnable::run, new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onError(ClearCredentialException error) {
                    }
                    @Override
                    public void onResult(Void unused) {}
                });
                new MessageDialog(activity,
                        activity.getString(StringIds.warning), AppUtils.toStyledText(activity.getString(StringIds.reauth_desc2) + "\n\n" + activity.getString(StringIds.ftp_user) + ": " + email), activity.getString(StringIds.reauth)) {
                    @Override
                    public void onNegative() {
                        pendingAction = null;
                    }
                    @Override
                    public void onPositive() {
                        signInWithGoogleId(activity, 23, true);
                    }
                }.showDialog();
                return;
            }
            String[] url = new String[1];
            // Fills url[0] with the record's URL. A null URL means the record cannot be loaded,
            // so the pending action is dropped.
            String recordName = ArchiveLoader.getRecordNameAndUrl(pendingAction, url);
            if (url[0] == null) {
                Toast.makeText(activity, StringIds.cannotload, Toast.LENGTH_SHORT).show();
                pendingAction = null;
                return;
            }
            intent.putExtra("name", recordName);
            intent.putExtra("url", url[0]);
            intent.putExtra("replace", true);
            // Cleared once used, so a later call without a pending record passes actn instead.
            pendingAction = null;
        } else intent.putExtra("actn", actn);
        // Requires account to have been set by a sign-in, since both branches read its name here.
        intent.putExtra("email", account.name);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(intent, 24);
    }
    /**
     * Takes the token granted on the consent screen of a sign-in (request code 23) and goes on as
     * when no consent was needed.
     */
    public static void setAccessToken(Activity activity, String accessToken) {
        resolveAccount(activity, accessToken);
    }
    public static String currentAccountName() {
        return account != null ? account.name : null;
    }
    
    /**
     * Fetches a token only when the email's cache entry is new or older than 58 minutes; otherwise
     * it returns the cached client. Failures return null and set error[0]: FLAG_256 (256) when
     * consent is needed and FLAG_64 (64) for any other error.
     */
    public static Drive getDriveService(String clientName, Context context, int[] error, boolean writeScope) {
        String email = clientName.split(StorageUris.RECORD_SEPARATOR)[2];
        TokenCache cache;
        boolean isExpired = true;
        synchronized (tokenCache) {
            cache = (TokenCache) tokenCache.get(email);
            if (cache == null) {
                cache = new TokenCache();
                // A new entry has lastRefresh 0 and no client, so if the fetch fails it still
                // counts as expired on the next call.
                tokenCache.put(email, cache);
            } else isExpired = isTokenExpired(cache);
        }
        if (isExpired) try {
            String scope = writeScope ? "oauth2:https://www.googleapis.com/auth/drive.file" : "oauth2:https://www.googleapis.com/auth/drive";
            // GoogleAuthUtil.getToken blocks on the network, so this method must not run on the
            // main thread.
            String token = GoogleAuthUtil.getToken(context, new Account(email, "com.google"), scope);
            buildDriveService(token, cache);
        } catch (UserRecoverableAuthException e) {
            // Consent needed: the pending record is dropped. For a read on an activity, a dialog
            // offering sign-in is posted to the UI thread; the write case gets only the error
            // code.
            pendingAction = null;
            error[0] = StorageUris.FLAG_256;
            if (!writeScope && context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.runOnUiThread(new TokenRunnable(activity, clientName));
            }
            return null;
        } catch (Exception e) {
            error[0] = StorageUris.FLAG_64;
            return null;
        }
        return cache.driveService;
    }
    private static void buildDriveService(String token, TokenCache cache) {
        // Stamps the refresh time in elapsed-realtime ms, the clock that isTokenExpired compares
        // against.
        cache.lastRefresh = SystemClock.elapsedRealtime();
        Credential credential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod()).build();
        credential.setAccessToken(token);
        // The root URL is read again for every client built, so a changed drive_url applies at the
        // next token fetch.
        cache.driveService = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential).setApplicationName("MaruArar").setRootUrl(rootUrl()).build();
    }
    /**
     * The "drive_url" setting (guelga-pref) points the Drive client at another server, e.g.
     * "http://127.0.0.1:8080/" for a local one; without it Google's own is used.
     */
    static String rootUrl() {
        String url = MainActivity.instance == null ? null : MainActivity.instance.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).getString("drive_url", null);
        return url != null ? url : Drive.DEFAULT_ROOT_URL;
    }
    /**
     * Replaces any cached client for clientName with one built from a token already in hand and
     * marked as just refreshed.
     */
    public static void storeToken(String clientName, String token) {
        forget(clientName);
        TokenCache cache = new TokenCache();
        buildDriveService(token, cache);
        synchronized (tokenCache) { tokenCache.put(clientName, cache); }
    }
    private static void handleAuthResult(Activity activity, int requestCode, AuthorizationResult authorizationResult) {
        // A resolution means the user must give consent. Its intent is launched with the same
        // request code, so that result arrives in the activity rather than here.
        if (authorizationResult.hasResolution()) {
            PendingIntent pendingIntent = authorizationResult.getPendingIntent();
            try {
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, null, 0, 0, 0, null);
            } catch (Exception e) {
                Toast.makeText(activity, StringIds.err, Toast.LENGTH_SHORT).show();
            }
        } else {
            String accessToken = authorizationResult.getAccessToken();
            // Request codes: -1 clears the token after a plain sign-in, and 23 resumes
            // resolveAccount with the token as actn. 31, 33 and 34 call showProgress with true and
            // 0, 1 or 2, while 32 calls it with false and 0. Codes 31 to 34 require the activity
            // to be a MainActivity, and any other code is ignored.
            switch (requestCode) {
                case -1:
                    AuthorizationClient c = Identity.getAuthorizationClient(activity);
                    c.clearToken(ClearTokenRequest.builder().setToken(accessToken).build());
                    return;
                case 23:
                    resolveAccount(activity, accessToken);
                    return;
                case 31:
                    ((MainActivity) activity).showProgress(accessToken, true, 0);
                    return;
                case 33:
                    ((MainActivity) activity).showProgress(accessToken, true, 1);
                    return;
                case 34:
                    ((MainActivity) activity).showProgress(accessToken, true, 2);
                    return;
                case 32:
                    ((MainActivity) activity).showProgress(accessToken, false, 0);
                

            }
        }
    }
    private static void handleAuthError(Activity activity, Exception e) {
        // Every authorization failure gives the same short error toast; the exception itself is
        // not shown.
        Toast.makeText(activity, StringIds.err, Toast.LENGTH_SHORT).show();
    }
    private static boolean isTokenExpired(TokenCache cache) {
        // Expired when never refreshed or after 3600000 - 120000 = 3480000 ms (58 minutes) of
        // elapsed time, including deep sleep.
        return cache.lastRefresh == 0 || SystemClock.elapsedRealtime() - cache.lastRefresh > 3600000 - 120000;
    }
    public static void signInWithGoogleId(Activity activity, int requestCode, boolean writeScope) {
        
        if (activity.isInMultiWindowMode())  {
            Toast.makeText(activity, StringIds.notsupportinmulti, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Until the callback sets it again, currentAccountName returns null.
        account = null;
        // The server client ID is element 6 of the native string array.
        String stringId = NativeStrings.loadStringArray(activity)[6];
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(stringId)
                .setAutoSelectEnabled(false)
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();
        CredentialManager client = CredentialManager.create(activity);
        // The Runnable::run executor runs callbacks on whatever thread delivers them; errors,
        // including cancellation, are ignored.
        client.getCredentialAsync(activity, request, new CancellationSignal(), Runnable::run, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onError(GetCredentialException error) {}

            @Override
            public void onResult(GetCredentialResponse response) {
                androidx.credentials.Credential credential = response.getCredential();
                // Only a Google ID token credential goes on; its ID becomes the account name used
                // for the authorization request.
                if (credential.getType().equals("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL")) {
                    GoogleIdTokenCredential googleIdCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                    account = new Account(googleIdCredential.getId(), "com.google");
                    requestAuthorization(activity, requestCode, writeScope);
                }
            }
        });
    }

    /**
     * Cached Drive client and the elapsed-realtime ms when its token was set; 0 means no token has
     * been set yet.
     */
    static class TokenCache {
        Drive driveService;
        long lastRefresh;
    }

    /**
     * Posted to the UI thread when a read token needs consent. Accepting its dialog stores the
     * record as pendingAction and restarts sign-in with request code 23 and write access.
     */
    static class TokenRunnable implements Runnable {

        final String path;

        final Activity activity;

        TokenRunnable(Activity activity, String name) {
            this.activity = activity;
            this.path = name;
        }

        public void run() {
            new TokenDialog(this, activity, activity.getString(StringIds.warning), AppUtils.toStyledText(activity.getString(StringIds.tokeninvalid)), activity.getString(StringIds.reauth)).showDialog();
        }

        static class TokenDialog extends MessageDialog {
            final TokenRunnable outer;
            TokenDialog(TokenRunnable outer, Activity activity, CharSequence title0, CharSequence message0, CharSequence positive0) {
                super(activity, title0, message0, positive0);
                this.outer = outer;
            }
            @Override
            public void onPositive() {
                GoogleDriveHelper.pendingAction = outer.path;
                GoogleDriveHelper.signInWithGoogleId(outer.activity, 23, true);
            }
        }

    }
}
