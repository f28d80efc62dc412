/*
 * Backs a Spinner with a list of EventDetails entries used as sites, and the constructor registers
 * the spinner's selection listener. Picking an entry whose summary differs from the panel's
 * current site id logs out in connection mode 1, stops timers and polling, resets the shared flags
 * in Globals and PanelXmlClient, and then restarts at SplashScreen_Keyfob in a cleared task. The
 * "Add Site" entry resets the panel site but writes back the current id and address. Any other
 * entry has its details applied through SiteRestarter.applySiteDetails before the restart. Each
 * row shows the entry's event group name, or its summary when the name is empty.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.Globals;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.sitedb.SiteRestarter;
import com.brivono.interlogix.advisorsync.model.EventDetails;

import java.util.ArrayList;
import java.util.List;

public class SiteSpinnerAdapter extends BaseAdapter {
	private String tag = SiteSpinnerAdapter.class.getSimpleName();
	Context context;
	ArrayList<EventDetails> sites;
	private Spinner spinner;

	public SiteSpinnerAdapter(Context context, Spinner spinner, List<EventDetails> sites) {

		this.context = context;
		this.spinner = spinner;
		// The cast needs the caller to pass an ArrayList; any other List implementation throws
		// ClassCastException here.
		this.sites = (ArrayList<EventDetails>) sites;

		// Site item click listener

		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View arg1, int position, long arg3) {

				EventDetails rowBean = (EventDetails) adapterView.getSelectedItem();

				DebugLog.logInfo(tag, "adapterView.getSelectedItem() :  " + (rowBean.getSummary().equals(Globals.panelApi.getSiteId()))
						+ "    rowBean.getSiteName().equals(Globals.appPrefs.getSiteName()) " + (rowBean.getEventGroupName() != null && rowBean.getEventGroupName().equals(Globals.panelApi.getSiteName())));

				// Selecting the entry whose summary already equals the current site id changes
				// nothing.
				if (!rowBean.getSummary().equals(Globals.panelApi.getSiteId())) {
					// The name is matched case-insensitively; a null name falls through to the
					// other-site branch.
					if ("Add Site".equalsIgnoreCase(rowBean.getEventGroupName())) {

						// The current id and address are saved before resetSite, then written back
						// trimmed, with the address stored as the site name.
						Globals.selectedSiteId = Globals.panelApi.getSiteId();
						String selectedSiteName = Globals.panelApi.getSiteAddress();
						Globals.panelApi.resetSite();

						DebugLog.logInfo(tag, "adapterView.getSelectedItem() :  " + Globals.selectedSiteId);
						Globals.panelApi.setSiteId(Globals.selectedSiteId.trim());
						Globals.panelApi.setSiteName(selectedSiteName.trim());

						DebugLog.logInfo(tag, "Add Site");
						new RemoteHomeMixed().clearGlobalState();

						Globals.navigationState = 0;

						// A logout request is built only in connection mode 1.
						if (Globals.connectionMode == 1) {

							String timestamp = Globals.panelClient.currentTimestamp();
							Globals.panelClient.buildLogoutRequest(timestamp);

						}

						Globals.currentSession = null;
						Globals.sessionToken = "";

						/** Stop timer if running **/
						if (Globals.activeTimer != null) {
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

						Globals.selectedIndex = -1;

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

						Globals.securityHomeScreen = false;

						Intent intent = new Intent(context, SplashScreen_Keyfob.class);

						// NEW_TASK is needed because context may not be an Activity; CLEAR_TASK
						// leaves the splash screen as the task's only activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

						context.startActivity(intent);

					} else {

						// Any entry other than "Add Site" becomes the active site.
						Globals.lightHomeScreen = false;
						DebugLog.logInfo(tag, "Other site" + " Globals.LIGHT_HOME_SCREEN" + Globals.lightHomeScreen);
						new RemoteHomeMixed().clearGlobalState();

						Globals.navigationState = 0;

						if (Globals.connectionMode == 1) {

							String timestamp = Globals.panelClient.currentTimestamp();
							Globals.panelClient.buildLogoutRequest(timestamp);

						}

						Globals.currentSession = null;
						Globals.sessionToken = "";

						/** Stop timer if running **/
						if (Globals.activeTimer != null) {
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
						Globals.securityHomeScreen = false;
						PanelXmlClient.resetGlobals();

						// Runs after the global reset and uses the adapter's own list and the
						// selected position, so that list must match what the spinner shows.
						SiteRestarter.applySiteDetails(SiteSpinnerAdapter.this.sites, position);

						Intent intent = new Intent(context, SplashScreen_Keyfob.class);

						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

						context.startActivity(intent);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	public EventDetails getSite(int position) {
		return sites.get(position);
	}

	@Override
	public int getCount() {
		// Returns 0 for a null or empty list, so an adapter with no sites shows no rows.
		if (sites == null || sites.size() <= 0)
			return 0;
		else
			return sites.size();
	}

	@Override
	public Object getItem(int position) {

		return getSite(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EventDetails dataSet = getSite(position);

		// A recycled row view is reused, and only its label text is set again.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.sitedetails, parent, false);
		}

		TextView label = (TextView) convertView.findViewById(R.id.sitename);
		// The summary is shown when the event group name is null or empty.
		if (dataSet.getEventGroupName() != null && dataSet.getEventGroupName().length() > 0) {
			label.setText(dataSet.getEventGroupName());
		} else {
			label.setText(dataSet.getSummary());
		}

		return convertView;
	}

}
