/*
 * Shows alert rows for one sensor category, reading cards from the shared AppGlobals.aagCards list
 * rather than from ArrayAdapter's own storage. The constructor passes a main-thread handler to the
 * PanelXmlClient singleton, so a reply carrying RefreshData=true makes the list rebind. getView
 * fills a row only for cards whose status is not NORMAL and whose numeric sensorType matches
 * cardType. The second line of a row shows either the global partition label or the sensor's
 * partitions, read from the sensor table for the current panel. setListView lets a refresh also
 * invalidate the list view.
 */
package com.brivono.interlogix.advisorsync.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;
import com.brivono.interlogix.advisorsync.sitedb.SensorDao;

public class AagListAdapter extends ArrayAdapter {

    /**
     * Compared case-insensitively with the doors, windows, motion, property and asserts string
     * resources, which map to sensorType 2, 3, 4, 5 and 6 in that order.
     */
    String cardType = "";

    /**
     * Set by setListView; while it is null, a refresh only notifies the adapter's observers.
     */
    private ListView listView;

    private Activity activity;
    private PanelXmlClient panelManager;

    /**
     * Bound to the main looper, so the UI calls below run on the UI thread whichever thread posts
     * the message.
     */
    private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            // getData() returns an empty Bundle when none was set, so a message without a true
            // RefreshData flag changes nothing.
            if (msg == null || !msg.getData().getBoolean("RefreshData")) {
                return;
            }
            AagListAdapter.this.notifyDataSetChanged();
            if (listView != null) {
                listView.invalidate();
            }
        }
    };
    private AdvisorDatabase configStore = null;
    private SensorDao configResolver = null;

    public AagListAdapter(Context context, int textViewResourceId, String cardType) {
        super(context, textViewResourceId);

        this.cardType = cardType;
        panelManager = PanelXmlClient.getInstance();
        // Replies that the client routes to this handler trigger the rebind above.
        panelManager.setResponseHandler(refreshHandler);

        configStore = AdvisorDatabase.getInstance(AdvisorApp.getAppContext());
        // Used in getView to read a sensor's snPartitions field when partitionMode is not 1.
        configResolver = configStore.getSensorsTable();

    }

    /**
     * Positions index straight into the shared list, so they agree with getCount; the
     * ArrayAdapter's own item list is never read here.
     */
    public AagCard getCard(int index) {
        DebugLog.logInfo("CardArrayAdapter" , " AAG position : "+AppGlobals.aagCards.get(index));
        return AppGlobals.aagCards.get(index);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * Keeps two stores in step: the shared list that getCount and getItem read, and ArrayAdapter's
     * internal list. super.add does not call the overridden add, so this does not recurse.
     */
    public void addCard(AagCard card) {
        AppGlobals.aagCards.add(card);
        AppGlobals.aagAdapter.notifyDataSetChanged() ;
        super.add(card);
    }

    @Override
    public void add(Object object) {
        // An object that is not an AagCard fails the cast with ClassCastException before anything
        // is stored.
        addCard((AagCard)object);
    }

    @Override
    public int getCount() {
        // Uses the shared list's size, so cards added to AppGlobals.aagCards elsewhere appear
        // after the next notifyDataSetChanged.
        return AppGlobals.aagCards.size();
    }

    @Override
    public Object getItem(int index) {
        return this.getCard(index);
    }

    /**
     * Caches the row's three child views so that rebinding a recycled row skips findViewById.
     */
    static class ViewHolder {
        TextView line1;
        TextView line2;
        ImageView icon;
    }

    // Rows are only filled for non-normal cards whose sensor type matches this adapter's card type.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DebugLog.logInfo(" AAG position" , " AAG position : "+position);
        View row = convertView;
        ViewHolder viewHolder = null;
        // Fetched before the row is inflated because both the new-row path and the binding below
        // read its status and sensorType.
        AagCard card = getCard(position);

        // A new row always gets its holder as a tag, so a recycled row can reuse it.
        if (row == null) {

            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the ListView adds the returned row itself.
            row = inflater.inflate(R.layout.aag_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.line1 = (TextView) row.findViewById(R.id.line1);
            viewHolder.line2 = (TextView) row.findViewById(R.id.line2);
            viewHolder.icon = (ImageView) row.findViewById(R.id.aag_icon);
            row.setTag(viewHolder);

            DebugLog.logInfo("Ataglanceicons_text" , "Ataglanceicons_text : "+cardType +"card.Sensor_AAG : "+card.sensorType);
            if (!card.status.equalsIgnoreCase(getContext().getString(R.string.NORMAL))) {

                if (cardType.equalsIgnoreCase(getContext().getString(R.string.doors)) && Integer.parseInt(card.sensorType)==2) {


                    row.setTag(viewHolder);
                }
                if (cardType.equalsIgnoreCase(getContext().getString(R.string.windows)) && Integer.parseInt(card.sensorType)==3) {


                    row.setTag(viewHolder);
                }
                if (cardType.equalsIgnoreCase(getContext().getString(R.string.motion)) && Integer.parseInt(card.sensorType)==4) {


                    row.setTag(viewHolder);
                }if (cardType.equalsIgnoreCase(getContext().getString(R.string.property)) && Integer.parseInt(card.sensorType)==5) {


                    row.setTag(viewHolder);
                }if (cardType.equalsIgnoreCase(getContext().getString(R.string.asserts)) && Integer.parseInt(card.sensorType)==6) {


                    row.setTag(viewHolder);
                }
            }


        } else {
            viewHolder = (ViewHolder)row.getTag();
        }
        // A card whose status equals NORMAL, ignoring case, is not bound. The five checks below
        // are separate ifs, but at most one can match, since sensorType parses to a single value
        // from 2 to 6.
        if (!card.status.equalsIgnoreCase(getContext().getString(R.string.NORMAL))) {

            // sensorType must parse as a decimal integer; a non-numeric value makes
            // Integer.parseInt throw NumberFormatException out of getView.
            if (cardType.equalsIgnoreCase(getContext().getString(R.string.doors))&& Integer.parseInt(card.sensorType)==2) {


                // TAMPER or DISABLED gets the medium warning icon; any other non-normal status
                // gets the error icon.
                if (card.status.equalsIgnoreCase(getContext().getString(R.string.TAMPER)) || card.status.equalsIgnoreCase(getContext().getString(R.string.DISABLED))) {
                    viewHolder.icon.setBackgroundResource(R.drawable.aag_warning_medium);
                } else {
                    viewHolder.icon.setBackgroundResource(R.drawable.error_aag);
                }
                // For the title "Front Door" and the status "Open" this shows "Front Door | Open".
                viewHolder.line1.setText( card.getTitle() +" | "+card.status);

                // partitionMode 1 appends the single global partitionLabel; any other mode looks
                // up the sensor's own partitions. For example, the subtitle "Zone 3" with
                // snPartitions "1" gives "Zone 3 | Partition:1".
                if(AppGlobals.partitionMode==1)
                    viewHolder.line2.setText(card.getSubtitle()+" | "+AppGlobals.partitionLabel);

                else {
                    // Reads the snPartitions field for this sensorId under the current panel's id.
                    // The value is concatenated as returned, so a null prints as "null".
                    String partitionMapping = configResolver.getSensorField(card.sensorId,"snPartitions", AppGlobals.currentPanel.getPanelId());
                    viewHolder.line2.setText(card.getSubtitle()+" | "+"Partition:"+partitionMapping);
                }

            }
            // Same binding as for doors, applied to windows cards with sensorType 3.
            if (cardType.equalsIgnoreCase(getContext().getString(R.string.windows))&& Integer.parseInt(card.sensorType)==3) {


                if (card.status.equalsIgnoreCase(getContext().getString(R.string.TAMPER)) || card.status.equalsIgnoreCase(getContext().getString(R.string.DISABLED))) {
                    viewHolder.icon.setBackgroundResource(R.drawable.aag_warning_medium);
                } else {
                    viewHolder.icon.setBackgroundResource(R.drawable.error_aag);
                }
                viewHolder.line1.setText( card.getTitle() +" | "+card.status);
                if(AppGlobals.partitionMode==1)
                    viewHolder.line2.setText(card.getSubtitle()+" | "+AppGlobals.partitionLabel);

                else {
                    String partitionMapping = configResolver.getSensorField(card.sensorId,"snPartitions", AppGlobals.currentPanel.getPanelId());
                    viewHolder.line2.setText(card.getSubtitle()+" | "+"Partition:"+partitionMapping);
                }

            }
            // Same binding, applied to motion cards with sensorType 4.
            if (cardType.equalsIgnoreCase(getContext().getString(R.string.motion))&& Integer.parseInt(card.sensorType)==4) {


                if (card.status.equalsIgnoreCase(getContext().getString(R.string.TAMPER)) || card.status.equalsIgnoreCase(getContext().getString(R.string.DISABLED))) {
                    viewHolder.icon.setBackgroundResource(R.drawable.aag_warning_medium);
                } else {
                    viewHolder.icon.setBackgroundResource(R.drawable.error_aag);
                }
                viewHolder.line1.setText(card.getTitle()+" | "+card.status);
                if(AppGlobals.partitionMode==1)
                    viewHolder.line2.setText(card.getSubtitle()+" | "+AppGlobals.partitionLabel);
                else {
                    String partitionMapping = configResolver.getSensorField(card.sensorId,"snPartitions", AppGlobals.currentPanel.getPanelId());
                    viewHolder.line2.setText(card.getSubtitle()+" | "+"Partition:"+partitionMapping);
                }


            }
            // Same binding, applied to property cards with sensorType 5.
            if (cardType.equalsIgnoreCase(getContext().getString(R.string.property))&& Integer.parseInt(card.sensorType)==5) {


                if (card.status.equalsIgnoreCase(getContext().getString(R.string.TAMPER)) || card.status.equalsIgnoreCase(getContext().getString(R.string.DISABLED))) {
                    viewHolder.icon.setBackgroundResource(R.drawable.aag_warning_medium);
                } else {
                    viewHolder.icon.setBackgroundResource(R.drawable.error_aag);
                }
                viewHolder.line1.setText( card.getTitle() +" | "+card.status);
                if(AppGlobals.partitionMode==1)
                    viewHolder.line2.setText(card.getSubtitle()+" | "+AppGlobals.partitionLabel);

                else {
                    String partitionMapping = configResolver.getSensorField(card.sensorId,"snPartitions", AppGlobals.currentPanel.getPanelId());
                    viewHolder.line2.setText(card.getSubtitle()+" | "+"Partition:"+partitionMapping);
                }

            }
            // Same binding, applied to asserts cards with sensorType 6.
            if (cardType.equalsIgnoreCase(getContext().getString(R.string.asserts))&& Integer.parseInt(card.sensorType)==6) {


                if (card.status.equalsIgnoreCase(getContext().getString(R.string.TAMPER)) || card.status.equalsIgnoreCase(getContext().getString(R.string.DISABLED))) {
                    viewHolder.icon.setBackgroundResource(R.drawable.aag_warning_medium);
                } else {
                    viewHolder.icon.setBackgroundResource(R.drawable.error_aag);
                }
                viewHolder.line1.setText(card.getTitle() +" | "+card.status);
                if(AppGlobals.partitionMode==1)
                    viewHolder.line2.setText(card.getSubtitle()+" | "+AppGlobals.partitionLabel);

                else {
                    String partitionMapping = configResolver.getSensorField(card.sensorId,"snPartitions", AppGlobals.currentPanel.getPanelId());
                    viewHolder.line2.setText(card.getSubtitle()+" | "+"Partition:"+partitionMapping);
                }

            }
        }


        // Returned whether or not it was bound, so each position still gets a row view.
        return row;


    }
}
