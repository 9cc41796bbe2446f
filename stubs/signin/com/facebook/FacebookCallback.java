package com.facebook;

/**
 * Stand-in for the Facebook SDK's login callback (com.facebook.android:facebook-common 17.0.0,
 * used by facebook-login). The SDK is served, but it cannot start here: FacebookSdk.sdkInitialize
 * fails without the Facebook app id and client token that only a Facebook app registration
 * gives, and LoginManager cannot be had before it starts.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
