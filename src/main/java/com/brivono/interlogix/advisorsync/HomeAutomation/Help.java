package com.brivono.interlogix.advisorsync.HomeAutomation;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;

import java.util.ArrayList;

public class Help extends ExitMenuActivity 
{
	
    private ArrayList<String> groupTitles;
    private ArrayList<ArrayList<ArrayList<String>>> childItems;
       
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
       
		// The layout must be set before any findViewById call below, or those lookups return null.
		setContentView(R.layout.help);
		
		((RelativeLayout) this.findViewById(R.id.settings_back)).setBackgroundResource(AppGlobals.backgroundResource);

		// This records this screen as the current activity in shared global state.
		AppGlobals.currentActivity = Help.this;  

	     // Get a reference to the expandable list view
        ExpandableListView expandableList = (ExpandableListView) findViewById(R.id.ExpandableListView01);
             
        // populate the panels with the group titles and sub-topics
        loadHelpItems();
       
        // create and bind the view adapter
        HelpListAdapter helpListAdapter = new HelpListAdapter(this, groupTitles, childItems);
        expandableList.setAdapter(helpListAdapter);
        // A transparent cache color keeps the background set above visible while the list scrolls.
        expandableList.setCacheColorHint(Color.TRANSPARENT);
        expandableList.setSelector(R.drawable.selector);  
	}
	
	// the back button does nothing on this screen
	@Override
	public void onBackPressed()
	{
	}
	
	/**
	 * Builds the eight panel titles and their texts. Index i in groupTitles must match index i in
	 * childItems, so add or reorder both together. Every panel gets exactly one child holding
	 * exactly one string, because getChildView reads element 0 of each child.
	 */
	private void loadHelpItems()
	{
		  groupTitles = new ArrayList<String>();
          childItems = new ArrayList<ArrayList<ArrayList<String>>>();
           
          // add the titles and sub-topics
          groupTitles.add("Whats New In This Release ?");
          groupTitles.add("Known Issues");
          groupTitles.add("Communication Channels Available");
          groupTitles.add(getApplicationContext().getString(R.string.help_about1));
          groupTitles.add(getApplicationContext().getString(R.string.help_understanding));
          groupTitles.add(getApplicationContext().getString(R.string.help_arming));
          groupTitles.add(getApplicationContext().getString(R.string.help_settings));
          groupTitles.add(getApplicationContext().getString(R.string.help_miscellaneous));
                   
          
          // create a sub list
        
           
          childItems.add(new ArrayList<ArrayList<String>>());
          childItems.get(0).add(new ArrayList<String>());
          String strText = "";
          if(AppGlobals.prefs.isBluetoothEnabled())
      		strText = "Bluetooth";
      
          if(AppGlobals.prefs.isNetworkEnabled())
      		if(strText.equalsIgnoreCase(""))
      			strText = "Wifi, GPRS, 3G or LTE";
      		else
      			strText += ", Wifi, GPRS, 3G or LTE";
          // When both are enabled this gives the same text that the two checks above already
          // built. When neither is enabled, the channels panel shows an empty line.
          if(AppGlobals.prefs.isBluetoothEnabled() && AppGlobals.prefs.isNetworkEnabled())
        	  strText = "Bluetooth, Wifi, GPRS, 3G or LTE";
          
          
          childItems.get(0).get(0).add(getApplicationContext().getString(R.string.whatisnew));
          
          childItems.add(new ArrayList<ArrayList<String>>());
          childItems.get(1).add(new ArrayList<String>());
          childItems.get(1).get(0).add(getApplicationContext().getString(R.string.knowissues));
          
          childItems.add(new ArrayList<ArrayList<String>>());
          childItems.get(2).add(new ArrayList<String>());
          childItems.get(2).get(0).add(strText);
         
          childItems.add(new ArrayList<ArrayList<String>>());
          childItems.get(3).add(new ArrayList<String>());
          childItems.get(3).get(0).add(getApplicationContext().getString(R.string.help_items_about));
           
          childItems.add(new ArrayList<ArrayList<String>>());
          childItems.get(4).add(new ArrayList<String>());
          childItems.get(4).get(0).add(getApplicationContext().getString(R.string.help_items_understanding));
           
          childItems.add(new ArrayList<ArrayList<String>>());
          childItems.get(5).add(new ArrayList<String>());
          childItems.get(5).get(0).add(getApplicationContext().getString(R.string.help_items_arm));
           
          childItems.add(new ArrayList<ArrayList<String>>());
          childItems.get(6).add(new ArrayList<String>());
          childItems.get(6).get(0).add(getApplicationContext().getString(R.string.help_items_settings));
          
          childItems.add(new ArrayList<ArrayList<String>>());
          childItems.get(7).add(new ArrayList<String>());
          childItems.get(7).get(0).add(getApplicationContext().getString(R.string.help_items_miscellaneous));
   
	}
	
	/**
	 * These handlers are public and take a View so they can be bound from the layout's onClick
	 * attributes.
	 */
	public void btnClose_Click(View v)
	{
		finish();
	}
	
	public void btnInfo_Click(View v)
	{
		Intent i = new Intent(this, com.brivono.interlogix.advisorsync.HomeAutomation.About.class);
		startActivity(i);
	}
	
	public void btnUninstall_Click(View v)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("Uninstall");
		builder.setMessage("Are you sure you want to Uninstall the applicaiton?");
		
		// Back and outside touches cannot dismiss the dialog, so the user must choose Yes or No.
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				// A fresh preferences object is built from the application context before the
				// uninstall and data-cleared flags are set on it.
				AppGlobals.preferences = new AdvisorPreferences(getApplicationContext());
				AppGlobals.preferences.setUninstalled(true);
				AppGlobals.preferences.setDataCleared(true);
        		// This relies on AppGlobals.appContext being set; a null there throws here.
        		Toast.makeText(com.brivono.interlogix.advisorsync.HomeAutomation.Help.this, AppGlobals.appContext.getString(R.string.uninstall_successful), Toast.LENGTH_SHORT).show();
    			Intent i = new Intent(com.brivono.interlogix.advisorsync.HomeAutomation.Help.this, com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob.class);
    			// This clears the activities above the splash screen in the back stack. The EXIT
    			// extra is passed to the splash screen along with the restart.
    			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    			i.putExtra("EXIT", true);
    			startActivity(i);
    			// The process is ended right after the splash screen is started. The flags above
    			// are set before this, and nothing after this line runs.
    			System.exit(0);
				
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		// Create the alert and display it
		AlertDialog userAlert = builder.create();
		userAlert.show();

	}
    
	 public class HelpListAdapter extends BaseExpandableListAdapter 
	 {

	        private Context context;
	        private ArrayList<String> groupTitles;
	        private ArrayList<ArrayList<ArrayList<String>>> childItems;
	       
	        public HelpListAdapter(Context context, ArrayList<String> groupTitles,ArrayList<ArrayList<ArrayList<String>>> childItems) 
	        {

	            this.context = context;                        
	            this.groupTitles = groupTitles;
	            // the child items always come from the enclosing activity
	            this.childItems = Help.this.childItems;

	        }
	       
	        // return a particular child item at a specified position
	        public ArrayList<String> getChildItems(int groupPosition, int childPosition) 
	        {
	            return childItems.get(groupPosition).get(childPosition);
	        }

	        // always return true to respond to click events
	        public boolean areAllItemsEnabled() 
	        {
	            return true;
	        }

	        // return an object specified by a particular child position in a group
	        public Object getChild(int groupPosition, int childPosition) 
	        {
	            return getChildItems(groupPosition, childPosition);
	        }

	        // return the id of a specified child
	        public long getChildId(int groupPosition, int childPosition) 
	        {
	            // The child id is only unique within its group, since every group's single child
	            // has id 0.
	            return childPosition;
	        }

	        // return the view of a specified child - in this case it is simply
	        // a TextView
	        public View getChildView(int groupPosition, int childPosition,  boolean isLastChild, View convertView, ViewGroup parent) 
	        {

	            // get the array of sub-topics
	            ArrayList<String> text = childItems.get(groupPosition).get(childPosition);

	            // extract the first element of the array
	            String topic = text.get(0);

	            // using the child view layout, create the view
	            if (convertView == null) 
	            {
	                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                // The view is inflated with no parent, so the root layout parameters from the
	                // layout file are not applied.
	                convertView = inflater.inflate(R.layout.expandablelistview_child, null);
	            }

	            // get the TextView that will disaply the topic text
	            TextView topicTextView = (TextView) convertView.findViewById(R.id.TextViewChild01);
	            // The single-argument setTextSize uses scaled pixels, so this follows the user's
	            // font size setting.
	            topicTextView.setTextSize(20);

	            topicTextView.setText(topic);
	            // The text view is made non-interactive, so it takes no touch, focus or pressed
	            // state of its own.
	            topicTextView.setClickable(false);
	            topicTextView.setFocusable(false);
	            topicTextView.setPressed(false);
	            topicTextView.setEnabled(false);

	            return convertView;

	        }

	        // return the number of sub-topics for a particular panel
	        public int getChildrenCount(int groupPosition) 
	        {
	            return childItems.get(groupPosition).size();
	        }

	        // return the object from a particular group
	        public Object getGroup(int groupPosition) 
	        {
	            return getGroupTitle(groupPosition);
	        }

	        // return a panel title, specified by the index
	        public String getGroupTitle(int index) 
	        {
	            return groupTitles.get(index);
	        }

	        // return the number of groups in the list
	        public int getGroupCount() 
	        {
	            return groupTitles.size();
	        }

	        // return the id of a group, specified by the index
	        public long getGroupId(int groupPosition) 
	        {
	            return groupPosition;
	        }

	        // return the group view
	        public View getGroupView(int groupPosition, boolean isExpanded,  View convertView, ViewGroup parent) 
	        {
	            // get the panel title
	            String title = getGroupTitle(groupPosition);

	            // using the group view layout, create the view
	            if (convertView == null) 
	            {
	                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                convertView = inflater.inflate(R.layout.expandablelistview_group, null);
	            }

	            // get the TextView that will display the panel title
	            TextView titleTextView = (TextView) convertView.findViewById(R.id.TextViewGroup);
	            titleTextView.setText(title);

	            return convertView;
	        }

	        public boolean hasStableIds() 
	        {
	            // Ids are plain positions, which stay stable only because the lists are never
	            // changed after onCreate.
	            return true;
	        }

	        public boolean isChildSelectable(int groupPosition, int childPosition) 
	        {
	            return true;
	        }

            /**
             * This is called on every expand. findViewById here is the enclosing activity's
             * method, so it finds the list on the Help screen.
             */
            @Override
            public void onGroupExpanded(int groupPosition) 
            {

                // get the number of groups in the list
                int groupCount = getGroupCount();

                // get a reference to the list
                ExpandableListView expandableList = (ExpandableListView) findViewById(R.id.ExpandableListView01);

                // keep only the newly expanded group open
                for (int i = 0; i < groupCount; i++) 
                {                

                    // any group other than the expanded one
                    if (i != groupPosition) 
                    {     

                        // collapse the group
                        expandableList.collapseGroup(i);
                    }
                }
            }
	       
	    }
	
}
