package com.brivono.interlogix.advisorsync.Classes;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;

/**
 * The session with the panel: its id and the level of the logged-in user.
 */
public class SessionInfo {

    /** The logged-in user's level, a number; levels at or below AppGlobals.requiredUserLevel
     * get no video controls. */
    public String userLevel = "1";

    public String getUserLevel() {
        return userLevel;
    }

    public String getSessionId() {
        return AppGlobals.sessionId;
    }
}
