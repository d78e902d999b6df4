// Stand-in for Google sign-in: the client an activity signs in and out with. The sign-in intent
// is a request the host's account chooser answers; its result names the chosen account under
// AccountManager.KEY_ACCOUNT_NAME.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SCOPES = "scopes";

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /**
     * The requested scopes are also remembered, so the account chosen in answer is granted them.
     */
    public Intent getSignInIntent() {
        String[] scopes = options.scopeUris.toArray(new String[0]);
        GoogleSignIn.rememberRequest(activity, options.scopeUris);
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra(EXTRA_SCOPES, scopes);
        return intent;
    }

    public Task<Void> signOut() {
        // Only clears the local preferences file and returns an already completed task, without
        // contacting Play services.
        GoogleSignIn.forget(activity);
        return Tasks.forResult(null);
    }
}
