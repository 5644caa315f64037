// Stand-in for Facebook login's error type (com.facebook).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
