package com.brivono.interlogix.advisorsync.HomeAutomation;

import static com.brivono.interlogix.advisorsync.testing.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.PanelTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Cameras, from a one-partition home on the stand-in's video plan: the camera grid, the
 * stream settings, the live view of the stand-in's stream, Record, and Play of the recorded clip.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest extends PanelTest {

    @Test
    public void cameraGridSettingsLiveViewRecordAndPlay() throws Exception {
        Activity home = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        Activity screen = openCameras(home);
        assertEquals(PanelStandIn.DESCRIPTION + " \n Cameras", text(screen, R.id.Camera_heading));
        GridView grid = screen.findViewById(R.id.grid);
        assertEquals(1, grid.getAdapter().getCount());
        View tile = grid.getAdapter().getView(0, null, grid);
        assertEquals("Front porch", ((TextView) tile.findViewById(R.id.grid_text)).getText().toString());

        AppFlow.click(screen, R.id.camerasettings);
        // getLatestDialog returns the settings dialog just opened, and the choices reach the
        // stored preferences only when Save is pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.MJPEG)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.HIGH)).setChecked(true);
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals("MJPEG", AppGlobals.prefs.getStreamFormat());
        assertEquals("HIGH", AppGlobals.prefs.getResolutionType());

        tile.performClick();
        Activity live = AppFlow.expect(VideoActivity.class);
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> "HIGH".equals(panel.camera("401").resolution)
                && text(live, R.id.playvideo_details).equals("Front porch\nHIGH")));
        assertEquals(panel.videoUrl() + "?camera=401", field(live, "streamUrl")); // handed to the player

        // The size is taken before Record so that the assertion below can check that exactly one
        // event was added.
        int clips = panel.log().size();
        // Clearing the toast history lets the wait below see only a toast raised by Record.
        ShadowToast.reset();
        live.findViewById(R.id.Record).performClick();
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(live.getString(R.string.Recording_Started), ShadowToast.getTextOfLatestToast());
        assertEquals(clips + 1, panel.log().size());
        assertEquals(257, panel.log().get(0).eventId); // the new clip

        live.findViewById(R.id.play).performClick();
        Activity recorded = AppFlow.expect(Recordedvideoview.class);
        assertEquals("Front porch", text(recorded, R.id.Cameraname));
        String clip = field(recorded, "streamUrl"); // the new clip's numbers, as the panel gave them
        // Only the prefix and the suffix are fixed, because the port and the clip numbers between
        // them come from the panel's reply.
        assertTrue(clip.startsWith("https://" + PanelStandIn.HOST + ":"));
        assertTrue(clip, clip.endsWith("/play.mp4?cm=FF:FF:FF:FF:FF:FF&as=2&rs=1&token4=morgan"));
        AppFlow.click(recorded, R.id.btnClose); // back to the live view of the same camera
        // camera_index 0 is the grid's only tile, so Close returned to the camera that was
        // playing.
        assertEquals(0, AppFlow.expect(VideoActivity.class).getIntent().getIntExtra("camera_index", -1));

        AppFlow.click(screen, R.id.btnClose);
        home = AppFlow.expect(RemoteHome.class);
        AppFlow.settle();
        panel.setServicePlan("STANDARD"); // the panel now refuses the camera list
        ShadowToast.reset();
        AppFlow.click(home, R.id.camerabutton);
        assertTrue(AppFlow.idleUntil(AppFlow.WAIT_MS, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(home.getString(R.string.toast_camera_not_implemented), ShadowToast.getTextOfLatestToast());
        // follow waits up to 2000 ms, and null means the camera screen never opened after the
        // refusal.
        assertNull(AppFlow.follow(2000, CameraScreen.class));
    }

    /**
     * A guest still reaches the live view, but Record and Play are hidden with INVISIBLE.
     */
    @Test
    public void guestGetsNoRecordOrPlay() {
        Activity home = AppFlow.loginToHome(PanelStandIn.GUEST_PIN);
        GridView grid = openCameras(home).findViewById(R.id.grid);
        grid.getAdapter().getView(0, null, grid).performClick();
        Activity live = AppFlow.expect(VideoActivity.class);
        assertEquals(View.INVISIBLE, live.findViewById(R.id.Record).getVisibility());
        assertEquals(View.INVISIBLE, live.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void twoPartitionHomeCamerasButtonOpensTheCameras() {
        Activity home = AppFlow.loginToHome(PanelStandIn.MASTER_PIN);
        assertTrue(home instanceof RemoteHomeMixed);
        AppFlow.click(home, R.id.camerabutton);
        AppFlow.expect(CameraScreen.class);
    }

    /** The camera button of the home's pop-up, shown on the video plan; returns the camera screen. */
    private static Activity openCameras(Activity home) {
        AppFlow.click(home, R.id.appsettings);
        View camera = shadowOf(home.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.Camera_Imagebutton);
        assertEquals(View.VISIBLE, camera.getVisibility());
        camera.performClick();
        return AppFlow.expect(CameraScreen.class);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, and
        // throws NoSuchFieldException when the field is absent. The unchecked cast lets the caller
        // choose the type, so a wrong type fails with ClassCastException where the value is used.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
