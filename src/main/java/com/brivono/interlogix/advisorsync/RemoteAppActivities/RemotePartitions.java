/*
 * Shows one status row per alarm panel partition and offers navigation to the sensor list, the
 * event logs and back to a home screen. onCreate sets the background, shows or hides buttons based
 * on the panel version and partition count, and binds a SimpleAdapter to the rows list. It then
 * starts PartitionLoadTask, which walks AppGlobals.partitions in the background and publishes one
 * map per partition. Each map is appended to rows on the UI thread, followed by an adapter
 * refresh. The cancel and events handlers finish this screen before starting the next activity.
 */
package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.HomeAutomation.EventLogs;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.sensors.SensorsListActivity;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RemotePartitions extends ExitMenuActivity
{
	private Button sensorsButton, partitionsButton, eventsButton;	
	/**
	 * Both arrays are sized from AppGlobals.partitionCount when the activity instance is created,
	 * so that count must already be set.
	 */
	private View[] partitionViews = new View[AppGlobals.partitionCount];
	private ImageView[] partitionLogos = new ImageView[AppGlobals.partitionCount];

	private int pollInterval = 300;
	private int partitionIndex = 0;
	private String partitionName = "";	
	private ProgressDialog progressDialog;
	private PanelXmlClient session = PanelXmlClient.getInstance();
	private Handler updateHandler;
	
	private int lastStatus = 0;
	private int pendingCount = 0;
	private final Map<Integer, String> partitionNames = new HashMap<Integer, String>();
	
	private ListView eventList;
	private SimpleAdapter adapter; 
	/**
	 * Backing list of the adapter; it is only changed from onProgressUpdate, which runs on the UI
	 * thread.
	 */
	ArrayList< HashMap<String,String> > rows = new ArrayList<HashMap<String,String>>();
	
	@Override      
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_partition_status);
        overridePendingTransition(0,0); 
        
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.settings_back);
		layout.setBackgroundResource(AppGlobals.backgroundResource);
        
		sensorsButton = (Button) findViewById(R.id.btnSensors);
		partitionsButton = (Button) findViewById(R.id.btnPartitions);
		eventsButton = (Button) findViewById(R.id.btnEvents);
		
		// The panel version must be a numeric string. The button shows only when the version is
		// strictly above the minimum, so a version equal to minSensorVersion hides it.
		if(Integer.parseInt(AppGlobals.currentPanel.getPanelVersion()) > AppGlobals.minSensorVersion) {
			sensorsButton.setVisibility(View.VISIBLE);
		} else {
			sensorsButton.setVisibility(View.INVISIBLE);
		}
		
		// GONE removes these two buttons from the layout entirely, while the sensors button above
		// uses INVISIBLE and keeps its space.
		if(AppGlobals.partitionCount == 1) {
			partitionsButton.setVisibility(View.GONE);
			eventsButton.setVisibility(View.GONE);
		} else {
			partitionsButton.setVisibility(View.VISIBLE);
			eventsButton.setVisibility(View.VISIBLE);
		}
		
		
		eventList = (ListView) findViewById(R.id.eventList);
		
		// Keys map by position to view ids: "id" to the number, "timestamp" to the name,
		// "partition" to the status text and "txtinfo" to the logo ImageView, which SimpleAdapter
		// fills from that string as a resource id.
		adapter = new SimpleAdapter(this, 
                rows, 
                com.brivono.interlogix.advisorsync.R.layout.partition_status_row, 
	            new String[] { "id","timestamp","partition","txtinfo" }, 
	            new int[] { R.id.partition_num,R.id.partititon_name,R.id.partition_status,R.id.partition_imgView_logo} );
	
		eventList.setAdapter(adapter);
		
		// Rows arrive after onCreate returns, one at a time as the task publishes them.
		PartitionLoadTask task = new PartitionLoadTask();		
		task.execute();
		
		updateHandler = new Handler()
        {
        	@Override
	        public void handleMessage(Message msg)
	        {
        		// Any code other than -1 is turned into its error message text.
        		if(AppGlobals.errorCode != -1)
        		{
        			partitionName = ErrorMessages.getInstance().getErrorMessage(AppGlobals.errorCode);
        		}
        		
	        }
        };
        
        AppGlobals.currentActivity = this; 
        sensorsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				DebugLog.logInfo("RemotePartitions", "btnSensors "+ AppGlobals.currentPanel.isSensorNotificationEnabled());
				
				// The sensor list opens only when sensor notifications are enabled; otherwise a
				// toast explains what to change.
				if (AppGlobals.currentPanel.isSensorNotificationEnabled() == true) {
					Intent shield_zone_intent = new Intent(RemotePartitions.this, SensorsListActivity.class);
					startActivity(shield_zone_intent);
				} else {
					DebugLog.logInfo("RemotePartitions", "btnSensors "+ AppGlobals.currentPanel.isSensorNotificationEnabled()+"Please enable sensor notifications in global settings to continue");
					Toast.makeText(RemotePartitions.this, "Please enable sensor notifications in global settings to continue",Toast.LENGTH_LONG).show();
				}
			}
        });
	
    }
	
	/**
	 * Empty on purpose in effect: the back key does nothing, so leaving goes through the cancel or
	 * events buttons.
	 */
	@Override
    public void onBackPressed() {    	

    }
	
	class PartitionLoadTask extends AsyncTask<Void, HashMap<String,String>, Void>
    {
		@Override
        public void onPreExecute() {   
        }
		
		@Override
		protected Void doInBackground(Void... param)
        {
			partitionIndex=0;
			
			for(partitionIndex = 0; partitionIndex < AppGlobals.partitionCount; partitionIndex++)
			{
				HashMap<String,String> map = new HashMap<String,String>();
				// A partition whose status is null still publishes an empty map, which shows as a
				// blank row.
				if(AppGlobals.partitions[partitionIndex].status!=null)
				{	
					map.put("id",AppGlobals.partitions[partitionIndex].number);
					map.put("timestamp" , AppGlobals.appContext.getString(R.string.partition)+AppGlobals.partitions[partitionIndex].number );
					
					// "txtinfo" holds the status icon's drawable resource id as text
					if(AppGlobals.partitions[partitionIndex].status.equals(AppGlobals.armedStayStatus))
					{
						map.put("txtinfo", "2130837806");
						map.put("partition", getApplicationContext().getString(R.string.armed_stay));
					}else if(AppGlobals.partitions[partitionIndex].status.equals(AppGlobals.armedAwayStatus))
					{
						map.put("txtinfo", "2130837801");
						map.put("partition", getApplicationContext().getString(R.string.armed_away));
					}else if(AppGlobals.partitions[partitionIndex].status.equals(AppGlobals.armedNightStatus))
					{
						map.put("txtinfo", "2130837804");
						map.put("partition", getApplicationContext().getString(R.string.armed_night));
					}else
					{
						map.put("txtinfo", "2130837813");
						map.put("partition", getApplicationContext().getString(R.string.armed_disarmed));
					}					
				}

				publishProgress(map);
			}
	        
        	return null;
        }
        
		/**
		 * Only the first map is used; each publishProgress call passes exactly one.
		 */
		protected void addRow(HashMap<String,String>... item)
		{
		  rows.add( item[0] );
		  adapter.notifyDataSetChanged();
		}
		
        @Override
        protected void onProgressUpdate(HashMap<String,String>... item) 
        {  
        	addRow( item );
        }
        
        @Override
        protected void onPostExecute(Void paramAnonymousVoid)
        {    
        	// Every row has already been added through progress updates, so completion only passes
        	// on to handlePostResult.
        	handlePostResult(paramAnonymousVoid);
        }
        
        protected void handlePostResult(Void result)
        {
        }
    	        
    }
	
	
	
	public void btnCancel_Click(View view) 
	{
		// Finishing first removes this screen from the back stack before the home activity starts.
		finish();
		 
		
		
	    // A single partition returns to RemoteHome and several return to RemoteHomeMixed. Both
	    // pass AppGlobals.comingFrom under "ComingFrom".
	    if (AppGlobals.partitionCount == 1) 
	    {
	      Intent dashboard_intent = new Intent(RemotePartitions.this, RemoteHome.class);
	      
		  dashboard_intent.putExtra("ComingFrom", AppGlobals.comingFrom);
		  startActivity(dashboard_intent);	     
	    }
	    else
	    {
	    	Intent mainIntent = new Intent(RemotePartitions.this,RemoteHomeMixed.class);
	    	
			mainIntent.putExtra("ComingFrom", AppGlobals.comingFrom);
			startActivity(mainIntent);
	    }
	}
	
	
	public void btnEvents_Click(View view) 
	{ 	
		DebugLog.logInfo("RemotePartitions"," shield btnShield_Click  btnEvents_Click");		
		// Finishing before starting EventLogs means back from the log does not return here.
		finish();		
		Intent config_intent = new Intent(RemotePartitions.this, EventLogs.class);		
		startActivity(config_intent);

	}
	
	@Override
	public void finish() {
		// Both navigation handlers call this directly before they start their next activity.
		super.finish();

		if (progressDialog != null) {
			if (!progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

}
