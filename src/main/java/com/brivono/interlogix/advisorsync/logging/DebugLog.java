/*
 * Logs at info level only when debugEnabled is set or the current panel's user name is the debug
 * account; any exception during that check is printed, not thrown.
 */
package com.brivono.interlogix.advisorsync.logging;

import android.util.Log;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;

public class DebugLog {

    private static boolean debugEnabled = false;

    public static void logInfo(String tag,String message) {
        try {
            if (debugEnabled|| (AppGlobals.currentPanel.getUserName()).equalsIgnoreCase("hrdc@debug")) {
                Log.i(tag, message);
            }
        }
        catch (Exception exp){
            exp.printStackTrace();
        }
    }
}
