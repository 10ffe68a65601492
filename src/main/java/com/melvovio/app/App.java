/*
 * Gives the application context to the static helpers (database, strings, preferences, config,
 * network, keyboard) when the process starts, before any screen opens.
 */
package com.melvovio.app;

import android.app.Application;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.KeyboardUtils;
import com.melvovio.app.utils.NetworkUtils;

import database.Database;
import localization.Localizer;
import preferences.Preferences;

/**
 * The application: hands its context to the static helpers.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Each helper is set up before TCActivity's first screen can use it.
        Database.init(this);
        Localizer.init(this);
        Preferences.init(this);
        AppConfig.init(this);
        NetworkUtils.init(this);
        KeyboardUtils.init(this);
    }
}
