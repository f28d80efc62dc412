package com.brivono.interlogix.advisorsync.Classes;

import static com.brivono.interlogix.advisorsync.Globals.AdvisorApp.prefs;

/**
 * The user's login data, kept in the app's preferences: the access code (PIN) saved at the last
 * login and the credential the app got when it registered with the panel.
 */
public class UserSettings {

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
