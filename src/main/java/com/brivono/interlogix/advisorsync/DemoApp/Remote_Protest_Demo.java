/*
 * Demo arm-protest screen listing four sensor problems in a table, built row by row in onCreate
 * from three parallel label arrays. Cancel just closes the screen. Continue passes the received
 * "ComingFrom" value on to the arm timer demo. The label arrays are field initialisers that read
 * AppGlobals.appContext, so that context must already be set when the activity object is
 * constructed.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

/**
 * This activity shows protest screen (for demo version)
 *
 */
public class Remote_Protest_Demo extends DemoMenuActivity {


	 Context appContext;
	 TextView statusText, locationText,partitionText;
	 LayoutInflater inflater;
	 TableLayout statusTable;
	 TableRow row;
	 /**
	  * Sizes rowViews and bounds the row loop; the three label arrays hold exactly four entries
	  * each, so a larger value would index past them.
	  */
	 int rowCount =4;
	 View rowViews[] = new View[rowCount];
	 int rowIndex =0;
	 /**
	  * Each row takes the current value as its id before the value is incremented, so the four
	  * rows get ids 2000 to 2003.
	  */
	 int rowIdBase = 2000; 
	 // string which holds the coming from activity name
 	 public String comingFrom = "";
 	 
 	 
	 /**
	  * Entries line up by index with locationLabels and partitionLabels; row i shows entry i from
	  * each array.
	  */
	 String statusLabels[] = {AppGlobals.appContext.getString(R.string.open), AppGlobals.appContext.getString(R.string.low_battery), AppGlobals.appContext.getString(R.string.open), AppGlobals.appContext.getString(R.string.open)};
	 /**
	  * Each location label joins the "sensor" string with a number string, with no separator added
	  * between them.
	  */
	 String locationLabels[] = {AppGlobals.appContext.getString(R.string.sensor)+AppGlobals.appContext.getString(R.string.one), AppGlobals.appContext.getString(R.string.sensor)+AppGlobals.appContext.getString(R.string.two), AppGlobals.appContext.getString(R.string.sensor)+AppGlobals.appContext.getString(R.string.three), AppGlobals.appContext.getString(R.string.sensor)+AppGlobals.appContext.getString(R.string.four)};
	 String partitionLabels[] = {AppGlobals.appContext.getString(R.string.front_door), AppGlobals.appContext.getString(R.string.back_door), AppGlobals.appContext.getString(R.string.child_room_door), AppGlobals.appContext.getString(R.string.garage_door)};  
	 
	 /**
	  * Back is ignored, so only Cancel or Continue leaves this screen.
	  */
	 @Override
	 	public void onBackPressed() {
	 	}
	 /**
		 * procedures definition for 'btnCancel' button in protest screen
		 * @param view
		 */
	 public void btnCancel_Click(View view) {
		 finish();
	 }
	 /**
		 * procedures definition for 'btnContinue' button in protest screen
		 * @param view
		 */
	 public void btnContinue_Click(View view) {
			Intent form = new Intent(getApplicationContext(), 
					Remote_Armtimer_Demo.class);
			// Forwards the origin string unchanged, so the timer screen sees the original caller
			// rather than this screen.
			form.putExtra("ComingFrom", comingFrom); 
			startActivityForResult(form, 111);	
	 }
	  
	 @Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
			setContentView(R.layout.arm_protest);
			statusTable = (TableLayout) findViewById(R.id.armProtest_tbl_data);
			// Requires a "ComingFrom" string extra on the launching Intent.
			comingFrom = this.getIntent().getExtras().getString("ComingFrom");
		 	appContext = getApplicationContext();	 
		 	for(rowIndex = 0; rowIndex<rowCount;rowIndex++ ){
		 		row = new TableRow(this); 
		 		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
		 		// Inflated without a parent; it is then wrapped in a fresh TableRow before being
		 		// added to the table.
		 		rowViews[rowIndex] = inflater.inflate(R.layout.arm_protest_row, null); 
				statusText = (TextView)rowViews[rowIndex].findViewById(R.id.armProtest_txtView_status);
				statusText.setText(statusLabels[rowIndex]);
				locationText = (TextView)rowViews[rowIndex].findViewById(R.id.armProtest_txtView_location);
				locationText.setText(locationLabels[rowIndex]);
				partitionText = (TextView)rowViews[rowIndex].findViewById(R.id.armProtest_txtView_partition);
				partitionText.setText(partitionLabels[rowIndex]); 
				row.setId(rowIdBase);  
				row.addView(rowViews[rowIndex]); 
				statusTable.addView(row); 
		 		rowIdBase++;
		 	}
	}
}
