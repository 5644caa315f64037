/*
 * Signs in through the Facebook login flow and exchanges the resulting access token for a Firebase
 * credential. signIn creates a CallbackManager held in a static field, starts the login screen and
 * registers the login callback on that manager. The host Activity must then pass its result to
 * onActivityResult, which hands it to the same manager so the registered callback fires.
 */
package com.zenratra.analytics.auth;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class FacebookAuth {

    /**
     * Shared between signIn and onActivityResult; null until the first signIn.
     */
    private static CallbackManager callbackManager;

    public static void signIn(Activity activity, final AuthCallback callback) {

        // Each attempt gets a fresh manager, replacing any previous one in the static field.
        callbackManager = CallbackManager.Factory.create();
        final LoginManager manager = LoginManager.getInstance();
        List<String> permissions = new ArrayList<String>(2);
        permissions.add("email");
        permissions.add("public_profile");
        manager.reauthorizeDataAccess(activity);
        manager.logInWithReadPermissions(activity,permissions);
        manager.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The Facebook access token becomes a Firebase credential, so success
                        // means the user is signed in to Firebase, not just to Facebook.
                        AuthCredential credential = FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken());
                        FirebaseAuth.getInstance().signInWithCredential(credential)
                                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(Task<AuthResult> task) {
                                        if (task.isSuccessful()) {
                                            if(callback != null)callback.onSuccess();
                                        } else {
                                            if(callback != null)callback.onFailure(task.getException().getMessage());
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled login is reported as a failure with the literal message
                        // "cancel".
                        if(callback != null)callback.onFailure("cancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        if(callback != null)callback.onFailure(e.getMessage());
                    }
                });

    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(callbackManager != null)callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Logs out of Facebook only; the Firebase session is ended separately through
     * EmailAuth.signOut.
     */
    public static void signOut() {
        LoginManager.getInstance().logOut();
    }

}
