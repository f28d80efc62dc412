package com.brivono.interlogix.advisorsync.common;

import com.brivono.interlogix.advisorsync.logging.DebugLog;

/**
 * The log call of the camera and dealer screens; it hands on to DebugLog.
 */
public class AppGlobals {

    public static void logInfo(String tag, String message) {
        DebugLog.logInfo(tag, message);
    }
}
