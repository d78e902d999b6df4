// Stand-in for Google sign-in: entry points. A sign-in is remembered in the app's own
// SharedPreferences file "google_sign_in_stand_in" (account name and granted scopes) until
// sign-out.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignIn {

    private static final String PREFS_NAME = "google_sign_in_stand_in";
    private static final String KEY_ACCOUNT_NAME = "account_name";
    private static final String KEY_GRANTED_SCOPES = "granted_scopes";
    private static final String KEY_REQUESTED_SCOPES = "requested_scopes";

    /**
     * Application context of the last client, so getSignedInAccountFromIntent, which gets no
     * context, can remember the account.
     */
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String name = prefs.getString(KEY_ACCOUNT_NAME, null);
        if (name == null)
            return null;
        return new GoogleSignInAccount(name,
                prefs.getStringSet(KEY_GRANTED_SCOPES, Collections.emptySet()));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null)
            return false;
        for (Scope scope : scopes) {
            if (!account.grantedScopeUris.contains(scope.getScopeUri()))
                return false;
        }
        return true;
    }

    /**
     * Reads the account chosen in answer to the sign-in intent. It is granted the scopes of that
     * request and remembered for later visits.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Unlike the real call, which parses a Play services sign-in result, this reads only the
        // account name extra, and a missing or empty name gives a failed task.
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.isEmpty())
            return Tasks.forException(new Exception("Sign-in failed: no account was chosen."));

        Set<String> scopes = Collections.emptySet();
        // Nothing is saved if getClient never ran in this process, so the account then comes back
        // with no scopes and getLastSignedInAccount will not find it later.
        if (appContext != null) {
            SharedPreferences prefs = prefs(appContext);
            scopes = prefs.getStringSet(KEY_REQUESTED_SCOPES, Collections.emptySet());
            prefs.edit()
                    .putString(KEY_ACCOUNT_NAME, name)
                    .putStringSet(KEY_GRANTED_SCOPES, new HashSet<>(scopes))
                    .remove(KEY_REQUESTED_SCOPES)
                    .apply();
        }
        return Tasks.forResult(new GoogleSignInAccount(name, scopes));
    }

    static void rememberRequest(Context context, Set<String> scopeUris) {
        prefs(context).edit().putStringSet(KEY_REQUESTED_SCOPES, new HashSet<>(scopeUris)).apply();
    }

    static void forget(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
