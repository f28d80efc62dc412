package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import static com.brivono.interlogix.advisorsync.testing.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

/** Test helper for the arm, disarm, emergency and alarm tests: steps a user takes on the app's screens. */
public final class ArmSteps {

    private ArmSteps() {
    }

    /** Keys the code on a keypad screen, presses OK and waits for one of the next screens. */
    @SafeVarargs
    public static Activity code(Activity keypad, String pin, Class<? extends Activity>... next) {
        AppFlow.enterPin(keypad, pin);
        return AppFlow.expect(next);
    }

    /** Taps an item of the arm/disarm menu that the arm tile opened. */
    public static void menuItem(int index) {
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(((ViewGroup) menu.getContentView()).getChildAt(index).performClick());
        AppFlow.idle(0);
    }

    /**
     * Continue on the protest of an open zone when arming stay: the panel arms with the zone
     * bypassed, and the timer counts down the exit delay. Returns the timer.
     */
    public static Activity continueArmingStay(Activity protest, Class<? extends Activity> timerScreen, PanelStandIn panel, int zone) {
        AppFlow.click(protest, R.id.btnContinue);
        Activity timer = AppFlow.expect(timerScreen);
        assertEquals("Arming stay...", text(timer, R.id.textStatusone));
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> panel.armMode(1).equals("STAY") && panel.zone(zone).bypassed));
        AppFlow.idle(1500);
        String count = text(timer, R.id.count);
        AppFlow.idle(1500);
        assertNotEquals(count, text(timer, R.id.count));
        return timer;
    }

    /** The timer's countdown runs to the end of the exit delay. */
    public static void exitDelayEnds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(PanelStandIn.EXIT_MINUTES));
    }

    /** On the protest of one open zone: the zone is listed, its name under that key of the row. */
    public static void listsOneOpenZone(Activity protest, String key, String zone) {
        assertEquals("Open zones", text(protest, R.id.protest_header));
        ListView rows = protest.findViewById(R.id.eventList);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(zone, ((Map<?, ?>) rows.getAdapter().getItem(0)).get(key));
    }

    /** On a partition picker: ticks the partition of that row and presses Continue. */
    public static void pick(Activity picker, int row) {
        ViewGroup rows = picker.findViewById(R.id.partitons_disarm_tbl_data);
        ((CheckBox) ((ViewGroup) rows.getChildAt(row)).getChildAt(0).findViewById(R.id.armScreen_mp_chkBox_disarm)).setChecked(true);
        AppFlow.click(picker, R.id.btnContinue);
    }

    /** On an alarm screen: the alarm button, the code on the keypad, Close on the acknowledged screen; returns the home. */
    public static Activity acknowledge(Activity alarm, Class<? extends Activity> keypad, String pin,
                                       Class<? extends Activity> acknowledged, Class<? extends Activity> home) {
        AppFlow.click(alarm, R.id.alarm_logo);
        Activity ack = code(AppFlow.expect(keypad), pin, acknowledged);
        assertNotEquals("", text(ack, R.id.typeOfEmergencyAck)); // the alarm's type
        AppFlow.click(ack, R.id.btnClose);
        return AppFlow.expect(home);
    }
}
