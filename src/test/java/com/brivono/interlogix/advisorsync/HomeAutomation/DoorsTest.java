package com.brivono.interlogix.advisorsync.HomeAutomation;

import static com.brivono.interlogix.advisorsync.testing.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Door locks (issue 11), from the home screen against the stand-in: Doors lists the locks, Unlock
 * and Lock reach the panel, the row and the home screen's door icon follow.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorsTest {

    private PanelStandIn panel;

    @Before
    public void setUp() throws Exception {
        panel = new PanelStandIn().start(8181);
        AppGlobals.requestState = 0;
    }

    @After
    public void tearDown() {
        panel.stop();
    }

    @Test
    public void locksListUnlockAndLockFollowRowAndHomeIcon() {
        Activity home = AppFlow.loginToHome("5678");
        AppFlow.settle();
        final Activity doors = openDoors(home);
        assertEquals("Front door lock", text(row(doors, 0), R.id.door_txtView_title));
        assertEquals("Back door lock", text(row(doors, 1), R.id.door_txtView_title));
        assertLocked(doors, 0, true);
        assertLocked(doors, 1, false);

        assertTrue(row(doors, 0).findViewById(R.id.doors_btn_unlock).performClick());
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> panel.lock("201").lockMode.equals("0")
                && row(doors, 0).findViewById(R.id.doors_btn_lock).isEnabled()));
        assertLocked(doors, 0, false);
        home = closeDoors(doors);
        assertEquals(R.drawable.for_door_unlocked, icon(home));

        final Activity again = openDoors(home);
        assertTrue(row(again, 1).findViewById(R.id.doors_btn_lock).performClick());
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> panel.lock("202").lockMode.equals("256")
                && row(again, 1).findViewById(R.id.doors_btn_unlock).isEnabled()));
        assertLocked(again, 1, true);
        home = closeDoors(again);
        assertEquals(R.drawable.for_door_locked, icon(home));
    }

    private static Activity openDoors(Activity home) {
        AppFlow.click(home, R.id.btnDoor);
        return AppFlow.expect(Doors.class);
    }

    /** Closes Doors once the panel's lock event has reached the app's lists. */
    private Activity closeDoors(Activity doors) {
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> {
            for (AppGlobals.DoorRecord d : AppGlobals.doorLocks) {
                if (!d.state.equals(panel.lock(d.deviceId).lockMode)) {
                    return false;
                }
            }
            return true;
        }));
        AppFlow.click(doors, R.id.btnClose);
        return AppFlow.expect(RemoteHome.class);
    }

    /** A locked row offers only Unlock, an unlocked one only Lock. */
    private static void assertLocked(Activity doors, int index, boolean locked) {
        assertEquals(locked, row(doors, index).findViewById(R.id.doors_btn_unlock).isEnabled());
        assertEquals(!locked, row(doors, index).findViewById(R.id.doors_btn_lock).isEnabled());
    }

    private static int icon(Activity home) {
        return shadowOf(home.findViewById(R.id.btnDoor).getBackground()).getCreatedFromResId();
    }

    private static View row(Activity doors, int index) {
        TableLayout table = doors.findViewById(R.id.doors_tbl_data);
        return ((ViewGroup) table.getChildAt(index)).getChildAt(0);
    }
}
