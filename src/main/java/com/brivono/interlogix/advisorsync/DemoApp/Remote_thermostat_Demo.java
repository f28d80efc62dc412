/*
 * Demo thermostat detail screen with fixed name, temperature and setpoint values. The up and down
 * buttons read the setpoint text, parse it as an int, change it by one and write it back, so the
 * view text carries the value between presses. The mode button opens a popup of radio buttons for
 * off, heat, cool and auto. The field mode keeps the choice between popups, and off or auto hides
 * the setpoint and its arrows. Left and right finish this screen and start
 * Remote_thermostats_Demo, which points back here, so the two classes alternate as two
 * thermostats.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;

public class Remote_thermostat_Demo extends ExitMenuActivity{

	/**
	 * Screen density set in onCreate, used to turn the popup's 180 by 250 dp into pixels; at
	 * density 2.0 that is 360 by 500 px.
	 */
	private float density;
	private Context appContext;
	
	private Button leftButton , rightButton,upButton, downButton;
	private TextView modeLabel,modeValueView;
	private PopupWindow modePopup;
	private RadioGroup  modeGroup;
	private RadioButton modeButton;
	private int comingFromCode;
	/**
	 * Last parsed setpoint; it is re-read from the view on every press rather than trusted.
	 */
	int temperature = 0;
	/**
	 * Mode codes are 0 off, 1 heat, 2 cool and 3 auto; starting at 1 makes the first popup
	 * pre-check heat.
	 */
	int mode = 1;

		
		

	@Override
	public void onBackPressed() {
	}

	public void btnClose_Click(View view) { 
		finish();
	}
		

	public void btn_DownClick(View view) {
		// Integer.parseInt throws NumberFormatException if the text is not a whole number; from
		// the initial "38", one press gives 37.
		modeValueView = (TextView) findViewById(R.id.mode_value);		 
		temperature = Integer.parseInt(modeValueView.getText().toString());
		temperature--; 
		modeValueView.setText("" + temperature); 
		
	}

	/**
	 * Finishing before starting the other screen swaps the two activities instead of stacking
	 * them; the animation pair gives the leftward slide.
	 */
	public void btn_LeftClick(View view) {
		finish();
		Intent form = new Intent(getApplicationContext(),
				Remote_thermostats_Demo.class);
		// The target reads this extra with getInt, so an integer is passed.
		form.putExtra("ComingFrom", 0);
		overridePendingTransition(R.anim.left_to_right_for_left,
				R.anim.right_to_left_for_left);
		startActivity(form);
		
		
	}
	

	public void btn_ModeClick(View view) { 

		try { 
			// We need to get the instance of the LayoutInflater			
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// Inflate the view from a predefined XML layout
			View layout = inflater.inflate(R.layout.thermostat_mode,
					(ViewGroup) findViewById(R.id.popup_element)); 
		
			// The final true makes the popup focusable, so it takes touches until it is dismissed.
			modePopup = new PopupWindow(layout, (int)(180 * density),
					(int)(250 * density), true); 
			

			// Checks the radio button matching the current mode before the listener is attached
			// below, so this preselection does not run the change handler.
			if(mode == 0) {
				modeButton = (RadioButton) layout.findViewById(R.id.off);
				modeButton.setChecked(true);
			}else if(mode == 1) {
				modeButton = (RadioButton) layout.findViewById(R.id.heat);
				modeButton.setChecked(true);
			}	
			else if(mode == 2) {
				modeButton = (RadioButton) layout.findViewById(R.id.cool);
				modeButton.setChecked(true);
			}
			else if(mode == 3) {
				modeButton = (RadioButton) layout.findViewById(R.id.auto);
				modeButton.setChecked(true);
			}
			 
			
			// Anchored to the bottom-left corner of the window, 10 px in from each edge.
			modePopup.showAtLocation(layout, Gravity.BOTTOM | Gravity.LEFT, 10, 10);	

			modeGroup = (RadioGroup) layout.findViewById(R.id.mode_radio);
			modeGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup modeGroup, int selectedId) {					
					// Each case stores the new mode code, sets the label and the setpoint
					// visibility, and then closes the popup. Heat and cool show the setpoint and
					// arrows; off and auto hide them.
					switch (selectedId) {
					case R.id.off:
						mode = 0;
						modeLabel.setText(AppGlobals.appContext.getString(R.string.off));
						modeValueView.setVisibility(View.GONE);
						upButton.setVisibility(View.GONE);	
						downButton.setVisibility(View.GONE);	 
						modePopup.dismiss();	
						break;

					case R.id.heat:
						mode = 1;
						modeLabel.setText(AppGlobals.appContext.getString(R.string.heat_to));
						modeValueView.setVisibility(View.VISIBLE);
						upButton.setVisibility(View.VISIBLE);	
						downButton.setVisibility(View.VISIBLE);
						modePopup.dismiss();							
						break;

					case R.id.cool:
						mode = 2;
						modeLabel.setText(AppGlobals.appContext.getString(R.string.cool_to));
						modeValueView.setVisibility(View.VISIBLE);
						upButton.setVisibility(View.VISIBLE);	
						downButton.setVisibility(View.VISIBLE);
						modePopup.dismiss();							
						break;
					
					case R.id.auto:
						mode = 3;						
						modeLabel.setText(AppGlobals.appContext.getString(R.string.auto));	
						modeValueView.setVisibility(View.GONE);
						upButton.setVisibility(View.GONE);	
						downButton.setVisibility(View.GONE); 		 
						modePopup.dismiss();									
						break;					

					default:
						break;
					} 
				}
			});

		} catch (Exception e) {
			// Any failure while inflating or showing the popup is only printed, and the screen
			// stays as it was.
			e.printStackTrace();
		}		

	}
	

	public void btn_RightClick(View view) {
		finish();
		Intent form = new Intent(getApplicationContext(),
				Remote_thermostats_Demo.class);
		form.putExtra("ComingFrom", 0);
		overridePendingTransition(R.anim.left_to_right_for_right,
				R.anim.right_to_left_for_right);
		startActivity(form);			
		
	} 
	

	/**
	 * Same parse-and-write cycle as the down button; from "38", one press gives 39.
	 */
	public void btn_UpClick(View view) {
		modeValueView = (TextView) findViewById(R.id.mode_value);		 
		temperature = Integer.parseInt(modeValueView.getText().toString());
		temperature++; 
		modeValueView.setText("" + temperature); 
		
	}

	public void btn_tempChange(View view) {
	}
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.remote_thermostats);
		appContext = getApplicationContext(); 
		DisplayMetrics metrics = appContext.getResources()
				.getDisplayMetrics();
		density = metrics.density; 
		// getInt returns 0 if the extra is absent, but getExtras() must still return a Bundle.
		comingFromCode = this.getIntent().getExtras().getInt("ComingFrom"); 
		
		 
		leftButton = (Button) findViewById(R.id.btn_left);
		rightButton = (Button) findViewById(R.id.btn_right);
		upButton = (Button) findViewById(R.id.btn_up);
		downButton = (Button) findViewById(R.id.btn_down);
		// Fixed demo values, as Remote_thermostats_Demo sets its own.
		((TextView) findViewById(R.id.temparature_value)).setText("32");
		((TextView) findViewById(R.id.thermostat_name)).setText("LIVING ROOM");
		modeLabel = (TextView)findViewById(R.id.temparature_mode);
		modeValueView = (TextView) findViewById(R.id.mode_value);
		// The up and down buttons start counting from this setpoint of 38.
		modeValueView.setText("38");
		 
		//hide left and right buttons if thermostat exists ==1
		if(AppGlobals.thermostatCount == 1){
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE); 
		}  
		
	}  
}
