// Stand-in for the Google sign-in client (com.google.android.gms.auth.api.signin): its intent
// asks the sign-in screen for an account; the screen answers with the same intent and the
// account's "id", "email" and "displayName" extras (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        // Unlike Play services, whose intent opens Google's own sign-in activity, this one targets
        // the app's package, so the app must answer it.
        return new Intent(ACTION_SIGN_IN).setPackage(context.getPackageName())
                .putExtra("idTokenClientId", options.idTokenClientId)
                .putExtra("requestEmail", options.email);
    }

    /** The stand-in keeps no session on the device: the account lives in the result intent only. */
    public void signOut() {
    }
}
