package com.brivono.interlogix.advisorsync.Globals;

import android.app.Application;
import android.content.Context;

import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;

/**
 * The app's Application (the manifest names it). It is created before any screen, and from then
 * on gives every class the application context.
 */
public class AdvisorApp extends Application {

    private static AdvisorApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppGlobals.appContext = getApplicationContext();
    }

    public static AdvisorApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    /** The app's stored settings. */
    public static AdvisorPreferences prefs() {
        return new AdvisorPreferences(getAppContext());
    }
}
