package com.google.android.gms.auth.api.signin;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Stand-in for Google Sign-In's entry point (com.google.android.gms:play-services-auth), which is
 * not served here. The options and account classes are the real ones from play-services-base.
 */
public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    @NonNull
    public static GoogleSignInClient getClient(@NonNull Activity activity, @NonNull GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }
}
