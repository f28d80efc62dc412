package com.brivono.interlogix.advisorsync.Classes;

import static com.brivono.interlogix.advisorsync.Globals.AdvisorApp.prefs;

/**
 * The camera stream settings (format ASF or MJPEG, resolution LOW, MEDIUM or HIGH), kept in the
 * app's preferences.
 */
public class CameraSettings {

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
