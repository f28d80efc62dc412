package com.brivono.interlogix.advisorsync.Classes;

import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;

/**
 * The user's login data, kept in the app's preferences: the access code (PIN) saved at the last
 * login and the credential the app got when it registered with the panel.
 */
public class UserSettings {

    private static AdvisorPreferences prefs() {
        return new AdvisorPreferences(AdvisorApp.getAppContext());
    }

    /** True until an access code has been saved by a login. */
    public boolean isFirstLogin() {
        return getAccessCode().length() == 0;
    }

    public String getLoginCredential() {
        return prefs().getStrongPassword();
    }

    public String getAccessCode() {
        return prefs().getPin();
    }

    public void saveAccessCode(String code) {
        prefs().setPin(code);
    }
}
