// Stand-in for Facebook's LoginManager (com.facebook.login). logInWithReadPermissions opens the
// login screen with REQUEST_CODE; the screen answers RESULT_OK with the same intent and the user's
// "id", "name" and "email" extras, or an "error" extra; RESULT_CANCELED (or no intent) is a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 0xFACE;
    static final String ACTION_LOGIN = "com.facebook.LOGIN";

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Data access never expires in the stand-in, so there is nothing to renew. */
    public void reauthorizeDataAccess(Activity activity) {
    }

    /**
     * This opens an activity inside the app itself instead of the library's login screens, so that
     * activity must answer the intent.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).setPackage(activity.getPackageName())
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager manager, final FacebookCallback<LoginResult> callback) {
        manager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else if (data.getStringExtra("error") != null || data.getStringExtra("id") == null) {
                    callback.onError(new FacebookException(data.getStringExtra("error") != null
                            ? data.getStringExtra("error") : "no user in the login result"));
                } else {
                    callback.onSuccess(new LoginResult(new AccessToken(token(data))));
                }
                return true;
            }
        });
    }

    private static String token(Intent data) {
        ArrayList<String> granted = data.getStringArrayListExtra("permissions");
        try {
            JSONObject claims = new JSONObject().put("sub", data.getStringExtra("id"))
                    .put("name", data.getStringExtra("name"))
                    .put("email", granted != null && granted.contains("email") ? data.getStringExtra("email") : null);
            return Base64.encodeToString(claims.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in keeps no session on the device: the token lives in the result intent only. */
    public void logOut() {
    }
}
