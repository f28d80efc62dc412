package com.brivono.interlogix.advisorsync.KeyfobActivities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** First run and login (issue 9): agreement, registration, connect, PIN and auto login. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunLoginTest {

    private PanelStandIn panel;

    @Before
    public void setUp() throws Exception {
        System.out.println("TT " + System.currentTimeMillis() + " before");
        panel = new PanelStandIn().start(8181);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        java.lang.reflect.Field f = com.brivono.interlogix.advisorsync.logging.DebugLog.class.getDeclaredField("debugEnabled");
        f.setAccessible(true);
        f.set(null, true);
    }

    @After
    public void tearDown() {
        panel.stop();
        System.out.println("TT " + System.currentTimeMillis() + " stopped");
    }

    @Test
    public void twoPartitions() {
        System.out.println("TT " + System.currentTimeMillis() + " test2 start");
        Activity home = AppFlow.loginToHome("1234");
        System.out.println("TT " + System.currentTimeMillis() + " test2 end");
        assertEquals("RemoteHomeMixed", home.getClass().getSimpleName());
    }

    @Test
    public void pinLoginReachesHome() {
        System.out.println("TT " + System.currentTimeMillis() + " test start");
        Activity home = AppFlow.loginToHome("5678");
        System.out.println("TT " + System.currentTimeMillis() + " test end");
        assertEquals("RemoteHome", home.getClass().getSimpleName());
    }
}
