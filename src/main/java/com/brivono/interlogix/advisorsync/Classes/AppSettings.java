package com.brivono.interlogix.advisorsync.Classes;

import static com.brivono.interlogix.advisorsync.Globals.AdvisorApp.prefs;

import android.content.res.Configuration;

import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;

/**
 * The app's settings as the exit and settings pop-ups read them: the stored site and panel
 * values, and the kind of screen the app runs on.
 */
public class AppSettings {

    /** The firmware version of the registered panel, a number. */
    public String getFirmwareVersion() {
        return prefs().getPanelVersion();
    }

    /** The serial of the site in use; empty before a panel was registered. */
    public String getSiteId() {
        return prefs().getAiSerialNo();
    }

    public String getCurrentSite() {
        return getSiteId();
    }

    public String getSiteName() {
        return prefs().getSiteName();
    }

    public void setSiteName(String name) {
        prefs().setSiteName(name);
    }

    /** Switches the automatic (no keypad) keyfob mode on or off. */
    public void setAutoMode(boolean auto) {
        prefs().setAutoKeyfob(auto);
        AppGlobals.autoKeyfob = auto;
    }

    /** True on a device whose smallest width is that of a tablet (600 dp). */
    public boolean isTablet() {
        return AdvisorApp.getAppContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** True on a large or extra-large screen. */
    public boolean isLargeScreen() {
        int size = AdvisorApp.getAppContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
