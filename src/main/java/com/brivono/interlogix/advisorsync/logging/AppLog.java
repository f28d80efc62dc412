package com.brivono.interlogix.advisorsync.logging;

/**
 * The log call of the emergency alarm screen; it hands on to DebugLog.
 */
public class AppLog {

    public static void logInfo(String tag, String message) {
        DebugLog.logInfo(tag, message);
    }
}
