/*
 * Fills a list with one row per partition, showing its number, arm state text and state icon.
 * onCreate binds a SimpleAdapter to the rows list and starts LoadTask, which builds a map for each
 * partition on a background thread. Each map reaches the UI thread through publishProgress, where
 * it is appended to the rows and the adapter is refreshed. Cancel returns to the single-partition
 * or mixed home screen depending on partitionCount.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This activity lists every partition of the alarm panel together with
 * its current arm state: Stay, Away, Night or disarmed.
 */

public class KeyfobPartitions extends ExitMenuActivity
{	
	private ListView listView;
    private SimpleAdapter adapter;

    private int rowIdBase = 300;
	/**
	 * Loop counter used by loadPartitions on the background thread.
	 */
	private int rowIndex = 0;
	
    private View[] rowViews = new View[AppGlobals.partitionCount];
    
	private ImageView[] logoViews = new ImageView[AppGlobals.partitionCount];
	

    private final Map<Integer, String> partitionTexts = new HashMap<Integer, String>();

    // Adapter Data Source: Rows
    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.keyfob_partition_status);
        overridePendingTransition(0,0);
        
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.settings_back);
		layout.setBackgroundResource(AppGlobals.backgroundResource);
    	
        listView = (ListView)findViewById(R.id.eventList);
        // Keys map to views in order: id to the number view, timestamp to the name view, partition
        // to the status view and txtinfo to the image. SimpleAdapter sets an ImageView from a
        // numeric string by treating it as a resource id.
        adapter = new SimpleAdapter(
                this,
                rows,
                R.layout.partition_status_row,
                new String[] { "id", "timestamp", "partition", "txtinfo" },
                new int[] { R.id.partition_num, R.id.partititon_name, R.id.partition_status, R.id.partition_imgView_logo });

        listView.setAdapter(adapter);

        LoadTask loadTask = new LoadTask();
        loadTask.execute();
        AppGlobals.currentActivity = this;
    }

    
    /**
     * Finishes, then opens KeyfobHome when there is exactly one partition and KeyfobHomeMixed
     * otherwise, passing comingFrom either way.
     */
    public void btnCancel_Click(View v)
	{
		finish();

		// Return to the home screen
		
		if (AppGlobals.partitionCount == 1)
		{
		Intent intent = new Intent(this, KeyfobHome.class);
		intent.putExtra("ComingFrom", AppGlobals.comingFrom);
		startActivity(intent);
		}
		else
		{
		Intent intent = new Intent(this, KeyfobHomeMixed.class);
		intent.putExtra("ComingFrom", AppGlobals.comingFrom);
		startActivity(intent);
		}
	}
    
    class LoadTask extends AsyncTask<Void, HashMap<String, String>, Void>
    {
        @Override
        public void onPreExecute()
        {
        }

        /**
         * Runs on the UI thread through onProgressUpdate, so the rows list is only changed there;
         * each publishProgress call sends one row, hence row[0].
         */
        protected void addRow(HashMap<String, String>... row)
        {
            rows.add(row[0]);
            adapter.notifyDataSetChanged();
        }
        
        /**
         * Called from doInBackground; it reads AppGlobals.partitions off the UI thread and never
         * touches the adapter directly.
         */
        protected Void loadPartitions(Void... params)
        {
        		
        	for(rowIndex = 0; rowIndex < AppGlobals.partitionCount; rowIndex++)
				{
        	    	HashMap<String, String> row = new HashMap<String, String>();
        	    	row.put("id", AppGlobals.partitions[rowIndex].number);
        	    	
        	    	row.put("timestamp", AppGlobals.appContext.getString(R.string.partition)+AppGlobals.partitions[rowIndex].number);
        	   		
        			// "txtinfo" holds the drawable resource id of the state icon
        			if (AppGlobals.partitions[rowIndex].armState != null)
					{
        				// Any state other than Stay, Away or Night gets the disarmed text and
        				// icon.
        				if (AppGlobals.partitions[rowIndex].armState.equals(AppGlobals.armStay))
						{
        					row.put("txtinfo","2130837806");
        					row.put("partition", getApplicationContext().getString(R.string.armed_stay));
						}
					else if (AppGlobals.partitions[rowIndex].armState.equals(AppGlobals.armAway))
						{
						row.put("txtinfo","2130837801");
						row.put("partition", getApplicationContext().getString(R.string.armed_away));
						}
					else if (AppGlobals.partitions[rowIndex].armState.equals(AppGlobals.armNight))
						{
					row.put("txtinfo","2130837804");
					row.put("partition", getApplicationContext().getString(R.string.armed_night));
						}
					else
						{
						row.put("txtinfo","2130837813");
						row.put("partition", getApplicationContext().getString(R.string.armed_disarmed));
						}
					}
        			         		
                    // Each row is sent as soon as it is built, including rows whose armState is
                    // null, which show no status text or icon.
                    publishProgress(row);
				}

			return null;
        }
        
        @Override
		protected Void doInBackground(Void... statuses)
		{
			loadPartitions(statuses);

			return null;
		}

		/**
		 * Empty hook called from onPostExecute, so nothing happens once loading ends.
		 */
		protected void onLoadDone(Void statuses)
		{

		}
		
        @Override
        protected void onProgressUpdate(HashMap<String, String>... row)
        {
            addRow(row);
        }

        @Override
        protected void onPostExecute(Void result)
        {
        	onLoadDone(result);
        }
    }
    /**
     * Empty so the back key is ignored; Cancel is the way to leave.
     */
    @Override
	public void onBackPressed() 
	{
	}
}
