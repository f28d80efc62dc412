/*
 * Plays a stream in a StreamView that fills the content area, taking the stream URL from the
 * "ComingFrom" intent extra. The view is set to best fit with autoplay off, and a failure during
 * setup shows a toast and closes the activity. A "Quit" menu item finishes it, and onPause
 * releases the view.
 */
package com.brivono.interlogix.advisorsync.HomeAutomation;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Helper.StreamSourceFactory;
import com.brivono.interlogix.advisorsync.Helper.StreamView;

public class VideoStreamActivity extends Activity {

    private StreamView videoView;
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		String url = bundle.getString("ComingFrom");
		
		try {
			// requestWindowFeature must come before setContentView, so the title bar is removed
			// first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

			videoView = new StreamView(this);
			
			setContentView(videoView);
	        
			videoView.setSource(StreamSourceFactory.create(url));
	  	      
			videoView.setDisplayMode(StreamView.SIZE_BEST_FIT);
			
			videoView.setAutoPlay(false);
			
		} 
		
		catch (Exception exception) 
	 
		{
			Toast.makeText(this, "Unable to play the video stream.", Toast.LENGTH_LONG).show();
			finish();
		}	
			
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the id onOptionsItemSelected checks for.
		menu.add (0, 1, 0, "Quit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				finish(); 
				return true;
		}
		return false;
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		videoView.release();
	}

}
