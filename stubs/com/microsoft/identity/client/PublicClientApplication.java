package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.common.adal.internal.cache.StorageHelper;
import com.microsoft.identity.common.internal.cache.SharedPreferencesFileManager;

/**
 * Stand-in for MSAL's PublicClientApplication (the MSAL sign-in library is not rebuilt). An
 * interactive sign-in succeeds at once as the account of the "onedrive_account" setting
 * (guelga-pref, "tester@example.com" without it) with the id "onedrive_uid"
 * ("00000000-0000-0000-1234-56789abcdef0") and hands out the token of the "onedrive_token"
 * setting ("local-onedrive-token"), which the local Graph replacement
 * (stubs/localserver/GraphServer) accepts. Signed-in accounts are kept in MSAL's cache file,
 * where silent sign-ins find them again.
 */
public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    private static final String CACHE = "com.microsoft.identity.client.account_credential_cache";
    private final Context context;

    private PublicClientApplication(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The config resource id is ignored; real MSAL reads its configuration from that resource.
     */
    public static IMultipleAccountPublicClientApplication createMultipleAccountPublicClientApplication(Context context, int configFileResourceId)
            throws MsalException, InterruptedException {
        return new PublicClientApplication(context);
    }

    private String setting(String key, String def) {
        return context.getSharedPreferences("guelga-pref", 0).getString(key, def);
    }

    private SharedPreferencesFileManager cache() {
        return new SharedPreferencesFileManager(context, CACHE, new StorageHelper(context));
    }

    @Override
    public IAccount getAccount(String identifier) throws MsalException, InterruptedException {
        String username = cache().getString(identifier + "-login.windows.net-account");
        if (username == null) throw new MsalClientException("no_account_found");
        return new Account(identifier, username);
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, final AuthenticationCallback callback) {
        // No sign-in screen is shown and the call never fails, unlike MSAL, whose interactive
        // sign-in can end in an error or a cancel.
        final Account account = new Account(setting("onedrive_uid", "00000000-0000-0000-1234-56789abcdef0"), setting("onedrive_account", "tester@example.com"));
        cache().putString(account.id + "-login.windows.net-account", account.username);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new Result(account));
            }
        });
    }

    @Override
    public IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority) throws MsalException, InterruptedException {
        // Scopes and authority are ignored and no MsalUiRequiredException is ever thrown, unlike
        // MSAL; an account not made by this class fails the cast.
        return new Result((Account) account);
    }

    private static class Account implements IAccount {
        final String id, username;

        Account(String id, String username) {
            this.id = id;
            this.username = username;
        }

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public String getAuthority() {
            return "https://login.microsoftonline.com/common";
        }
    }

    private class Result implements IAuthenticationResult {
        final Account account;

        Result(Account account) {
            this.account = account;
        }

        public String getAccessToken() {
            return setting("onedrive_token", "local-onedrive-token");
        }

        public IAccount getAccount() {
            return account;
        }
    }
}
