/*
 * Wraps Firebase email and password sign-up and sign-in, passing each task's completion to an
 * optional AuthCallback, and exposes the current Firebase user and sign-out. Both calls return
 * immediately, and their results arrive later in the completion listener.
 */
package com.zenratra.analytics.auth;

import com.zenratra.analytics.info.UserInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class EmailAuth {

    public static void signUpWithEmail(String email, String password, final AuthCallback callback) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email,password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // Success triggers onSuccess with no user data; callers read the user
                        // afterwards through getCurrentUser.
                        if (task.isSuccessful()) {
                            if(callback != null) callback.onSuccess();
                        } else {
                            if(callback != null) callback.onFailure(task.getException().getMessage());
                        }
                    }
                });
    }

    public static void signInWithEmail(String email, String password, final AuthCallback listener) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email,password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // On failure only the exception's message text reaches the listener.
                        if (task.isSuccessful()) {
                            if(listener != null) listener.onSuccess();
                        } else {
                            if(listener != null) listener.onFailure(task.getException().getMessage());
                        }
                    }
                });
    }


    /**
     * Copies uid, display name, email and phone number into a new UserInfo, so later changes to
     * the Firebase user are not reflected in it; returns null when nobody is signed in.
     */
    public static UserInfo getCurrentUser() {
        FirebaseUser user =  FirebaseAuth.getInstance().getCurrentUser();
        if(user == null){
            return null;
        }else {
            UserInfo userInfo = new UserInfo();
            userInfo.uid          = user.getUid();
            userInfo.displayName  = user.getDisplayName();
            userInfo.email        = user.getEmail();
            userInfo.phoneNumber  = user.getPhoneNumber();
            return userInfo;
        }
    }

    public static void signOut() {
        FirebaseAuth.getInstance().signOut();
    }


}
