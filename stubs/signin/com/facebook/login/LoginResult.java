package com.facebook.login;

/**
 * Stand-in for the Facebook SDK's login result (com.facebook.android:facebook-common 17.0.0,
 * used by facebook-login). The SDK is served, but it cannot start here: FacebookSdk.sdkInitialize
 * fails without the Facebook app id and client token that only a Facebook app registration
 * gives, and LoginManager cannot be had before it starts. It carries the access token of a
 * successful login.
 */
public class LoginResult {
    private final String mAccessToken;

    public LoginResult(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * The SDK returns an AccessToken, not a String.
     */
    public String getAccessToken() {
        return mAccessToken;
    }
}
