package com.facebook;

/**
 * Stand-in for the Facebook SDK's error (com.facebook.android:facebook-core 17.0.0). The SDK is
 * served, but it cannot start here: FacebookSdk.sdkInitialize fails without the Facebook app id
 * and client token that only a Facebook app registration gives, and LoginManager cannot be had
 * before it starts.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
