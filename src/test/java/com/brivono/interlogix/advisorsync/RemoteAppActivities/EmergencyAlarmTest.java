package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import static com.brivono.interlogix.advisorsync.testing.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.brivono.interlogix.advisorsync.KeyfobActivities.Alarm;
import com.brivono.interlogix.advisorsync.KeyfobActivities.EmergencyScreen;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.PanelTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Emergency and alarms against a standard-plan panel (stand-in): EmergencyScreen (from RemoteHome) and
 * EmergencyScreen_Remote (from RemoteHomeMixed) send panic, fire and auxiliary, which the panel
 * raises on the user's partitions; each alarm opens the alarm screen of that side (Alarm from the
 * keyfob EmergencyScreen, RemoteAlarm from the remote screens), which browses the alarms; RemoteAlarm
 * shows each alarm's own partitions and, through the keypad, acknowledges them
 * (RemoteAlrmAcknowledged) and clears them on the panel.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyAlarmTest extends PanelTest {

    @Before
    public void setUp() {
        panel.setServicePlan("STANDARD"); // the plan under which the homes offer the emergency button
    }

    @Test
    public void emergencyAlarmsBrowsed() {
        Activity home = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        AppFlow.click(home, R.id.btnEmergency);
        Activity emergency = AppFlow.expect(EmergencyScreen.class);
        Activity alarm = send(emergency, R.id.btnPanic, Alarm.class);
        assertEquals("Panic alarm", text(alarm, R.id.typeOfEmergency));
        send(emergency, R.id.btnFire, Alarm.class);
        alarm = send(emergency, R.id.btnAuxiliary, Alarm.class);
        assertEquals("[PANIC 1, FIRE 1, AUXILIARY 1]", alarms());

        assertEquals("Auxiliary alarm", text(alarm, R.id.typeOfEmergency));
        assertEquals(View.GONE, alarm.findViewById(R.id.right).getVisibility());
        AppFlow.click(alarm, R.id.left);
        alarm = AppFlow.expect(Alarm.class);
        assertEquals("Fire alarm", text(alarm, R.id.typeOfEmergency));
    }

    @Test
    public void remoteAlarmsAcknowledgedThenEmergencyOnEveryPartition() {
        Activity home = AppFlow.loginToHome(PanelStandIn.MASTER_PIN);
        panel.raiseAlarm("BURGLARY", 2);
        AppFlow.expect(RemoteAlarm.class);
        panel.raiseAlarm("FIRE", 1);
        AppFlow.click(AppFlow.expect(RemoteAlarm.class), R.id.left);
        Activity alarm = AppFlow.expect(RemoteAlarm.class);
        assertEquals("Intrusion alarm", text(alarm, R.id.typeOfEmergency));
        assertEquals("Partitions: 2", text(alarm, R.id.txtView_partition));
        home = ArmSteps.acknowledge(alarm, SecurityKeypad_RemoteApp.class, PanelStandIn.MASTER_PIN,
                RemoteAlrmAcknowledged.class, RemoteHomeMixed.class);
        assertTrue(panel.alarms().isEmpty());
        assertEquals(102, panel.log().get(0).eventId);

        AppFlow.settle();
        AppFlow.click(home, R.id.btnEmergency);
        Activity emergency = AppFlow.expect(EmergencyScreen_Remote.class);
        send(emergency, R.id.btnPanic, RemoteAlarm.class);
        send(emergency, R.id.btnFire, RemoteAlarm.class);
        send(emergency, R.id.btnAuxiliary, RemoteAlarm.class);
        assertEquals("[PANIC 1, PANIC 2, FIRE 1, FIRE 2, AUXILIARY 1, AUXILIARY 2]", alarms());
    }

    /** Presses an emergency button; the panel's alarm opens the alarm screen. */
    private static Activity send(Activity emergency, int button, Class<? extends Activity> alarmScreen) {
        AppFlow.click(emergency, button);
        return AppFlow.expect(alarmScreen);
    }

    private String alarms() {
        List<String> list = new ArrayList<String>();
        for (PanelStandIn.Alarm a : panel.alarms()) {
            list.add(a.type + " " + a.partition);
        }
        return list.toString();
    }
}
