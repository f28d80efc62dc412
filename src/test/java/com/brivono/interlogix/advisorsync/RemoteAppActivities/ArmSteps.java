package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.testing.AppFlow;

import org.robolectric.RuntimeEnvironment;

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
        AppFlow.click(code(AppFlow.expect(keypad), pin, acknowledged), R.id.btnClose);
        return AppFlow.expect(home);
    }
}
