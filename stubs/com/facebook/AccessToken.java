// Stand-in for a Facebook access token (com.facebook): the token text is the user's
// claims as URL-safe Base64 JSON (sub, email, name), which the Firebase auth stand-in reads back.
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
