/*
 * Builds one table row per door and wires lock and unlock buttons that write each door's lock
 * state into the shared AppGlobals.doorStates array. The row and button arrays are filled in a
 * single loop in onCreate. Each button's tag encodes its door index, so the listeners can find the
 * matching button pair. The local doorStates array decides which rows are shown disabled and
 * ignore clicks. Closing returns to a home screen picked from the ComingFrom extra, which is
 * passed on with "door" appended.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

/**
 * Door list with a lock and an unlock button per door. Lock state is written to
 * AppGlobals.doorStates, which the home screens read for their door icon.
 */
public class Doors_Demo extends DemoMenuActivity {

	Context appContext;
	/**
	 * Shared by every button listener; each click overwrites it before using it.
	 */
	int clickedIndex;
	String comingFrom;
	TableLayout doorsTable;
	/**
	 * doorCount sizes the arrays and the loop below. doorNames, doorStates and
	 * AppGlobals.doorStates must each hold at least this many entries.
	 */
	int doorCount = 4;// Total number of doors in the system
	ImageView statusImage;
	/**
	 * This field is filled when the object is constructed, so AppGlobals.appContext must already be
	 * set before this activity is created.
	 */
	String[] doorNames = new String[] { AppGlobals.appContext.getString(R.string.front_door),
			AppGlobals.appContext.getString(R.string.back_door),
			AppGlobals.appContext.getString(R.string.child_room_door),
			AppGlobals.appContext.getString(R.string.garage_door) };
	TextView titleText;
	/**
	 * Per-door display state: "0" selects status_green, "1" status_orange and "2" status_ash; any
	 * other value leaves the status image as the row layout has it.
	 */
	String[] doorStates = new String[] { "0", "1", "0", "0" };

	// A state of "1" shows the door row disabled

