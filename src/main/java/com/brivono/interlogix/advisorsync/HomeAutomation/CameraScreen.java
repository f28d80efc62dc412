/*
 * Lists the panel's cameras in a grid and lets the user choose stream format and resolution in a
 * dialog, writing the choice into the shared Globals.cameraSettings. onCreate creates a LibVLC
 * instance, which onDestroy releases, and builds the grid from Globals.cameraList. The shared flag
 * Globals.gActiveScreenVideo is set during creation and resume, and cleared on pause, back press
 * or close. Closing starts the plain or mixed remote home screen according to
 * Globals.homeScreenType.
 */
package com.brivono.interlogix.advisorsync.HomeAutomation;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Globals.Globals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.common.AppGlobals;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import org.videolan.libvlc.LibVLC;

public class CameraScreen extends ExitMenuActivity implements OnClickListener{

	RadioGroup streamGroup;
	RadioGroup resolutionGroup;
	RadioButton mjpegButton;
	RadioButton asfButton;
	RadioButton mediumButton;
	RadioButton lowButton;
	RadioButton highButton;
	LibVLC libVlc;
	GridView gridView;
	private String comingFrom = "";
	final Context context = this;
	String[] stream = {"MJPEG", "ASF"};
	String[] resolutions = {"LOW", "MEDIUM", "HIGH"};
	String cameraNames[] = null;
	int cameraImages[] = null;
	private PanelXmlClient registry = PanelXmlClient.getInstance();
	
	
	/**
	 * Back presses only clear the video flag; super is not called, so the screen stays open and
	 * the close button is the way out.
	 */
	@Override
	public void onBackPressed() {
		
		Globals.gActiveScreenVideo = false;
	}
	
	public void btnClose_Click(View v) {
		finish();
		Globals.gActiveScreenVideo = false;
		// homeScreenType 1 chooses RemoteHome and any other value RemoteHomeMixed; both get the
		// global comingFrom, not the value read from this screen's intent.
		if(Globals.homeScreenType == 1){
			Intent intent =new Intent(this, RemoteHome.class);
			intent.putExtra("ComingFrom", Globals.comingFrom);
			startActivity(intent);
		}else{
			Intent intent =new Intent(this, RemoteHomeMixed.class);
			intent.putExtra("ComingFrom", Globals.comingFrom);
			startActivity(intent);
		}
	}
	
