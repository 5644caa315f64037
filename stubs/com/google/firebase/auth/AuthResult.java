// Stand-in for Firebase auth's sign-in result (com.google.firebase.auth); the callers read only
// whether the task succeeded.
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
