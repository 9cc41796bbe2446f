package com.facebook.login;

/**
 * Stand-in for the Facebook SDK's login result (com.facebook.android:facebook-login), a sign-in service that is
 * not rebuilt here: it carries the access token of a successful login.
 */
public class LoginResult {
    private final String mAccessToken;

    public LoginResult(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