	@Override
	public void onClick(View v) {

		// A new dialog is built on each tap of the settings button, and the radio group and button
		// fields are reassigned to its views, which the OK listener reads later.
		final Dialog dialog = new Dialog(CameraScreen.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.camerasettingsdialogue);

		streamGroup = (RadioGroup)dialog.findViewById(R.id.StreamGroup);
		
		mjpegButton= (RadioButton)dialog.findViewById(R.id.MJPEG);
		asfButton= (RadioButton)dialog.findViewById(R.id.ASF);
		AppGlobals.logInfo("LibVLCAndroidSample/MainActivity", "getStreamFormat()" + Globals.cameraSettings.getStreamFormat().trim());
		AppGlobals.logInfo("LibVLCAndroidSample/MainActivity", "getStreamFormat()" + Globals.cameraSettings.getResolution().trim());
		// Preselects the saved format: exactly "MJPEG" after trimming checks MJPEG, and any other
		// value, including "ASF", checks ASF.
		if(Globals.cameraSettings.getStreamFormat().trim().equals("MJPEG"))
		{
            mjpegButton.setChecked(true);
		} else{
           asfButton.setChecked(true);
		}      
		resolutionGroup = (RadioGroup)dialog.findViewById(R.id.ResolutionGroup);
		lowButton=(RadioButton)dialog.findViewById(R.id.LOW);
		mediumButton=(RadioButton)dialog.findViewById(R.id.MEDIUM);
		highButton=(RadioButton)dialog.findViewById(R.id.HIGH);
		
			// "LOW" and "MEDIUM" match their own buttons; any other saved value falls through to
			// HIGH.
			if(Globals.cameraSettings.getResolution().trim().equals("LOW")) {
                   lowButton.setChecked(true);
			}else if(Globals.cameraSettings.getResolution().trim().equals("MEDIUM")){
				  mediumButton.setChecked(true);
			}else
			{
				  highButton.setChecked(true);
			}
		
		Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button okButton = (Button) dialog.findViewById(R.id.btn_save);
		okButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		      
				int selectedId = streamGroup.getCheckedRadioButtonId();
				RadioButton streamButton = (RadioButton) dialog.findViewById(selectedId);
				String streamtext=streamButton.getText().toString().trim();
				AppGlobals.logInfo("streamtext", ""+streamtext);
				// A label reading "MPEG4" is saved as "ASF"; any other label, such as "MJPEG", is
				// stored as its trimmed text.
				if(streamtext.equals("MPEG4")){
					Globals.cameraSettings.setStreamFormat("ASF");
				}else{
					Globals.cameraSettings.setStreamFormat(streamButton.getText().toString().trim());
				}
				AppGlobals.logInfo("LibVLCAndroidSample/MainActivity", "getStreamFormat()" + Globals.cameraSettings.getStreamFormat().trim());
			
				
				int selectedResolutionId = resolutionGroup.getCheckedRadioButtonId();
				RadioButton resolutionButton = (RadioButton) dialog.findViewById(selectedResolutionId);
				// Stored as the trimmed label of the checked button, so the preselect above only
				// recognises labels reading exactly LOW or MEDIUM.
				Globals.cameraSettings.setResolution(resolutionButton.getText().toString().trim());
				AppGlobals.logInfo("LibVLCAndroidSample/MainActivity", "getStreamFormat()" + Globals.cameraSettings.getResolution().trim());
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		try {
			// Set before the rest of creation runs; onResume sets it again after onPause has
			// cleared it.
			Globals.gActiveScreenVideo = true;
			// Initialise the libVLC framework
			libVlc = new LibVLC();
		} catch (Exception e) {
			// On failure a toast is shown and finish() is requested, and the setup below still
			// runs.
			Toast.makeText(this, "Error initializing the libVLC multimedia framework!", Toast.LENGTH_LONG).show();
			finish();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		
		ImageButton cameraImageButton = (ImageButton)findViewById(R.id.camerasettings);
		
		TextView cameraScreenText = (TextView) findViewById(R.id.Camera_heading);  
		cameraScreenText.setText(Globals.panelName+ " \n "+  "Cameras");

		cameraImageButton.setOnClickListener(this);
		
		overridePendingTransition(0, 0);
		
		RelativeLayout cameraRelativeLayout = (RelativeLayout)findViewById(R.id.settings_back);
		cameraRelativeLayout.setBackgroundResource(Globals.backgroundResource);
	
		Bundle bundle = getIntent().getExtras();
		comingFrom = bundle.getString("ComingFrom");
		
		// Two parallel arrays sized by Globals.cameraListCount: index i holds the name of
		// cameraList entry i and the same placeholder drawable for every camera. With a count of
		// 3, entries 0 to 2 are read, so the list must hold at least that many items.
		cameraNames = new String[Globals.cameraListCount];
		cameraImages = new int[Globals.cameraListCount];

		for(int i = 0; i < Globals.cameraListCount; i++) {
		
			cameraNames[i] = Globals.cameraList.get(i).name;
			cameraImages[i] = R.drawable.cameraimage;
			AppGlobals.logInfo("Globals.cameraListCount",Globals.cameraListCount+"camname[i] "+cameraNames[i]+" caming[i]"+cameraImages[i]+"CameraImage ");
		}

		AppGlobals.logInfo("Globals.cameraListCount",Globals.cameraListCount+"camname "+cameraNames+" caming"+cameraImages+"CameraImage ");
		
		CameraGridAdapter adapter = new CameraGridAdapter(CameraScreen.this, cameraNames, cameraImages);  
		gridView = (GridView)findViewById(R.id.grid);  
		gridView.setAdapter(adapter);
		
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		Globals.gActiveScreenVideo = false;
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		AppGlobals.logInfo(" Globals.gActiveScreenVideo 1", ""+Globals.gActiveScreenVideo);
		Globals.gActiveScreenVideo = true;
		AppGlobals.logInfo(" Globals.gActiveScreenVideo", ""+Globals.gActiveScreenVideo);
	}

	@Override
	protected void onDestroy() {
		// Releases the native framework only if it was created, and clears the field so the handle
		// is not used after release.
		if (libVlc != null) {
			libVlc.release();
			libVlc = null;
		}
		super.onDestroy();
	}


}
