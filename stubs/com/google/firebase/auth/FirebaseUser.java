// Stand-in for a Firebase auth user (com.google.firebase.auth).
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String email;

    FirebaseUser(String uid, String displayName, String email) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /** Only phone sign-in sets a number, and the stand-in has none. */
    public String getPhoneNumber() {
        return null;
    }
}
