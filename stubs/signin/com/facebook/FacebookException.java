package com.facebook;

/**
 * Stand-in for the Facebook SDK's error (com.facebook.android:facebook-core), which is not served
 * here.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
