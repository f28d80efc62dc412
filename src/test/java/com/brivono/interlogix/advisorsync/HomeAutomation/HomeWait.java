package com.brivono.interlogix.advisorsync.HomeAutomation;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.testing.AppFlow;

/** Test helper: waits out a home screen's own start-up requests before a test taps it. */
final class HomeWait {

    private HomeWait() {
    }

    /** Until no reply has come for 1.5 s (the start-up chain shares the reply buffers). */
    static void settle() {
        final String[] last = {null};
        final long[] since = {0};
        AppFlow.idleUntil(15000, () -> {
            String now = AppGlobals.readData + "|" + AppGlobals.panelResponse;
            if (!now.equals(last[0])) {
                last[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 1500;
        });
    }
}
