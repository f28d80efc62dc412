package com.brivono.interlogix.advisorsync.Classes;

import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;

/**
 * Tells which panel the app is connected to.
 */
public class PanelHelper {

    /** What the app holds about the connected panel: its stored serial number. */
    public String readPanelInfo() {
        return AdvisorApp.prefs().getAiSerialNo();
    }

    public String extractSerialNo(String panelInfo) {
        return panelInfo.trim();
    }
}
