package com.brivono.interlogix.advisorsync.Classes;

import static com.brivono.interlogix.advisorsync.Globals.AdvisorApp.prefs;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;

/**
 * The panel the app is registered with and talks to. AppGlobals holds one instance under the
 * names the screens use (currentPanel, panelInfo, panelSettings, currentKeyfob). What the app
 * stores about the panel is read from its preferences; the rest is set by whoever learns it.
 */
public class PanelDetails {

    /** The panel user the app is logged in as. */
    public String userName = "";
    /** The numbers the panel gives for its video streams (as= and rs= of a stream URL). */
    public String asNumber = "";
    public String rsNumber = "";

    /** The panel's serial number, which keys its sites, sensors and settings. */
    public String getPanelId() {
        return prefs().getAiSerialNoValue();
    }

    public String getId() {
        return getPanelId();
    }

    /** The panel a sensor notification request is for. */
    public String getRequestKey() {
        return getPanelId();
    }

    public String getUserName() {
        return userName;
    }

    /** The panel's firmware version, a number. */
    public String getPanelVersion() {
        return prefs().getPanelVersion();
    }

    public String getVersion() {
        return getPanelVersion();
    }

    public String getBluetoothName() {
        return prefs().getBtName();
    }

    /** True when sensor notifications are switched on in the global settings. */
    public boolean isSensorNotificationEnabled() {
        return prefs().isSensorSettingsGlobal();
    }

    public boolean isSensorNotificationsEnabled() {
        return isSensorNotificationEnabled();
    }

    public String getPartitionCount() {
        return String.valueOf(AppGlobals.partitionCount);
    }

    public String getAsNumber() {
        return asNumber;
    }

    public String getAsValue() {
        return asNumber;
    }

    public String getRsNumber() {
        return rsNumber;
    }

    public String getRsValue() {
        return rsNumber;
    }

    /** The camera stream format chosen in the settings (ASF or MJPEG). */
    public String getStreamFormat() {
        return prefs().getStreamFormat();
    }

    /** The panel's address on the link in use. */
    public String getServerAddress() {
        return AppGlobals.localIp;
    }

    public String getHostAddress() {
        return getServerAddress();
    }
}
