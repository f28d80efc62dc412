/*
 * Builds a lighting demo screen of four table rows, each inflated from the same row layout with On
 * and Off buttons whose drawables and enabled state follow the shared AppGlobals.lightStates
 * array. Row 0 keeps its dimmer slider and a value label, while rows 1 to 3 hide the slider and
 * show a status image and a lamp name. Each button carries a tag that encodes its row. Every click
 * listener decodes that tag into the shared lampIndex field to find which pair of buttons to
 * repaint. Close finishes the screen and reopens a home screen chosen from the ComingFrom extra.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

public class Lights_Demo extends DemoMenuActivity {

	Context appContext;

	LayoutInflater inflater;
	TableLayout lightsTable;
	TableRow row;
	int rowCount = 4;

	/**
	 * Field initializers read AppGlobals.appContext, so it must already be set when the activity
	 * object is built; LoginDemo sets it in its onCreate.
	 */
	String[] lampNames = { AppGlobals.appContext.getString(R.string.garage_lamp),
			AppGlobals.appContext.getString(R.string.music_system),
			AppGlobals.appContext.getString(R.string.room_lamp),
			AppGlobals.appContext.getString(R.string.hallway_lamp) };

	/**
	 * Starts as all "0". The status images for rows 1 to 3 are chosen from these values, and the
	 * row-0 listeners skip their work when an entry is "1".
	 */
	String[] lampStates = { "0", "0", "0", "0" };

	/**
	 * Every per-row array is sized by rowCount, so rowCount must match the number of entries in
	 * lampNames and lampStates.
	 */
	View[] rowViews = new View[rowCount];

	SeekBar dimmerSeekBar;
	ImageView[] lightColorViews = new ImageView[rowCount];
	TextView lampNameView;
	Button[] onButtons = new Button[rowCount];
	Button[] offButtons = new Button[rowCount];

	TextView progressView;
	/**
	 * Row ids start at 100 and rise by one per row, giving 100 to 103.
	 */
	int rowId = 100;
	int rowIndex = 0;
	int lampIndex;
	String comingFrom;

	/**
	 * Back is swallowed, so the Close button is the way off this screen.
	 */
	@Override
	public void onBackPressed() {
		// can't use back nutton
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.lights_demo);

		Bundle extras = getIntent().getExtras();
		// The ComingFrom extra is required, because btnClose_Click calls contains on it.
		comingFrom = extras.getString("ComingFrom");

		appContext = this.getApplicationContext();

		lightsTable = (TableLayout) findViewById(R.id.lights_tbl_data);
		row = new TableRow(this);
		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		rowViews[rowIndex] = inflater
				.inflate(R.layout.lights_dimmer_row, null);
		dimmerSeekBar = (SeekBar) rowViews[rowIndex]
				.findViewById(R.id.lights_seekBar_dimmer);

		lightColorViews[rowIndex] = (ImageView) rowViews[rowIndex]
				.findViewById(R.id.lights_lamps_lightColor);

		onButtons[rowIndex] = (Button) rowViews[rowIndex]
				.findViewById(R.id.lights_btn_lamp_on);
		// On tags are (row+1)*100 and Off tags are (row+1)*200, so dividing by the same factor and
		// subtracting one recovers the row; row 0 gets 100 and 200, and both decode to 0.
		onButtons[rowIndex].setTag((rowIndex + 1) * 100);

		offButtons[rowIndex] = (Button) rowViews[rowIndex]
				.findViewById(R.id.lights_btn_lamp_off);
		offButtons[rowIndex].setTag((rowIndex + 1) * 200);

		// "0" disables On and enables Off, which is the state the On listener writes. Any other
		// value shows the opposite pairing.
		if (AppGlobals.lightStates[rowIndex].equals("0")) {
			onButtons[rowIndex]
					.setBackgroundResource(R.drawable.light_on_enabled);
			onButtons[rowIndex].setEnabled(false);
			offButtons[rowIndex]
					.setBackgroundResource(R.drawable.light_off_disabled);
		} else {
			onButtons[rowIndex]
					.setBackgroundResource(R.drawable.light_on_disabled);
			offButtons[rowIndex].setBackgroundResource(R.drawable.light_off_enabled);
			offButtons[rowIndex].setEnabled(false);

		}

		onButtons[rowIndex].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// lampIndex is a field shared by all listeners; they all run on the UI thread, so
				// it is written and read within a single click.
				lampIndex = (Integer) v.getTag();
				lampIndex = (lampIndex / (100)) - 1;
				if (lampStates[lampIndex].equals("1")) {
					// do nothing
				} else {
					// Pressing On records "0" and pressing Off records "1" in the shared array,
					// and the next build of this screen reads those values back.
					AppGlobals.lightStates[lampIndex] = "0";
					onButtons[lampIndex]
							.setBackgroundResource(R.drawable.light_on_enabled);
					onButtons[lampIndex].setEnabled(false);
					offButtons[lampIndex]
							.setBackgroundResource(R.drawable.light_off_disabled);
					offButtons[lampIndex].setEnabled(true);
				}

			}

		});

		offButtons[rowIndex].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				lampIndex = (Integer) v.getTag();
				lampIndex = (lampIndex / (200)) - 1;
				if (lampStates[lampIndex].equals("1")) {
					// do nothing
				} else {
					AppGlobals.lightStates[lampIndex] = "1";
					onButtons[lampIndex]
							.setBackgroundResource(R.drawable.light_on_disabled);
					onButtons[lampIndex].setEnabled(true);
					offButtons[lampIndex]
							.setBackgroundResource(R.drawable.light_off_enabled);
					offButtons[lampIndex].setEnabled(false);

				}

			}

		});

		progressView = (TextView) rowViews[rowIndex]
				.findViewById(R.id.progress);
		// Initial label shown before the slider is moved.
		progressView.setText("40");
		dimmerSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						int i = progress;
						progressView.setText("" + i);

						// Rounds the raw progress to tens: 37 falls in 36..45 and shows "40", and
						// anything from 0 to 15 shows "10". A value outside 0..100 keeps the raw
						// number written just above.
						if (i >= 0 && i <= 15) {
							progressView.setText("10");
						} else if (i > 15 && i <= 25) {
							progressView.setText("20");
						} else if (i > 25 && i <= 35) {
							progressView.setText("30");
						} else if (i > 35 && i <= 45) {
							progressView.setText("40");
						} else if (i > 45 && i <= 55) {
							progressView.setText("50");
						} else if (i > 55 && i <= 65) {
							progressView.setText("60");
						} else if (i > 65 && i <= 75) {
							progressView.setText("70");
						} else if (i > 75 && i <= 85) {
							progressView.setText("80");
						} else if (i > 85 && i <= 95) {
							progressView.setText("90");
						} else if (i > 95 && i <= 100) {
							progressView.setText("100");
						}

					}
				});
		row.setId(rowId);
		row.addView(rowViews[rowIndex]);
		lightsTable.addView(row);
		rowId++;
		System.out.println("5");
		// rowIndex is a field that still holds 0 from row 0, so the loop starts at 1 and fills
		// rows 1 to 3.
		for (rowIndex = 1; rowIndex < rowCount; rowIndex++) {
			row = new TableRow(this);
			inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			rowViews[rowIndex] = inflater.inflate(R.layout.lights_dimmer_row,
					null);
			dimmerSeekBar = (SeekBar) rowViews[rowIndex]
					.findViewById(R.id.lights_seekBar_dimmer);
			// Only row 0 shows the dimmer.
			dimmerSeekBar.setVisibility(View.GONE);

			lightColorViews[rowIndex] = (ImageView) rowViews[rowIndex]
					.findViewById(R.id.lights_lamps_lightColor);

			// "0" maps to green, "1" to orange and "2" to ash; any other value leaves the layout's
			// default image.
			if (lampStates[rowIndex].equals("0")) {
				lightColorViews[rowIndex]
						.setImageResource(R.drawable.status_green);
			} else if (lampStates[rowIndex].equals("1")) {
				lightColorViews[rowIndex]
						.setImageResource(R.drawable.status_orange);

			} else if (lampStates[rowIndex].equals("2")) {
				lightColorViews[rowIndex].setImageResource(R.drawable.status_ash);

			}

			lampNameView = (TextView) rowViews[rowIndex]
					.findViewById(R.id.lights_txtView_lamp);
			lampNameView.setText(lampNames[rowIndex]);

			onButtons[rowIndex] = (Button) rowViews[rowIndex]
					.findViewById(R.id.lights_btn_lamp_on);
			// Uses the same tag scheme as row 0: row 3 gets 400 and 800, and both decode to 3
			// (400/100-1 and 800/200-1).
			onButtons[rowIndex].setTag((rowIndex + 1) * 100);

			offButtons[rowIndex] = (Button) rowViews[rowIndex]
					.findViewById(R.id.lights_btn_lamp_off);
			offButtons[rowIndex].setTag((rowIndex + 1) * 200);

			if (AppGlobals.lightStates[rowIndex].equals("0")) {
				onButtons[rowIndex]
						.setBackgroundResource(R.drawable.light_on_enabled);
				onButtons[rowIndex].setEnabled(false);
				offButtons[rowIndex]
						.setBackgroundResource(R.drawable.light_off_disabled);
			} else {
				onButtons[rowIndex]
						.setBackgroundResource(R.drawable.light_on_disabled);
				offButtons[rowIndex]
						.setBackgroundResource(R.drawable.light_off_enabled);
				offButtons[rowIndex].setEnabled(false);

			}

			// Unlike row 0, these listeners do not check lampStates before switching.
			onButtons[rowIndex].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					lampIndex = (Integer) v.getTag();
					lampIndex = (lampIndex / (100)) - 1;
					AppGlobals.lightStates[lampIndex] = "0";
					onButtons[lampIndex]
							.setBackgroundResource(R.drawable.light_on_enabled);
					onButtons[lampIndex].setEnabled(false);
					offButtons[lampIndex]
							.setBackgroundResource(R.drawable.light_off_disabled);
					offButtons[lampIndex].setEnabled(true);

				}
			});

			offButtons[rowIndex].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					lampIndex = (Integer) v.getTag();
					lampIndex = (lampIndex / (200)) - 1;
					AppGlobals.lightStates[lampIndex] = "1";
					onButtons[lampIndex]
							.setBackgroundResource(R.drawable.light_on_disabled);
					onButtons[lampIndex].setEnabled(true);
					offButtons[lampIndex]
							.setBackgroundResource(R.drawable.light_off_enabled);
					offButtons[lampIndex].setEnabled(false);

				}

			});
			row.setId(rowId);
			row.addView(rowViews[rowIndex]);
			lightsTable.addView(row);
			rowId++;

		}
		System.out.println("rows completes");

	}

	public void btnClose_Click(View view) {
		// finish runs first, so this screen is removed whatever the branch below picks.
		Intent i = null;
		finish();
		
		// Matches by substring, so tags that carry extra suffixes still route by their prefix.
		// Anything unmatched falls through to the remote disarmed home.
		if (comingFrom.contains("Keyfob_Home_Disarmed")) {
			i = new Intent(this.getApplicationContext(),
					Keyfob_Home_Disarmed_Demo.class);

		} else if (comingFrom.contains("Keyfob_Home_Armed")
				|| comingFrom.contains("Keyfob_ArmScreen")) {
			i = new Intent(this.getApplicationContext(),
					Keyfob_Home_Armed_Demo.class);

		} else if (comingFrom.contains("Remote_Home_Armed")
				|| comingFrom.contains("Remote_ArmScreen")) {

			i = new Intent(this.getApplicationContext(),
					Remote_Home_Armed_Demo.class);
		} else if (comingFrom.contains("Remote_Home_Disarmed")) {

			i = new Intent(this.getApplicationContext(),
					Remote_Home_Disarmed_Demo.class);

		}
		else
		{

			i = new Intent(this.getApplicationContext(),
					Remote_Home_Disarmed_Demo.class);
		
		}

		// Appends "door" to the tag before passing it on, so the next screen receives the original
		// origin plus that suffix.
		i.putExtra("ComingFrom", comingFrom+"door");
		startActivityForResult(i, 111);
	}
}
