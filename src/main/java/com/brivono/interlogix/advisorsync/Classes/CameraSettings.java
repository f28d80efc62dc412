package com.brivono.interlogix.advisorsync.Classes;

import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;

/**
 * The camera stream settings (format ASF or MJPEG, resolution LOW, MEDIUM or HIGH), kept in the
 * app's preferences.
 */
public class CameraSettings {

    private static AdvisorPreferences prefs() {
        return new AdvisorPreferences(AdvisorApp.getAppContext());
    }

    public String getStreamFormat() {
        return prefs().getStreamFormat();
    }

    public void setStreamFormat(String format) {
        prefs().setStreamFormat(format);
    }

    public String getResolution() {
        return prefs().getResolutionType();
    }

    public void setResolution(String resolution) {
        prefs().setResolutionType(resolution);
    }
}
