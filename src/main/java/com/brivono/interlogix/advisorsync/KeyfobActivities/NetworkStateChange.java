/*
 * Watches connectivity and Wi-Fi state broadcasts and, 3 s after each one, checks whether the
 * panel API still reports a connection. If it does not, and the keyfob splash screen is not the
 * current activity, restartApp tears down the session held in Globals and relaunches
 * SplashScreen_Keyfob as the root of a fresh task. The reset runs on the main looper and needs
 * Globals.panelApi, Globals.appContext and Globals.currentActivity to be set, which onReceive
 * checks first.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.brivono.interlogix.advisorsync.Globals.Globals;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;
import com.brivono.interlogix.advisorsync.logging.DebugLog;

public class NetworkStateChange extends BroadcastReceiver {
	/**
	 * Taken from getInstance when the receiver is built; it is used only to build the logout
	 * request in restartApp.
	 */
	private PanelXmlClient prefs = PanelXmlClient.getInstance();

	/***
	 * Call when connection lost.
	 */

	void restartApp() {

		new RemoteHomeMixed().clearGlobalState();

		Globals.navigationState = 0;

		// A logout request is built only in connection mode 1; other modes only clear local state.
		if (Globals.connectionMode == 1) {

			String timestamp = prefs.currentTimestamp();
			prefs.buildLogoutRequest(timestamp);

		}

		Globals.currentSession = null;
		Globals.sessionToken = "";

		/** Stop timer if running **/
		if (Globals.activeTimer != null) {
			// Exceptions from stopping the timer or cancelling the poll task are swallowed, so the
			// rest of the reset still runs.
			try {
				Globals.activeTimer.stop();
			} catch (Exception e) {
			}
		}

		Globals.selectedIndex = -1;

		/** Stop polling task **/
		if (Globals.pollTask != null) {
			try {
				Globals.pollTask.cancel();
			} catch (Exception e) {
			}
		}

		Globals.pendingRequest = null;
		Globals.retryCounter = 0;
		Globals.syncRunning = false;
		Globals.refreshNeeded = false;
		Globals.alertsEnabled = false;
		Globals.lightsRefresh = false;
		Globals.currentMode = 0;
		Globals.pendingRequest = null;
		Globals.showHome = true;
		Globals.showLights = true;
		Globals.showSecurity = true;
		
		PanelXmlClient.resetGlobals();
		// Globals.currentActivity is known to be non-null here, because onReceive checks it before
		// calling. NEW_TASK with CLEAR_TASK empties the existing task, so the splash screen
		// becomes its only activity.
		Intent intent = new Intent(Globals.currentActivity, SplashScreen_Keyfob.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		Globals.currentActivity.startActivity(intent);
	}

	// restart Globals.currentActivity on Network Change
	@Override
	public void onReceive(Context context, final Intent intent) {
		DebugLog.logInfo("TAG", "Networkstatechange  Globals.CURRENT_MODE" + Globals.currentMode);

		// The check below reads the connection state as it stands 3 s after the broadcast, not
		// as it was when the broadcast was sent. It is posted, so the main thread is not held.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
		String action = intent.getAction();
		// The action is compared case-insensitively; any other action falls through and does
		// nothing.
		if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION) || action.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)){
			if (Globals.panelApi != null && !Globals.panelApi.isConnected()
					&& Globals.appContext != null && Globals.currentActivity != null) {
				

				// The activity's toString is searched for the splash class name, so no restart is
				// started while the splash screen is already current.
				if (!Globals.currentActivity.toString().contains("SplashScreen_Keyfob")) {
					WifiManager wm = (WifiManager) Globals.appContext
							.getSystemService(Context.WIFI_SERVICE);
					wm.getConnectionInfo().getSSID();
					
					restartApp();
				}
			}
		}
			}
		}, 3000);
	}

}
