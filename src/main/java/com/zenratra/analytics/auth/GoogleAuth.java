/*
 * Signs in with a Google account and exchanges its ID token for a Firebase credential. signIn
 * reads the token-request value from app meta-data, builds a GoogleSignInClient and launches its
 * sign-in Activity with request code 9001. onActivityResult matches that code, extracts the
 * account and hands it to firebaseAuthWithGoogle. The listener and client are kept in static
 * fields so the later result and signOut can reach them, and each signIn replaces both.
 */
package com.zenratra.analytics.auth;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.utils.AppUtils;
import com.zenratra.utils.DLog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

public class GoogleAuth {

    private static AuthCallback listener;
    private static GoogleSignInClient client;

    public static void signIn(Activity activity, final AuthCallback listener) {

        String requestToken = AppUtils.getMetaDataInApp(AppInitializer.application,"GOOGLE_REQUEST_TOKEN");

        // When the value is missing the listener is told at once, and neither static field
        // changes.
        if(TextUtils.isEmpty(requestToken)) {
            DLog.e("GOOGLE_REQUEST_TOKEN had not set in AndroidManifest.xml");
            if(listener != null) listener.onFailure("GOOGLE_REQUEST_TOKEN had not set in AndroidManifest.xml");
            return;
        }


        GoogleAuth.listener = listener;
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(requestToken)
                .requestEmail()
                .build();

        client = GoogleSignIn.getClient(AppInitializer.application,gso);
        // The request code here must match the one checked in onActivityResult, or the result is
        // never processed.
        activity.startActivityForResult(client.getSignInIntent(), 9001);

    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled; the listener
                // then gets "<status code> <message>".
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                if(listener != null) listener.onFailure(e.getStatusCode()+" "+e.getMessage());
            }
        }
    }

    private static void firebaseAuthWithGoogle(GoogleSignInAccount account) {

        // Only the ID token is passed; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            if(listener != null) listener.onSuccess();
                        } else {
                            if(listener != null) listener.onFailure(task.getException().getMessage());
                        }
                    }
                });

    }


    /**
     * Does nothing if signIn never built a client in this process; Firebase sign-out is handled by
     * EmailAuth.
     */
    public static void signOut() {
        if(client != null)client.signOut();
    }

}
