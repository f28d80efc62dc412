package com.brivono.interlogix.advisorsync.HomeAutomation;

import static com.brivono.interlogix.advisorsync.testing.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.PanelTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Lights, from the home screen against the stand-in: the list, on, off and the dimmer
 * reach the panel and the row shows them; the pop-up's long press switches all lights; with no
 * lights the home gives its toast. State "0" is on, as the panel reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class LightsTest extends PanelTest {

    @Test
    public void lightsListSwitchDimAndSwitchAll() {
        Activity home = AppFlow.loginToHome("5678");
        AppFlow.click(home, R.id.btnLights);
        // first stays final for the lambda below, while lights is reassigned each time a switch
        // relaunches the screen.
        final Activity first = AppFlow.expect(Lights.class);
        Activity lights = first;
        assertEquals(3, list(lights).getAdapter().getCount());
        assertEquals("Porch light", text(row(lights, 0), R.id.lights_txtView_lamp));
        assertEquals("Living room lamp", text(row(lights, 1), R.id.lights_txtView_lamp));
        // A row's On button is enabled only while the light is off, so a disabled On means the
        // light is on.
        assertFalse(row(lights, 1).findViewById(R.id.lights_btn_lamp_on).isEnabled()); // on
        assertTrue(row(lights, 0).findViewById(R.id.lights_btn_lamp_on).isEnabled()); // off

        SeekBar dimmer = row(lights, 1).findViewById(R.id.lights_seekBar_dimmer);
        dimmer.setProgress(34);
        shadowOf(dimmer).getOnSeekBarChangeListener().onStopTrackingTouch(dimmer);
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> panel.light("102").level == 30
                && !((Lights) first).progressDialog.isShowing()));
        // The extra idle lets the row redraw with the new level before it is read.
        AppFlow.idle(400);
        assertEquals("30", text(row(lights, 1), R.id.progress));
        assertEquals(30, ((SeekBar) row(lights, 1).findViewById(R.id.lights_seekBar_dimmer)).getProgress());
        lights = switchLight(lights, 1, R.id.lights_btn_lamp_off, "102", false);
        assertTrue(row(lights, 1).findViewById(R.id.lights_btn_lamp_on).isEnabled());
        assertFalse(row(lights, 1).findViewById(R.id.lights_btn_lamp_off).isEnabled());
        lights = switchLight(lights, 0, R.id.lights_btn_lamp_on, "101", true);
        assertFalse(row(lights, 0).findViewById(R.id.lights_btn_lamp_on).isEnabled());
        assertTrue(row(lights, 0).findViewById(R.id.lights_btn_lamp_off).isEnabled());

        AppFlow.click(lights, R.id.btnClose);
        home = AppFlow.expect(RemoteHome.class);
        longPressPopupLight(home); // one light on: all go off
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> !anyOn() && cachedOn() == 0));
        longPressPopupLight(home); // all off: all go on
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS,
                () -> panel.light("101").on && panel.light("102").on && panel.light("103").on));

        for (String id : new String[] {"101", "102", "103"}) {
            panel.removeLight(id);
        }
        AppFlow.click(home, R.id.btnLights);
        String none = RuntimeEnvironment.getApplication().getString(R.string.toast_lights_not_implemented);
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> ShadowToast.showedToast(none)));
    }

    /** Presses a row's On or Off button; the screen relaunches once the panel has switched the light. */
    private Activity switchLight(Activity lights, int index, int button, String id, boolean on) {
        assertTrue(row(lights, index).findViewById(button).performClick());
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> panel.light(id).on == on
                && AppGlobals.lightList.get(index).state.equals(on ? "0" : "1")));
        // Each switch finishes the old Lights screen, checked below, and starts a new one.
        Activity next = AppFlow.expect(Lights.class);
        assertTrue(lights.isFinishing());
        return next;
    }

    private void longPressPopupLight(Activity home) {
        AppFlow.click(home, R.id.appsettings);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.getContentView().findViewById(R.id.Light_Image_Button).performLongClick());
        // Dismissing the pop-up lets the next appsettings click open a new one, which
        // getLatestPopupWindow then returns.
        popup.dismiss();
    }

    private boolean anyOn() {
        return panel.light("101").on || panel.light("102").on || panel.light("103").on;
    }

    /**
     * Counts the cached lights whose state is "0", meaning on, so zero means the cache agrees that
     * every light is off.
     */
    private static int cachedOn() {
        int n = 0;
        for (int i = 0; i < AppGlobals.lights.size(); i++) {
            n += AppGlobals.lights.get(i).state.equals("0") ? 1 : 0;
        }
        return n;
    }

    private static ListView list(Activity lights) {
        // Laying out the activity first makes the list create its row views, so that getChildAt
        // can find them.
        AppFlow.layout(lights);
        return lights.findViewById(R.id.eventList);
    }

    private static View row(Activity lights, int index) {
        // getChildAt indexes views on screen, which match adapter positions only while the list is
        // not scrolled.
        return list(lights).getChildAt(index);
    }
}
