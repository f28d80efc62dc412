package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import static com.brivono.interlogix.advisorsync.RemoteAppActivities.ArmSteps.code;
import static com.brivono.interlogix.advisorsync.testing.AppFlow.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.PanelTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Partitions on a two-partition panel (user 1234, RemoteHomeMixed): the multipartition arm screen
 * and the keypad lead to the partition picker, one partition is armed, the home shows MIXED and
 * RemotePartitions each partition's state; the arm/disarm menu's partition picker disarms one.
 */
@RunWith(RobolectricTestRunner.class)
public class PartitionsTest extends PanelTest {

    @Before
    public void setUp() {
        panel.setServicePlan("STANDARD"); // the plan under which the mixed home offers the partition picker
    }

    @Test
    public void armOnePartitionShowStatesThenDisarm() {
        Activity home = AppFlow.loginToHome(PanelStandIn.MASTER_PIN);
        Activity arm = AppFlow.clickTo(home, R.id.homeArm_btnDisArm, RemoteArmScreenMultipartition.class);
        AppFlow.click(arm, R.id.btnArmNight);
        Activity picker = code(AppFlow.expect(SecurityKeypad_RemoteApp.class), PanelStandIn.MASTER_PIN,
                RemoteMultipartitionDisarm.class);
        assertEquals("Arm night", text(picker, R.id.armScreen_mp_txtView_armStay));
        ViewGroup rows = picker.findViewById(R.id.partitons_disarm_tbl_data);
        // Rows count from 0, so child 1 is the second partition's row, and that row's first child
        // holds its label.
        assertEquals("Partition 2", text(((ViewGroup) rows.getChildAt(1)).getChildAt(0), R.id.armScreen_mp_txtView_partitionNum));
        // Only row 1 is ticked, so partition 1 stays DISARM while partition 2 goes to NIGHT; that
        // split is what makes the home show MIXED.
        ArmSteps.pick(picker, 1);
        home = AppFlow.expect(RemoteHomeMixed.class);
        assertEquals("DISARM", panel.armMode(1));
        assertEquals("NIGHT", panel.armMode(2));
        assertEquals("MIXED", text(home, R.id.homeArm_txtView_side));

        AppFlow.settle();
        AppFlow.click(home, R.id.btnShield);
        Activity partitions = AppFlow.expect(RemotePartitions.class);
        // Waits 500 ms so the screen's list is filled before its adapter is read.
        AppFlow.idle(500);
        ListView list = partitions.findViewById(R.id.eventList);
        assertEquals(2, list.getAdapter().getCount());
        // Each adapter item is a map whose "partition" key holds that partition's state text; item
        // 0 is partition 1.
        assertEquals("Disarmed", ((Map<?, ?>) list.getAdapter().getItem(0)).get("partition"));
        assertEquals("Armed night", ((Map<?, ?>) list.getAdapter().getItem(1)).get("partition"));
        AppFlow.click(partitions, R.id.btnCancel);
        home = AppFlow.expect(RemoteHomeMixed.class);

        AppFlow.click(home, R.id.homeArm_btnDisArm);
        // Menu item 1 leads to the partition picker; ArmDisarmTest's item 0 leads to the arm
        // screen instead.
        ArmSteps.menuItem(1);
        ArmSteps.pick(AppFlow.expect(RemoteMultipartitionDisarm.class), 1);
        AppFlow.expect(RemoteHomeMixed.class);
        assertEquals("DISARM", panel.armMode(2));
        // AppGlobals.partitions counts from 0, so index 1 is partition 2, while panel.armMode
        // takes the partition number from 1.
        assertEquals(AppGlobals.modeDisarm, AppGlobals.partitions[1].armState);
    }
}
