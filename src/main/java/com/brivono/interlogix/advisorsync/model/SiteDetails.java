/*
 * Gives read-only access to the current site's panel, camera and mobile-app settings. The class
 * holds no fields: each getter calls prefs() on every call and returns the stored value, so a read
 * reflects whatever the preferences hold at that moment.
 */
package com.brivono.interlogix.advisorsync.model;

import static com.brivono.interlogix.advisorsync.Globals.AdvisorApp.prefs;

/**
 * The site in use: the panel and app settings that SiteDetailsDao.insert stores as one row,
 * read from the app's preferences, where they are kept (SiteRestarter copies a row back).
 */
public class SiteDetails {

    /**
     * Reads the preference's getAiSerialNoValue, not a plain serial getter.
     */
    public String getPanelSerialNo() {
        return prefs().getAiSerialNoValue();
    }

    public String getPanelWirelessMacId() {
        return prefs().getWlanMac();
    }

    public String getPanelBtMacId() {
        return prefs().getBtMac();
    }

    public String getPanelStrongPassword() {
        return prefs().getStrongPassword();
    }

    public String getPanelPinNo() {
        return prefs().getPin();
    }

    public String getPanelLocalIp() {
        return prefs().getLocalIp();
    }

    public String getPanelVersion() {
        return prefs().getPanelVersion();
    }

    public String getPanelIp() {
        return prefs().getIp();
    }

    public String getPanelRegistrationCode() {
        return prefs().getCode();
    }

    /**
     * Despite the name, this is the stored ping IP value.
     */
    public String getPanelExternalIp() {
        return prefs().getPingIp();
    }

    public String getPanelMacId() {
        return prefs().getMac();
    }

    public String getPanelBtName() {
        return prefs().getBtName();
    }

    public String getPushNotificationTag() {
        return prefs().getTag();
    }

    public String getCameraStreamingFormat() {
        return prefs().getStreamFormat();
    }

    public String getCameraResolutionType() {
        return prefs().getResolutionType();
    }

    public String getSiteName() {
        return prefs().getSiteName();
    }

    /**
     * Mode and background are plain ints as the preferences store them; this class does not
     * interpret them.
     */
    public int getMobileAppMode() {
        return prefs().getMode();
    }

    public int getMobileBackgroundImage() {
        return prefs().getBackground();
    }

    public String getMobileMsisdn() {
        return prefs().getMsisdn();
    }

    public boolean getMobileAutoKeyfob() {
        return prefs().isAutoKeyfob();
    }

    public boolean getMobileKeyfob() {
        return prefs().isKeyfob();
    }

    public boolean getMobileCellularMode() {
        return prefs().isCellular();
    }

    public boolean getMobileRemote() {
        return prefs().isRemote();
    }

    public String getMobileEthMac() {
        return prefs().getEthMac();
    }

    public String getMobileImei() {
        return prefs().getImei();
    }

    public boolean getFirstRun() {
        return prefs().isFirstRun();
    }

    /**
     * Backed by the preference's isDollar flag.
     */
    public boolean getCheckDollar() {
        return prefs().isDollar();
    }

    public boolean getEula() {
        return prefs().isEula();
    }

    public String getLaunch() {
        return prefs().getLaunch();
    }

    /**
     * Backed by the global sensor-settings flag, not by any single sensor's setting.
     */
    public boolean getSensorNotification() {
        return prefs().isSensorSettingsGlobal();
    }

    public String getPing() {
        return prefs().getPing();
    }
}
