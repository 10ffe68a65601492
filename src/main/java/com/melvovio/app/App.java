package com.melvovio.app;

import android.app.Application;

/**
 * The application: hands its context to the static helpers.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
