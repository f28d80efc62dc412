/*
 * Mode chooser for the demo. Each of the three buttons opens the security keypad with a ComingFrom
 * tag naming the chosen mode, all under request code 111. When a child finishes with result code
 * 111, this screen passes the same code up and finishes, so a single close can unwind the whole
 * chain.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

public class ModeSelection_Demo extends DemoMenuActivity {

    /**
     * Back is ignored, so leaving this screen depends on a child returning 111.
     */
    @Override
    public void onBackPressed() {
        // can't use back button
    }

    public void btnKeyfob_Click(View v) {
        Intent i = new Intent(this.getApplicationContext(),
                SecurityKeypad_Demo.class);
        i.putExtra("ComingFrom", "ModeSelection.class_Keyfob");
        startActivityForResult(i, 111);

    }

    public void btnRemote_Click(View v) {
        Intent intent = new Intent(this.getApplicationContext(),
                SecurityKeypad_Demo.class);
        intent.putExtra("ComingFrom", "ModeSelection.class_Remote");
        startActivityForResult(intent, 111);
    }

    public void btnSms_Click(View v) {
        Intent smsIntent = new Intent(this.getApplicationContext(),
                SecurityKeypad_Demo.class);
        smsIntent.putExtra("ComingFrom", "ModeSelection.class_Sms");
        startActivityForResult(smsIntent, 111);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.utc_modeselection);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Switches on resultCode, not requestCode, so any child that returns 111 triggers the
        // unwind.
        switch (resultCode) {
            case 111: {
                setResult(111);
                finish();
                break;
            }

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
