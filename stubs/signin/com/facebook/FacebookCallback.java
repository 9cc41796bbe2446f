package com.facebook;

/**
 * Stand-in for the Facebook SDK's login callback (com.facebook.android:facebook-login), which is
 * not served here.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
