package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

/**
 * Demo twin of DealerInfo: shows a made-up dealer's name, phone and web address on the same
 * layout, with no panel. The second web line is always hidden. Close returns to the demo screen
 * that opened it, which is still below.
 */
public class DealerInfo_Demo extends DemoMenuActivity {

	static final String demoDealerName = "DEMO DEALER";
	static final String demoDealerPhone = "555-0100";
	static final String demoDealerWeb = "www.example.com";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dealer_info);

		(((TextView) findViewById(R.id.dealerInfo_txtView_namesLine1))).setText(demoDealerName);
		(((TextView) findViewById(R.id.dealerInfo_txtView_webLine2))).setVisibility(View.GONE);
		(((TextView) findViewById(R.id.dealerInfo_txtView_phoneNo1))).setText(demoDealerPhone);
		(((TextView) findViewById(R.id.dealerInfo_txtView_webLine1))).setText(demoDealerWeb);
	}

	public void btnClose_Click(View v) {
		finish();
	}

	public void btnHelp_Click(View v) {
		System.out.println("button click event on HELP button ");
		Intent intent = new Intent(getApplicationContext(), Help_Demo.class);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back button is ignored on this screen.
	}
}
