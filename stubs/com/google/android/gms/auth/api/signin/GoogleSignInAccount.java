// Stand-in for Google sign-in: a signed-in Google account and the scopes granted to it.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInAccount {

    static final String ACCOUNT_TYPE = "com.google";

    private final String name;
    final Set<String> grantedScopeUris;

    GoogleSignInAccount(String name, Set<String> grantedScopeUris) {
        this.name = name;
        this.grantedScopeUris = Collections.unmodifiableSet(new LinkedHashSet<>(grantedScopeUris));
    }

    public Account getAccount() {
        return new Account(name, ACCOUNT_TYPE);
    }

    // A Google account is named by its e-mail address.
    public String getEmail() {
        return name;
    }
}
