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
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.PanelTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Door locks, from the home screen against the stand-in: Doors lists the locks, Unlock
 * and Lock reach the panel, the row and the home screen's door icon follow.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorsTest extends PanelTest {

    @Test
    public void locksListUnlockAndLockFollowRowAndHomeIcon() {
        Activity home = AppFlow.loginToHome("5678");
        Activity doors = openDoors(home);
        assertEquals("Front door lock", text(row(doors, 0), R.id.door_txtView_title));
        assertEquals("Back door lock", text(row(doors, 1), R.id.door_txtView_title));
        assertLocked(doors, 0, true);
        assertLocked(doors, 1, false);

        home = press(doors, 0, false);
        assertEquals(R.drawable.for_door_unlocked, icon(home));
        assertEquals(R.drawable.for_door_locked, icon(press(openDoors(home), 1, true)));
    }

    /** Presses Lock or Unlock on a row: the panel's lock and the row follow; returns the home after Doors closes. */
    private Activity press(Activity doors, int index, boolean lock) {
        String id = index == 0 ? "201" : "202";
        assertTrue(row(doors, index).findViewById(lock ? R.id.doors_btn_lock : R.id.doors_btn_unlock).performClick());
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> panel.lock(id).lockMode.equals(lock ? "256" : "0")
                && row(doors, index).findViewById(lock ? R.id.doors_btn_unlock : R.id.doors_btn_lock).isEnabled()));
        assertLocked(doors, index, lock);
        return closeDoors(doors);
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
