// Stand-in for Firebase auth (com.google.firebase.auth.FirebaseAuth): accounts and the signed-in
// user live in memory for the process. Email accounts are kept with their password; provider
// accounts are found by the token's claims (URL-safe Base64 JSON with "sub", see the Google and
// Facebook stand-ins).
package com.google.firebase.auth;

import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Firebase also rejects a malformed email and a password under six characters; this stub
        // accepts any non-empty pair.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return failed("The email address and the password must not be empty.");
        }
        if (passwords.containsKey(email)) {
            return failed("The email address is already in use by another account.");
        }
        passwords.put(email, password);
        return signedIn(newUser("password:" + email, null, email));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!passwords.containsKey(email)) {
            return failed("There is no user record corresponding to this email.");
        }
        if (!passwords.get(email).equals(password)) {
            return failed("The password is invalid.");
        }
        return signedIn(users.get("password:" + email));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        JSONObject claims;
        String key;
        try {
            claims = new JSONObject(new String(Base64.decode(credential.token, Base64.URL_SAFE)));
            key = credential.provider + ":" + claims.getString("sub");
        } catch (Exception e) {
            return failed("The supplied " + credential.provider + " credential is malformed.");
        }
        FirebaseUser user = users.get(key);
        if (user == null) {
            user = newUser(key, claims.optString("name", null), claims.optString("email", null));
        }
        return signedIn(user);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private FirebaseUser newUser(String key, String displayName, String email) {
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), displayName, email);
        users.put(key, user);
        return user;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        return new Task<>(new AuthResult(), null);
    }

    private static Task<AuthResult> failed(String message) {
        // Firebase fails with FirebaseAuthException subclasses that carry an error code; this stub
        // gives a plain Exception with only a message.
        return new Task<>(null, new Exception(message));
    }
}
