/*
 * Shows the keyfob partition status list, filled by an AsyncTask that builds rows in the
 * background and hands each one to the UI thread through publishProgress. The rows live in
 * partitionRows, which the SimpleAdapter reads. Each published row is appended there and the
 * adapter is then notified.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;

import java.util.ArrayList;
import java.util.HashMap;

public class KeyfobPartitions_Demo extends ExitMenuActivity {

	private SimpleAdapter partitionAdapter;

	private ListView partitionList;

	private int partitionIndex = 0;

	ArrayList<HashMap<String, String>> partitionRows = new ArrayList<HashMap<String, String>>();

	private View[] spareViews = new View[1];
	private ImageView[] logoViews = new ImageView[1];

	private int rowIdBase = 300;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the inflated layout picks it up.
		setTheme(AppGlobals.themeId);

		setContentView(R.layout.keyfob_partition_status);

		// Setup the ListView and assign the adapter
		partitionList = (ListView) findViewById(R.id.eventList);

		// Keys map by position to view ids: id, timestamp, partition and txtinfo fill the number,
		// name, status and logo views. For the ImageView, SimpleAdapter reads the string as a
		// resource id when it parses as an integer.
		partitionAdapter = new SimpleAdapter(
				this,
				partitionRows,
				R.layout.partition_status_row,
				new String[] { "id", "timestamp", "partition","txtinfo" },
				new int[] { R.id.partition_num, R.id.partititon_name, R.id.partition_status,R.id.partition_imgView_logo});
		partitionList.setAdapter(partitionAdapter);
		// Load the partition rows in the background
				new PartitionLoadTask().execute();
				// Store the current running activity
				AppGlobals.currentActivity = KeyfobPartitions_Demo.this;

	}

	class PartitionLoadTask extends AsyncTask<Void, HashMap<String, String>, Void> {

		@Override
		public void onPreExecute() {
		
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadPartitions();

		}

		@Override
		protected void onProgressUpdate(HashMap<String, String>... values) {
			publishRow(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishLoad(result);
		}

		protected Void loadPartitions() {
			partitionIndex = 0;
			// The loop runs exactly once, producing a single partition row.
			while (partitionIndex < 1) {

				// Preparing the partition row details
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", "1");
				map.put("timestamp", "Partiton 1");
				map.put("txtinfo", "2130837806" );
				
				map.put("partition", getApplicationContext().getString(R.string.armed_stay)	);
				// Rows reach partitionRows only through onProgressUpdate on the UI thread, so the
				// list and adapter are not changed from the background thread.
				publishProgress(map);
				partitionIndex++;
			}
			return null;
		}

		protected void finishLoad(Void Result) {
		
		}

		protected void publishRow(HashMap<String, String>... values) {
			// Add the published row to the list shown by the adapter
			
			partitionRows.add(values[0]);
			partitionAdapter.notifyDataSetChanged();
		}
	}

	// Cancel button allows the user to return to the home page
	public void btnCancel_Click(View view) {
		finish(); // exit this screen
	}
}
