package com.qualadex.android;

import android.app.Application;

/**
 * The application: Android creates it before any screen.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Debug.v();
    }
}
