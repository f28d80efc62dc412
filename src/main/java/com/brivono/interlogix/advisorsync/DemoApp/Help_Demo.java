package com.brivono.interlogix.advisorsync.DemoApp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.HomeAutomation.About;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;

import java.util.ArrayList;

/**
 * Help screen with five expandable sections, each holding one text. It also has an uninstall
 * action that resets stored preferences and ends the process.
 */
public class Help_Demo extends DemoMenuActivity {

	private int currentGroup = 0;
	private ArrayList<String> groupTitles;
	private ArrayList<ArrayList<ArrayList<String>>> groupItems;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		// Get the expandable list view
		ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.ExpandableListView01);

		// Create the data
		loadHelpItems();

		// loadHelpItems must run before this line, because the adapter reads the activity's
		// groupItems when it is constructed.
		expandableListView.setAdapter(new HelpListAdapter(this, groupTitles,
				groupItems));

		// A transparent cache colour hint stops the list from drawing a solid colour over its
		// background while scrolling.
		expandableListView.setCacheColorHint(Color.TRANSPARENT);

		expandableListView.setSelector(R.drawable.selector);
		

	}

	// Simple function to initialise the data objects for the expandable list
	private void loadHelpItems() {
		// A title and its items share the same index. There are five groups, and each holds one
		// child list containing one string.
		groupTitles = new ArrayList<String>();
		groupItems = new ArrayList<ArrayList<ArrayList<String>>>();

		groupTitles.add(this.getApplicationContext().getString(
				R.string.help_about));
		groupTitles.add(this.getApplicationContext().getString(
				R.string.help_understanding));
		groupTitles.add(this.getApplicationContext().getString(
				R.string.help_arming));
		groupTitles.add(this.getApplicationContext().getString(
				R.string.help_settings));
		groupTitles.add(this.getApplicationContext().getString(
				R.string.help_miscellaneous));

		// ABOUT ADVISOR SYNC
		groupItems.add(new ArrayList<ArrayList<String>>());
		groupItems.get(0).add(new ArrayList<String>());
		groupItems
				.get(0)
				.get(0)
				.add(this.getApplicationContext().getString(
						R.string.help_items_about));

		// UNDERSTANDING THE START SCREEN
		groupItems.add(new ArrayList<ArrayList<String>>());
		groupItems.get(1).add(new ArrayList<String>());
		groupItems
				.get(1)
				.get(0)
				.add(this.getApplicationContext().getString(
						R.string.help_items_understanding));

		// ARMING THE SYSTEM
		groupItems.add(new ArrayList<ArrayList<String>>());
		groupItems.get(2).add(new ArrayList<String>());
		groupItems
				.get(2)
				.get(0)
				.add(this.getApplicationContext().getString(
						R.string.help_items_arm));

		// ALTERING SETTINGS
		groupItems.add(new ArrayList<ArrayList<String>>());
		groupItems.get(3).add(new ArrayList<String>());
		groupItems
				.get(3)
				.get(0)
				.add(this.getApplicationContext().getString(
						R.string.help_items_settings));

		// MISCELLANEOUS
		groupItems.add(new ArrayList<ArrayList<String>>());
		groupItems.get(4).add(new ArrayList<String>());
		groupItems
				.get(4)
				.get(0)
				.add(this.getApplicationContext().getString(
						R.string.help_items_miscellaneous));

	}

	// Custom ListAdapter of which implements ExpandableListAdapter for the
	// custom row style to be displayed
	public class HelpListAdapter extends BaseExpandableListAdapter {

		private ArrayList<String> groupTitles;
		private ArrayList<ArrayList<ArrayList<String>>> groupItems;
		private Context context;

		// Constructor initialising the adapter; the child items are taken from the activity
		public HelpListAdapter(Context context, ArrayList<String> groupTitles,
				ArrayList<ArrayList<ArrayList<String>>> groupItems) {
			this.context = context;
			this.groupTitles = groupTitles;
			// The groupItems argument is not used; the adapter keeps the activity's list instead.
			// Assigning a new list to the activity field later does not reach the adapter.
			this.groupItems = Help_Demo.this.groupItems;
		}

		// Returns the title of the given group
		public String getGroupTitle(int groupPosition) {
			return groupTitles.get(groupPosition);
		}

		// Returns the child items of the given group and child position
		public ArrayList<String> getChildItems(int groupPosition,
				int childPosition) {
			// A child is itself a list of strings, and getChildView shows only its first entry.
			return groupItems.get(groupPosition).get(childPosition);
		}

		// Parent & Child items should be selectable
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getChildItems(groupPosition, childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// Get the current child
			String childItem = getChildItems(groupPosition, childPosition).get(
					0);

			// If we do not have an existing convertView, inflate
			// the layout for the
			// row and assign it.

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.expandablelistview_child, null);
			}

			// Add text to the row view
			TextView textView = (TextView) convertView
					.findViewById(R.id.TextViewChild01);
			textView.setText(childItem);
			textView.setClickable(false);
			textView.setFocusable(false);
			textView.setPressed(false);
			// The child text cannot be clicked or focused, so it does not take touch or focus away
			// from the list row.
			textView.setEnabled(false);

			return convertView;

		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groupItems.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return getGroupTitle(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groupTitles.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			// Get the current group
			String groupTitle = getGroupTitle(groupPosition);

			// If we do not have an existing convertView, inflate
			// the layout for the
			// row and assign it.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.expandablelistview_group, null);
			}

			// Add text to the row view
			TextView textView = (TextView) convertView
					.findViewById(R.id.TextViewGroup);
			textView.setText(groupTitle);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions. They stay stable because the data is never changed after it is
			// loaded.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		// Get an instance on the activity to collapse the groups as
		// required
		@Override
		public void onGroupExpanded(int groupPosition) {
			// Collapse all but the one that has just been expanded
			int groupCount = this.getGroupCount();
			// The list is looked up through the enclosing activity, because the adapter holds only
			// a Context.
			ExpandableListView exv = ((ExpandableListView) findViewById(R.id.ExpandableListView01));

			// Every other group is collapsed, so at most one group is open at a time.
			for (int i = 0; i < groupCount; i++) {
				if (i != groupPosition) {
					exv.collapseGroup(i);
				}
			}
		}
	}

	public void btnInfo_Click(View v) {
		Intent intent = new Intent(this, About.class);
		startActivity(intent);
	}

	public void btnUninstall_Click(View v) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Uninstall");
		builder.setMessage("Are you sure you want to Uninstall the applicaiton?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								{
									// On Yes, a new preferences object sets the first-run and EULA
									// flags to true. The splash screen is then requested with
									// CLEAR_TOP and "EXIT", and the process ends.
									AppGlobals.preferences = new AdvisorPreferences(
											getApplicationContext());
									AppGlobals.preferences.setFirstRun(true);
									AppGlobals.preferences.setEula(true);
									Toast.makeText(
											Help_Demo.this,
											AppGlobals.appContext
													.getString(R.string.uninstall_successful),
											Toast.LENGTH_SHORT).show();

									final Intent intent = new Intent(
											Help_Demo.this,
											SplashScreen_Keyfob.class);

									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra("EXIT", true);
									startActivity(intent);
									// This ends the process straight after the splash request, so
									// no code placed after this line ever runs.
									System.exit(0);

								}
							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override     
	public void onBackPressed() { 
		// Don't allow any other hard keys	
	}
	public void btnClose_Click(View v) {
		finish();
	}
}
