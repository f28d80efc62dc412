package com.brivono.interlogix.advisorsync.Classes;

import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;

/**
 * The keyfob settings: with the automatic keyfob mode on, the keys act without the keypad.
 */
public class KeyfobSettings {

    public boolean isPanicKeyEnabled() {
        return AdvisorApp.prefs().isAutoKeyfob();
    }
}
