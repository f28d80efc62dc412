/*
 * Offers arm stay, away and night choices for a multi-partition panel. Each choice opens either a
 * partition disarm screen or a keypad screen, passing the chosen mode as the "ComingFrom" extra.
 * onCreate reads the caller's "ComingFrom" extra and shared AppGlobals state (sensor count, panel
 * model code and variant) to decide whether the stay button is shown and whether it can be
 * clicked. Close and the partition disarm route finish this activity before starting the next one,
 * and back presses are ignored.
 */
package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;

public class RemoteArmScreenMultipartition extends ExitMenuActivity {

    private Button armStayButton;
    /**
     * Overwritten in onCreate, so the launching intent must carry a "ComingFrom" string; the
     * equals calls below are made on it directly.
     */
    private String comingFrom = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.arm_screen);
        overridePendingTransition(0, 0);

        ((RelativeLayout) findViewById(R.id.settings_back)).setBackgroundResource(AppGlobals.backgroundResource);

        Bundle bundle = getIntent().getExtras();
        comingFrom = bundle.getString("ComingFrom");

        DebugLog.logInfo("", "coming from " + comingFrom);

        armStayButton = (Button)findViewById(R.id.btnArmStay);

        DebugLog.logInfo("RemoteArmScreenMultipartition", "Globals.Sensorcount " + AppGlobals.sensorCount);
        // Arm stay is only offered when sensors exist and the panel is not model code 17 / variant 0
        if ((AppGlobals.sensorCount > 0) && !((AppGlobals.panelModelCode == 17) && (AppGlobals.panelModelVariant == 0))) {
            armStayButton.setVisibility(View.VISIBLE);
            armStayButton.setEnabled(true);

        } else {
            DebugLog.logInfo("RemoteArmScreenMultipartition", "Globals.Sensorcount in count " + AppGlobals.sensorCount);
            armStayButton.setVisibility(View.GONE);
        }

        // Arriving from an arm stay or mixed stay mode keeps the button in the layout but shows
        // the disabled image and makes it unclickable. If the button was already set to GONE,
        // these calls change nothing visible.
        if (comingFrom.equals(AppGlobals.ARM_STAY)) {
            DebugLog.logInfo("RemoteArmScreenMultipartition", "Globals.Sensorcount in Arm_stay " + AppGlobals.sensorCount);
            armStayButton.setBackgroundResource(R.drawable.armstay_disabled);
            armStayButton.setClickable(false);

        }

        if (comingFrom.equals(AppGlobals.MIXED_STAY)) {
            DebugLog.logInfo("RemoteArmScreenMultipartition", "Globals.Sensorcount in MIXED_STAY " + AppGlobals.sensorCount);
            armStayButton.setBackgroundResource(R.drawable.armstay_disabled);
            armStayButton.setClickable(false);
        }

        // Publishes this instance in shared global state so other code can reach the screen on
        // top.
        AppGlobals.currentActivity = this;
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed, so the user must leave through close or an arm choice.
        return;
    }

    public void btnClose_Click(View v) {

        // Finishing first keeps this screen off the back stack before the mixed home screen opens.
        finish();

        Intent intent = new Intent(this, RemoteHomeMixed.class);
        intent.putExtra("ComingFrom", AppGlobals.FROM_ARM_SCREEN);
        startActivity(intent);
    }

    /**
     * Stay sends MIXED_STAY, not ARM_STAY. The disarm screen is used only when both
     * partitionCheckEnabled and showPartitionDisarm are true. In every other case the keypad opens
     * with request code 111.
     */
    public void btnArmStay_Click(View v) {
        if (AppGlobals.partitionCheckEnabled) {

            if (AppGlobals.showPartitionDisarm) {
                goToDisarm(AppGlobals.MIXED_STAY);
            } else {
                Intent intent = new Intent(getApplicationContext(), SecurityKeypad_RemoteApp.class);
                intent.putExtra("ComingFrom", AppGlobals.MIXED_STAY);
                startActivityForResult(intent, 111);
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), SecurityKeypad_RemoteApp.class);
            intent.putExtra("ComingFrom", AppGlobals.MIXED_STAY);
            startActivityForResult(intent, 111);
        }
    }

    /**
     * Same routing as stay, carrying ARM_AWAY.
     */
    public void btnArmAway_Click(View v) {
        if (AppGlobals.partitionCheckEnabled) {
            if (AppGlobals.showPartitionDisarm) {
                goToDisarm(AppGlobals.ARM_AWAY);
            } else {
                Intent intent = new Intent(getApplicationContext(), SecurityKeypad_RemoteApp.class);
                intent.putExtra("ComingFrom", AppGlobals.ARM_AWAY);
                startActivityForResult(intent, 111);
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), SecurityKeypad_RemoteApp.class);
            intent.putExtra("ComingFrom", AppGlobals.ARM_AWAY);
            startActivityForResult(intent, 111);
        }
    }

    /**
     * Same routing as stay, carrying ARM_NIGHT.
     */
    public void btnArmNight_Click(View v) {
        if (AppGlobals.partitionCheckEnabled) {
            if (AppGlobals.showPartitionDisarm) {
                goToDisarm(AppGlobals.ARM_NIGHT);
            } else {
                Intent intent = new Intent(getApplicationContext(), SecurityKeypad_RemoteApp.class);
                intent.putExtra("ComingFrom", AppGlobals.ARM_NIGHT);
                startActivityForResult(intent, 111);
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), SecurityKeypad_RemoteApp.class);
            intent.putExtra("ComingFrom", AppGlobals.ARM_NIGHT);
            startActivityForResult(intent, 111);
        }
    }

    /**
     * Replaces this screen with the multi-partition disarm screen, handing it the requested mode.
     * Unlike the keypad path, no result comes back here.
     */
    private void goToDisarm(String comingFromParam) {
        finish();
        Intent gotoMulti = new Intent(this, RemoteMultipartitionDisarm.class);
        gotoMulti.putExtra("ComingFrom", comingFromParam);
        startActivity(gotoMulti);
    }

}
