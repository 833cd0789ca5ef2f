package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * STAND-IN for Google Play services' sign-in (its token service cannot run here). The served
 * GoogleAccountCredential asks this class for an OAuth token: an account of type com.google on
 * the device (the one picked in the system account chooser) gets the token "standin:<account>",
 * which the Google API stand-in server (stubs/standin/GoogleApiServer) accepts. No real Google
 * sign-in is made. Only the members the served client and the app call are here.
 */
public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (scope == null || scope.isEmpty()) throw new IllegalArgumentException("Scope cannot be empty or null.");
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) return "standin:" + accountName;
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) {
        // Tokens of the stand-in do not expire, so there is nothing to clear.
    }
}
