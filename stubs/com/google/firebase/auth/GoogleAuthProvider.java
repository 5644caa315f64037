// Stand-in for Firebase auth's Google provider (com.google.firebase.auth).
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        // accessToken is ignored here; Firebase accepts either token.
        return new AuthCredential("google.com", idToken);
    }
}
