package com.brivono.interlogix.advisorsync.HomeAutomation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemotePartitions;
import com.brivono.interlogix.advisorsync.model.NotificationSettings;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.PanelTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * The event log, from a two-partition home against the stand-in: the shield opens the
 * partitions, then the log with the panel's events; a recorded-video row plays its clip; the
 * filter's choice is kept in SQLite and narrows the list; refresh fetches a new event.
 */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest extends PanelTest {

    @Test
    public void eventLogListsFiltersAndRefreshes() {
        Activity home = AppFlow.loginToHome(PanelStandIn.MASTER_PIN);
        assertTrue(home instanceof RemoteHomeMixed);
        AppFlow.click(home, R.id.btnShield);
        AppFlow.click(AppFlow.expect(RemotePartitions.class), R.id.btnEvents);
        AppFlow.expect(EventLogs.class); // fetches, then opens a copy that lists
        Activity log = AppFlow.expect(EventLogs.class);
        ListView list = listed(log, panel.log().size());
        assertEquals("User Access Granted", row(list, 0).get("id"));

        int clip = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // The loop keeps the last row whose CameraTriggered is "2". If none matches, clip
            // stays -1 and the lookups below fail.
            if ("2".equals(row(list, i).get("CameraTriggered"))) {
                clip = i;
            }
        }
        assertEquals("User Recorded video", row(list, clip).get("id"));
        View clipRow = list.getAdapter().getView(clip, null, list);
        // A recorded-video row shows the shield icon, and clicking it opens the recorded-clip view
        // for its camera.
        assertEquals(View.VISIBLE, clipRow.findViewById(R.id.shielddisplayicon).getVisibility());
        clipRow.performClick();
        Activity video = AppFlow.expect(Recordedvideoview.class);
        assertEquals("Front porch", ((TextView) video.findViewById(R.id.Cameraname)).getText().toString());

        log.findViewById(R.id.filter_button).performClick();
        View filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((CheckBox) filter.findViewById(R.id.notifyOnSensorActivityCB)).setChecked(true);
        // Closing the filter pop-up stores the choice and brings up the log again, which is why
        // the next expect finds a new EventLogs.
        filter.findViewById(R.id.closeImageView).performClick();
        NotificationSettings stored = AdvisorDatabase.getInstance(AppFlow.context()).getEventSettingsTable().getSettings();
        // Read back from SQLite, the stored settings have history enabled after the
        // sensor-activity box was checked.
        assertTrue(stored.getHistoryEnabled());
        log = AppFlow.expect(EventLogs.class);
        list = listed(log, 2); // the front door's open and restore
        assertEquals("Sensor Restore", row(list, 0).get("id"));

        // Zone 2 is the back door, and opening it adds an event that becomes the first row after
        // refresh, giving three filtered rows.
        panel.openZone(2);
        AppFlow.click(log, R.id.btnRefresh);
        list = listed(AppFlow.expect(EventLogs.class), 3);
        assertEquals("Sensor Open", row(list, 0).get("id"));
        assertEquals("Back door", row(list, 0).get("txtinfo"));
    }

    /** The screen's list once it holds n rows (they are added one by one). */
    private static ListView listed(Activity log, int n) {
        final ListView list = log.findViewById(R.id.eventList);
        // The wait's result is not asserted here, because the exact count check below fails
        // instead if the rows never arrive.
        AppFlow.idleUntil(AppFlow.WAIT_MS, () -> list.getCount() >= n);
        // The extra 100 ms lets any surplus row arrive, so a list that overshoots n fails the
        // exact count.
        AppFlow.idle(100);
        assertEquals(n, list.getCount());
        return list;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> row(ListView list, int i) {
        return (Map<String, String>) list.getAdapter().getItem(i);
    }
}
