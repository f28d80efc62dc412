package com.brivono.interlogix.advisorsync.testing;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests that run the app against the stand-in panel: before each test the panel
 * starts on the app's port and the app's state is a new process's; afterwards the panel stops and
 * the app ends, with no site stored.
 */
public abstract class PanelTest {

    protected PanelStandIn panel;
    private int started;

    @Before
    public void startPanelInANewProcess() throws Exception {
        started = AppGlobals.startedActivityCount;
        panel = new PanelStandIn().start(8181);
        // a new process has asked the panel for nothing and knows no alarms, plan or panel type
        AppGlobals.lightHomeScreen = AppGlobals.lightsRequested = AppGlobals.lockStatusRequested = false;
        AppGlobals.aagPopupShowing = AppGlobals.thermostatPolled = false;
        AppGlobals.eventsLoaded = AppGlobals.requestState = AppGlobals.pushNotificationReg = 0;
        AppGlobals.videoPlan = AppGlobals.advisorPanel = AppGlobals.isHubPanel = false;
        AppGlobals.videoPlusPlan = AppGlobals.remotePanel = AppGlobals.isCompactPanel = false;
        AppGlobals.standardPlan = AppGlobals.keyfobPanel = AppGlobals.isPartitionPanel = false;
        AppGlobals.clearState();
    }

    @After
    public void stopPanelAndEndTheApp() {
        panel.stop();
        AppFlow.closeApp();
        AppGlobals.startedActivityCount = started;
    }
}
