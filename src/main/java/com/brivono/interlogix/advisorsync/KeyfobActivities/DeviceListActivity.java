/*
 * Shows the names of the Bluetooth devices already paired with the phone. When one is tapped, it
 * finds the paired device with that name and saves its address to AppGlobals and the preferences
 * store before closing. onCreate fills the list from the bonded-device set and keeps that set so
 * the click listener can map a tapped name back to a device.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.logging.DebugLog;

import java.util.Set;

/**
 * Lists paired Bluetooth devices. The chosen device's address is stored in
 * AppGlobals.bluetoothMac and the stored MAC, not returned as a result.
 */
public class DeviceListActivity extends Activity {
	
	public static String deviceAddressExtra = "device_address";
	
	private BluetoothAdapter bluetoothAdapter;
	private ArrayAdapter<String> deviceListAdapter;
	
	Set<BluetoothDevice> bondedDevices ;
	
	@Override
	public void onBackPressed() {
		// We do nothing
		return ;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.bluetooth_device_list);
		
		// No later call changes the result, so the caller sees RESULT_CANCELED on every exit.
		setResult(Activity.RESULT_CANCELED);

		deviceListAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name);
		
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(deviceListAdapter);
		pairedListView.setOnItemClickListener(deviceClickListener);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		bondedDevices = bluetoothAdapter.getBondedDevices();

		if (bondedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);

			for (BluetoothDevice device : bondedDevices) {
				deviceListAdapter.add(device.getName());
			}
		} else {
			// With no paired devices the list holds this single text row; tapping it loops over an
			// empty set, so the activity just closes.
			String noDevices = "No devices have been paired";
			deviceListAdapter.add(noDevices);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			
			// Devices are matched by display name, so when two paired devices share a name, the
			// first one met in the set is chosen.
			String info  = ((TextView) v).getText().toString();
			
			for (BluetoothDevice device : bondedDevices) {
				if (info.equals(device.getName())) {
					// Store the address of the selected paired device
					AppGlobals.bluetoothMac = device.getAddress();
					// The address is also written to the preferences store, not only kept in
					// memory.
					AppGlobals.prefs.setMac(AppGlobals.bluetoothMac);
					
					DebugLog.logInfo("DeviceListActivity", AppGlobals.bluetoothMac);
					
					break;
				}
			}

			// Finishes whether or not a device matched.
			finish();
		}
	};

}
