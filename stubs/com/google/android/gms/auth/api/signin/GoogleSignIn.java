// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin.GoogleSignIn). The result
// intent of the sign-in screen carries the chosen account ("id", "email", "displayName"); without
// one the sign-in failed with the intent's "statusCode" (CANCELED when the user backed out).
// The ID token is the account's claims as URL-safe Base64 JSON (aud, sub, email, name), which the
// Firebase auth stand-in reads back.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleSignIn {
    public static final int CANCELED = 16;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            int status = data == null ? CANCELED : data.getIntExtra("statusCode", CANCELED);
            return new Task<>(null, new ApiException(status, status == CANCELED ? "sign in canceled" : "sign in failed"));
        }
        String clientId = data.getStringExtra("idTokenClientId");
        String token = null;
        if (clientId != null) {
            try {
                JSONObject claims = new JSONObject().put("aud", clientId).put("sub", data.getStringExtra("id"))
                        .put("email", data.getBooleanExtra("requestEmail", false) ? data.getStringExtra("email") : null).put("name", data.getStringExtra("displayName"));
                // Unlike Google, whose ID token is a signed three-part JWT, this token is the bare
                // claims with no header or signature.
                token = Base64.encodeToString(claims.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return new Task<>(new GoogleSignInAccount(token), null);
    }
}