	View[] rowViews = new View[doorCount];
	Button[] unlockButtons = new Button[doorCount];
	Button[] lockButtons = new Button[doorCount];
	/**
	 * Incremented before each use, so the four rows get ids 301 to 304.
	 */
	int rowIdBase = 300;
	int spareCounter = 1;
	int spareIndex = 0;
	TableRow rowLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.doors);
		appContext = getApplicationContext();
		Intent intent = getIntent();
		comingFrom = intent.getExtras().getString("ComingFrom");
			System.out.println("coming from "+comingFrom);
			doorsTable = (TableLayout) findViewById(R.id.doors_tbl_data);
		for (int i = 0; i < doorCount; i++) {
			rowLayout = new TableRow(this);

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (doorStates[i].equals("1")) {
				rowViews[i] = inflater.inflate(R.layout.doors_row_disabled,
						null);
			} else {
				rowViews[i] = inflater.inflate(R.layout.doors_row, null);
			}
			statusImage = (ImageView) rowViews[i]
					.findViewById(R.id.door_imageView_status);
			if (doorStates[i].equals("0")) {
				statusImage.setImageResource(R.drawable.status_green);
			} else if (doorStates[i].equals("1")) {
				statusImage.setImageResource(R.drawable.status_orange);
			} else if (doorStates[i].equals("2")) {
				statusImage.setImageResource(R.drawable.status_ash);
			}
			titleText = (TextView) rowViews[i]
					.findViewById(R.id.door_txtView_title);
			titleText.setText(doorNames[i]);
			lockButtons[i] = (Button) rowViews[i]
					.findViewById(R.id.doors_btn_lock);
			// Tags encode the door index so each listener can decode it: lock uses (i+1)*100 and
			// unlock (i+1)*200. For i=2 the lock tag 300 gives 300/100-1=2, and the unlock tag 600
			// gives 600/200-1=2.
			lockButtons[i].setTag((i + 1) * 100);
			unlockButtons[i] = (Button) rowViews[i]
					.findViewById(R.id.doors_btn_unlock);
			unlockButtons[i].setTag((i + 1) * 200);
			// An AppGlobals value of "0" means unlocked: the unlock button gets its enabled look
			// but is disabled, while the lock button stays clickable. Any other value is treated
			// as locked and the roles swap. Rows whose local state is "1" keep their layout's
			// buttons untouched.
			if (AppGlobals.doorStates[i].equals("0")) {
				if (!doorStates[i].equals("1")) {
					unlockButtons[i]
							.setBackgroundResource(R.drawable.door_unlock_enabled);
					unlockButtons[i].setEnabled(false);
					lockButtons[i]
							.setBackgroundResource(R.drawable.for_togglebtn_lock_disabled);
				}
			} else {
				if (!doorStates[i].equals("1")) {
					unlockButtons[i]
							.setBackgroundResource(R.drawable.door_unlock_disabled);
					lockButtons[i]
							.setBackgroundResource(R.drawable.door_lock_enabled);
					lockButtons[i].setEnabled(false);
				}
			}

			unlockButtons[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					clickedIndex = (Integer) v.getTag();
					clickedIndex = clickedIndex / 200 - 1;
					// Rows with local state "1" ignore clicks, leaving the shared state as it was.
					if (!doorStates[clickedIndex].equals("1")) {
						AppGlobals.doorStates[clickedIndex] = "0";
						unlockButtons[clickedIndex]
								.setBackgroundResource(R.drawable.door_unlock_enabled);
						unlockButtons[clickedIndex].setEnabled(false);
						lockButtons[clickedIndex]
								.setBackgroundResource(R.drawable.door_lock_disabled);
						lockButtons[clickedIndex].setEnabled(true);
					}

				}
			});
			lockButtons[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					clickedIndex = (Integer) v.getTag();
					clickedIndex = clickedIndex / 100 - 1;
					if (!doorStates[clickedIndex].equals("1")) {
						// Locking stores "256"; onCreate above treats every value other than "0"
						// as locked.
						AppGlobals.doorStates[clickedIndex] = "256";
						unlockButtons[clickedIndex]
								.setBackgroundResource(R.drawable.door_unlock_disabled);
						unlockButtons[clickedIndex].setEnabled(true);
						lockButtons[clickedIndex]
								.setBackgroundResource(R.drawable.door_lock_enabled);
						lockButtons[clickedIndex].setEnabled(false);
					}
				}
			});

			rowIdBase = rowIdBase + 1;
			rowLayout.setId(rowIdBase);
			rowLayout.addView(rowViews[i]);
			doorsTable.addView(rowLayout);
		}
	}

	@Override     
	public void onBackPressed() { 
		// Don't allow any other hard keys	
	}
	public void btnClose_Click(View v) {
		finish();
		// finish runs first, so this screen leaves the stack and the home screen is started fresh.
		// The contains checks run in order, and an unrecognised value falls back to
		// Remote_Home_Disarmed_Demo; for example "Remote_ArmScreen" opens Remote_Home_Armed_Demo
		// with ComingFrom "Remote_ArmScreendoor".
		Intent intent = null;
		if (comingFrom.contains("Keyfob_Home_Disarmed"))
			intent=new Intent(getApplicationContext(), Keyfob_Home_Disarmed_Demo.class);
		else if (comingFrom.contains("Keyfob_Home_Armed")||comingFrom.contains("Keyfob_ArmScreen"))
			intent=new Intent(getApplicationContext(), Keyfob_Home_Armed_Demo.class);
		else if(comingFrom.contains("Remote_Home_Armed")||comingFrom.contains("Remote_ArmScreen"))
			intent=new Intent(getApplicationContext(), Remote_Home_Armed_Demo.class);
		else if(comingFrom.contains("Remote_Home_Disarmed"))
			intent=new Intent(getApplicationContext(), Remote_Home_Disarmed_Demo.class);
		else
			intent=new Intent(getApplicationContext(), Remote_Home_Disarmed_Demo.class);
		// Because matching uses contains, the appended suffix does not stop a later pass through
		// this screen from choosing the same home screen.
		intent.putExtra("ComingFrom", comingFrom+"door");
		startActivityForResult(intent, 111);
		
	}
}
