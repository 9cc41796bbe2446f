package com.facebook.login;

import android.app.Activity;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's login manager (com.facebook.android:facebook-common 17.0.0,
 * used by facebook-login). The SDK is served, but it cannot start here: FacebookSdk.sdkInitialize
 * fails without the Facebook app id and client token that only a Facebook app registration
 * gives, and LoginManager cannot be had before it starts. So every login answers through the
 * registered callback's onError that Facebook sign-in is unavailable.
 */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Always calls onError at once; the SDK opens the Facebook login instead.
        mCallback.onError(new FacebookException("Facebook sign-in is unavailable"));
    }
}
