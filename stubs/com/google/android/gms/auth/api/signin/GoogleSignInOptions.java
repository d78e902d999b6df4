// Stand-in for Google sign-in: what a sign-in asks for. Only the requested scopes matter here.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(Collections.emptySet());

    final Set<String> scopeUris;

    private GoogleSignInOptions(Set<String> scopeUris) {
        this.scopeUris = Collections.unmodifiableSet(new LinkedHashSet<>(scopeUris));
    }

    public static final class Builder {
        private final Set<String> scopeUris;

        public Builder(GoogleSignInOptions options) {
            scopeUris = new LinkedHashSet<>(options.scopeUris);
        }

        // The account name is the e-mail address, so it is always at hand.
        public Builder requestEmail() {
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            scopeUris.add(scope.getScopeUri());
            for (Scope s : scopes) {
                scopeUris.add(s.getScopeUri());
            }
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopeUris);
        }
    }
}
