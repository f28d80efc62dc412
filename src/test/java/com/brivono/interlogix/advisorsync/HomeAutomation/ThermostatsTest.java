package com.brivono.interlogix.advisorsync.HomeAutomation;

import static com.brivono.interlogix.advisorsync.testing.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.PanelTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Thermostats, from the home screen against the stand-in with a second thermostat
 * (a CT32, which offers energy saving): up and down, the mode pop-up, the fan, the °C/°F switch,
 * and left and right to the next thermostat; each change reaches the panel and is shown back.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermostatsTest extends PanelTest {

    @Before
    public void setUp() {
        // Runs before each test, so the app finds two thermostats at login.
        panel.addThermostat("302", "Upstairs", "CT32");
    }

    @Test
    public void setpointModeFanScaleAndNextThermostat() {
        Activity home = AppFlow.loginToHome("5678");
        AppFlow.click(home, R.id.btnThermostat);
        Activity hallway = open();
        assertEquals("Hallway", text(hallway, R.id.thermostat_name));
        // In heat mode the shown value is the heat set point, so up and down change heatSetpoint.
        assertEquals("68", text(hallway, R.id.mode_value)); // heat set point, °F

        command(hallway, R.id.btn_up, () -> panel.thermostat("301").heatSetpoint == 69
                && text(hallway, R.id.mode_value).equals("69"));
        command(hallway, R.id.btn_down, () -> panel.thermostat("301").heatSetpoint == 68
                && text(hallway, R.id.mode_value).equals("68"));

        AppFlow.click(hallway, R.id.btnMode);
        choose(" COOL");
        // Switching to cool shows the cool set point, 76 here, so the next up press moves
        // coolSetpoint instead.
        waitFor(() -> panel.thermostat("301").mode.equals("2") && text(hallway, R.id.temparature_mode).equals("Cool to")
                && text(hallway, R.id.mode_value).equals("76"));
        command(hallway, R.id.btn_up, () -> panel.thermostat("301").coolSetpoint == 77
                && text(hallway, R.id.mode_value).equals("77"));

        assertEquals("AUTO", text(hallway, R.id.fan_on));
        command(hallway, R.id.fan, () -> panel.thermostat("301").fanMode.equals("1")
                && text(hallway, R.id.fan_on).equals("ON"));

        command(hallway, R.id.temparature_unit, () -> panel.thermostat("301").tempScale.equals("0")
                && AppGlobals.currentActivity != hallway);
        Activity celsius = AppGlobals.currentActivity;
        assertEquals("C", text(celsius, R.id.temparature_unit));
        assertEquals("21", text(celsius, R.id.temparature_value));
        // The cool set point of 77 °F shows as 25 °C, because (77 − 32) × 5 ÷ 9 = 25.
        assertEquals("25", text(celsius, R.id.mode_value)); // 77 °F

        // Right moves to the thermostat added in setUp on a new screen.
        AppFlow.click(celsius, R.id.btn_right);
        Activity upstairs = open();
        assertEquals("Upstairs", text(upstairs, R.id.thermostat_name));
        AppFlow.click(upstairs, R.id.btnMode);
        // Only the CT32 offers this option, and choose fails if the pop-up lacks it.
        choose(" SAVE ENERGY");
        waitFor(() -> panel.thermostat("302").mode.equals("4")
                && text(upstairs, R.id.temparature_mode).equals("SAVE ENERGY"));

        AppFlow.click(upstairs, R.id.btn_left);
        // Left from the second thermostat returns to the first.
        assertEquals("Hallway", text(open(), R.id.thermostat_name));
    }

    /** The next Thermostats screen, once its opening status poll is over. */
    private static Activity open() {
        Activity screen = AppFlow.expect(Thermostats.class);
        // Either a non-zero pollStatus or thermostatPolled being false ends the wait, and the 400
        // ms idle then lets the screen draw the polled values.
        waitFor(() -> AppGlobals.pollStatus != 0 || !AppGlobals.thermostatPolled);
        AppFlow.idle(400);
        return screen;
    }

    /** Clicks and waits until the change has reached the panel and the screen. */
    private static void command(Activity screen, int id, BooleanSupplier done) {
        AppFlow.click(screen, id);
        waitFor(done);
        AppFlow.idle(400);
    }

    /** Picks an option of the pop-up menu the screen showed last. */
    private static void choose(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup options = (ViewGroup) popup.getContentView();
        for (int i = 0; i < options.getChildCount(); i++) {
            // Titles must match exactly, including the leading space the menu shows.
            if (((TextView) options.getChildAt(i)).getText().toString().equals(title)) {
                assertTrue(options.getChildAt(i).performClick());
                return;
            }
        }
        // This is reached only when no option matched, so a missing mode fails with its name.
        throw new AssertionError("no option " + title);
    }

    private static void waitFor(BooleanSupplier cond) {
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, cond));
    }
}
