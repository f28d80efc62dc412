/*
 * Partition status list for the remote demo. A SimpleAdapter binds four map keys to the row's
 * views. A background task builds one fixed partition entry and publishes it, and the UI-thread
 * progress callback appends it to the list the adapter reads and notifies the adapter. Cancel just
 * closes the screen, while Events closes it and opens the security shield screen.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Intent;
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

public class RemotePartitions_Demo extends ExitMenuActivity {

	private View[] rowViews = new View[1];
	private ImageView[] logoViews = new ImageView[1];
	private ListView eventList;
	private SimpleAdapter adapter;
	private int unusedDelay = 300;
	private int partitionIndex = 0; // current index

	/**
	 * Backing list read by the adapter; it is changed only on the UI thread, through addPartition.
	 */
	ArrayList<HashMap<String, String>> partitionItems = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the inflated layout picks it up.
		this.setTheme(AppGlobals.themeResId);
		this.setContentView(R.layout.remote_partition_status);

		// get list view
		eventList = (ListView) findViewById(R.id.eventList);
		// Keys map to views in order: "id" to the partition number, "timestamp" to the name,
		// "partition" to the status text and "txtinfo" to the logo image.
		adapter = new SimpleAdapter(this, partitionItems,
				R.layout.partition_status_row,

				new String[] { "id", "timestamp", "partition", "txtinfo" },
				new int[] { R.id.partition_num, R.id.partititon_name,
						R.id.partition_status, R.id.partition_imgView_logo });
		eventList.setAdapter(adapter);

		// update UI asych
		new PartitionLoader().execute();

		// Stores this screen as the current activity in the shared globals.
		AppGlobals.currentActivity = this;
	}

	public void btnCancel_Click(View v) {
		finish();
	}

	public void btnEvents_Click(View v) {

		finish();
		Intent i = new Intent(this, SecurityShield_Demo.class);
		startActivity(i);
	}

	// --------------------------------------------------------------------------------
	// Asynch task that's going to do the work and communicate with the UI
	class PartitionLoader extends AsyncTask<Void, HashMap<String, String>, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// simulate getting 1 partition
			partitionIndex = 0;
			// A loop bound of 1 produces a single entry; a larger bound would publish more rows
			// through the same path.
			int i = 1;
			while (partitionIndex < i) {
				HashMap<String, String> partitionItem = new HashMap<String, String>();
				partitionItem.put("id", "1");
				partitionItem.put("timestamp", "Partiton 1");
				partitionItem.put("txtinfo", "2130837806");
				partitionItem.put(
						"partition",
						RemotePartitions_Demo.this.getApplicationContext()
								.getString(R.string.armed_stay));

				// publishProgress hands the map to onProgressUpdate on the UI thread, because the
				// list and adapter must not be changed from the background thread.
				publishProgress(partitionItem); // upload data

				// next list item
				partitionIndex++;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(HashMap<String, String>... newDataItems) {
			addPartition(newDataItems);
		}

		@Override
		protected void onPostExecute(Void param) {
			finishLoading(param);
		}

		// ----------------------------------------------------------------------------
		@Override
		public void onPreExecute() {
			// nothing to do here
		}

		protected void addPartition(HashMap<String, String>... newDataItems) {
			// Only the first item of each batch is added, and each publishProgress call here sends
			// exactly one.
			partitionItems.add(newDataItems[0]);

			adapter.notifyDataSetChanged();

		}

		protected void finishLoading(Void param) {

			// nothing for now.

		}

	}
}
