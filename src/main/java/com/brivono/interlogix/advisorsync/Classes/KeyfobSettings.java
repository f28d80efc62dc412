package com.brivono.interlogix.advisorsync.Classes;

import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;

/**
 * The keyfob settings: with the automatic keyfob mode on, the keys act without the keypad.
 */
public class KeyfobSettings {

    public boolean isPanicKeyEnabled() {
        return new AdvisorPreferences(AdvisorApp.getAppContext()).isAutoKeyfob();
    }
}
