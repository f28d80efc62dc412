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

/**
 * This activity shows thermostat details screen (for demo version)
 *
 */
public class Remote_thermostats_Demo extends ExitMenuActivity {

	private float density;
	private Context appContext;  
	private Button leftButton , rightButton,upButton,downButton;
	private TextView temperatureText, modeValue ,nameText, modeLabel ;
	private PopupWindow modePopup;
	private RadioGroup  modeGroup;
	private RadioButton modeButton;
	private int comingFromCode;
	int temperature = 0;
	int mode = 1;
		 
	/**
	 * Back does nothing, so the screen closes only through close, left or right.
	 */
	@Override
	public void onBackPressed() {
	}
	/**
	 * procedures definition for 'btnClose' when clicked in ThermoStat List screen
	 * @param view
	 */
	public void btnClose_Click(View view) { 
		finish();
	}
	/**
	 * procedures definition for 'Down Temperature' button in sliding ThermoStat Screen
	 * @param view
	 */
	public void btn_DownClick(View view) {
		// The displayed setpoint is re-read on every press, so it must hold an integer. With the
		// demo value "40", one press gives "39".
		modeValue = (TextView) findViewById(R.id.mode_value);		 
		temperature = Integer.parseInt(modeValue.getText().toString());
		temperature--; 
		modeValue.setText("" + temperature); 
		 
		
	}
	/**
	 * procedures definition for 'Left/Previous' Thermo Stat button in sliding ThermoStat Screen
	 * @param view
	 */
	public void btn_LeftClick(View view) {
		// This screen finishes first and then starts Remote_thermostat_Demo, so moving left or
		// right replaces the screen rather than adding to the back stack.
		finish();
		Intent form = new Intent(getApplicationContext(),
				Remote_thermostat_Demo.class);
		form.putExtra("ComingFrom", 0);
		overridePendingTransition(R.anim.left_to_right_for_left,
				R.anim.right_to_left_for_left);
		startActivity(form);
		
		
	}
	/**
	 * procedures definition for 'Mode Selection' when 'Mode Text' from sliding ThermoStat Screen  
	 * @param view
	 */
	public void btn_ModeClick(View view) { 

		try {
			/* 
			 * We need to get the instance of the LayoutInflater
			 */
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// Inflate the view from a predefined XML layout
			View layout = inflater.inflate(R.layout.thermostat_mode,
					(ViewGroup) findViewById(R.id.popup_element)); // using popup layout

			// defines dimensions for popup window 
			
			modePopup = new PopupWindow(layout, (int)(180 * density),
					(int)(250 * density), true); 
			

			// The radio button for the current mode is preselected: 0 off, 1 heat, 2 cool, 3 auto.
			// Any other value checks nothing. This is done before the listener is attached, so
			// preselecting does not change state.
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
			 
			
			// The popup opens 10 pixels from the bottom-left corner.
			modePopup.showAtLocation(layout, Gravity.BOTTOM | Gravity.LEFT, 10, 10);	

			modeGroup = (RadioGroup) layout.findViewById(R.id.mode_radio);
			modeGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {					
					// Off and auto hide the setpoint and the up and down buttons, while heat and
					// cool show them. mode keeps the choice for the next popup, and each choice
					// closes the popup.
					switch (checkedId) {
					case R.id.off:
						mode = 0;
						modeLabel.setText(AppGlobals.appContext.getString(R.string.off));
						modeValue.setVisibility(View.GONE);
						upButton.setVisibility(View.GONE);	
						downButton.setVisibility(View.GONE);	
						modePopup.dismiss();	
						break;

					case R.id.heat:
						mode = 1;
						modeLabel.setText(AppGlobals.appContext.getString(R.string.heat_to));
						modeValue.setVisibility(View.VISIBLE);
						upButton.setVisibility(View.VISIBLE);	
						downButton.setVisibility(View.VISIBLE);
						modePopup.dismiss();							
						break;

					case R.id.cool:
						mode = 2;
						modeLabel.setText(AppGlobals.appContext.getString(R.string.cool_to));
						modeValue.setVisibility(View.VISIBLE);
						upButton.setVisibility(View.VISIBLE);	
						downButton.setVisibility(View.VISIBLE);
						modePopup.dismiss();							
						break;
					
					case R.id.auto:
						mode = 3;						
						modeLabel.setText(AppGlobals.appContext.getString(R.string.auto));	
						modeValue.setVisibility(View.GONE);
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
			// Any failure while building the popup is only logged and the screen stays unchanged.
			e.printStackTrace();
		}		

	}
	/**
	 * procedures definition for 'Right/Next' ThermoStat button in sliding ThermoStat Screen  
	 * @param view
	 */
	public void btn_RightClick(View view) {
		// This screen finishes and the single-thermostat screen starts in its place, so the two
		// alternate.
		finish();
		Intent form = new Intent(getApplicationContext(),
				Remote_thermostat_Demo.class);
		form.putExtra("ComingFrom", 0);
		overridePendingTransition(R.anim.left_to_right_for_right,
				R.anim.right_to_left_for_right);
		startActivity(form);		
		
	} 
	/**
	 * procedures definition for 'Up Temperature' slider button in sliding ThermoStat Screen
	 * @param view
	 */
	public void btn_UpClick(View view) {
		// Parses the displayed text, so editing it to anything non-numeric makes this throw. "40"
		// becomes "41".
		modeValue = (TextView) findViewById(R.id.mode_value);		 
		temperature = Integer.parseInt(modeValue.getText().toString());
		temperature++; 
		modeValue.setText("" + temperature); 
		 
		
	}

	public void btn_tempChange(View view) {
	}
	/**
	 * procedures definition for Name assigning part and buttons initialization etc 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.remote_thermostats);
		appContext = getApplicationContext(); 
		DisplayMetrics metrics = appContext.getResources()
				.getDisplayMetrics();
		density = metrics.density; 
		// Requires an int "ComingFrom" extra. Without any extras this throws.
		comingFromCode = this.getIntent().getExtras().getInt("ComingFrom"); 
		
		 
		leftButton = (Button) findViewById(R.id.btn_left);
		rightButton = (Button) findViewById(R.id.btn_right);
		upButton = (Button) findViewById(R.id.btn_up);
		downButton = (Button) findViewById(R.id.btn_down);
		temperatureText = (TextView)findViewById(R.id.temparature_value);
		// Fixed demo values. The displayed temperature is "35" and the name is "STUDY ROOM".
		temperatureText.setText("35");  
		nameText = (TextView)findViewById(R.id.thermostat_name);
		nameText.setText("STUDY ROOM");
		modeLabel = (TextView)findViewById(R.id.temparature_mode);
		modeValue = (TextView) findViewById(R.id.mode_value);
		// The up and down buttons start counting from this setpoint of 40.
		modeValue.setText("40");
		 
		//hide left and right buttons if thermostat exists ==1
		if(AppGlobals.thermostatCount == 1){
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE); 
		}  
		
	}

	 
	
}
