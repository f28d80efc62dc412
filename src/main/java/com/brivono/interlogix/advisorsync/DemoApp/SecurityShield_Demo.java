/*
 * Shows a fixed demo event log in a list. onCreate binds a SimpleAdapter to logEntries and starts
 * LogLoaderTask. Its background loop builds one row map per entry from logMessages and
 * logTimestamps and publishes each map. onProgressUpdate then appends the row on the UI thread and
 * refreshes the list. Refresh closes and relaunches this screen so the list is rebuilt from empty,
 * and Partitions closes it and opens the partitions screen.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SecurityShield_Demo extends DemoMenuActivity {
    Context context;
    private ListView eventList;
    private SimpleAdapter logAdapter;
    int entryCount = 7;
    View[] rowViews = new View[entryCount];
    int progressIndex = 0;
    int refreshIntervalMs = 2000;
    Button refreshButton;
    /**
     * Resolved when the activity object is built, before onCreate, so AppGlobals.appContext must already
     * hold a context by then.
     */
    String[] logMessages = new String[]{com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.log_1),
            com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.log_2),
            com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.log_3),
            com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.log_4),
            com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.log_5),
            com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.log_6),
            com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.log_7),};
    /**
     * Parallel to logMessages by index, with seven entries that all use the same time string.
     */
    String[] logTimestamps = new String[]{com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.log_time),
            com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.log_time),
            com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.log_time),
            com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.log_time),
            com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.log_time),
            com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.log_time),
            com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.log_time),
    };
    private final Map<Integer,String> labelsById = new HashMap<Integer,String>();
    /**
     * Backing list of the adapter. It is appended only on the UI thread, through onProgressUpdate.
     */
    ArrayList<HashMap<String, String>> logEntries = new ArrayList<HashMap<String, String>>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_shield);
        context = getApplicationContext();
        eventList = (ListView)findViewById(R.id.eventList);
        refreshButton = (Button)findViewById(R.id.btnRefresh);
        // The from keys and to ids pair up by position. Each row map must therefore use exactly
        // these four keys, or the matching TextView stays empty.
        logAdapter = new SimpleAdapter(
                this,
                logEntries,
                R.layout.security_shield_row,
                new String[] {"id", "timestamp", "partition", "txtinfo"},
                new int[] { R.id.txtEventId,R.id.txtTimeStamp,R.id.txtPartitions,R.id.txtInfo}
        );
        eventList.setAdapter(logAdapter);
        new LogLoaderTask().execute();
    }



    class LogLoaderTask extends AsyncTask<Void, HashMap<String, String>, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {


            // The literal bound of 7 must not exceed the lengths of logMessages and logTimestamps,
            // which are seven each. progressIndex is a field, but it is only written here, on the
            // task's worker thread.
            for(progressIndex = 0; progressIndex < 7; progressIndex++) {

                HashMap<String, String> logEntry = new HashMap<String, String>();
                logEntry.put("id", logMessages[progressIndex]);
                logEntry.put("timestamp", logTimestamps[progressIndex]);
                // id and txtinfo both receive the message text, and partition is the same fixed
                // string on every row.
                logEntry.put("partition", "1,2,3");
                logEntry.put("txtinfo", logMessages[progressIndex]);


                // Hands the map to onProgressUpdate on the UI thread, because logEntries and the
                // adapter are changed only there, never from this thread.
                publishProgress(logEntry);
            }
            return null;
        }


        protected void finishLoading(Void result) {


        }

        @Override
        protected void onProgressUpdate(HashMap<String, String>... logEntry) {
            addEntry(logEntry);
        }
        /**
         * publishProgress is called with one map at a time, so only element 0 is read.
         * notifyDataSetChanged makes the list redraw after each row.
         */
        protected void addEntry(HashMap<String, String>... logEntry) {
            logEntries.add(logEntry[0]);
            logAdapter.notifyDataSetChanged();

        }

        @Override
        protected void onPostExecute(Void result) {
            finishLoading(result);
        }

    }


    /**
     * The empty body swallows the back key, so the screen is left through Close, Refresh or
     * Partitions.
     */
    public void onBackPressed(){

    }

    public void btnClose_Click(View view){
        finish();
    }

    public void btnRefresh_Click(View view) {
        // Closing this screen and starting a fresh instance reruns onCreate and the task, so the
        // seven rows load again into a new empty list instead of being appended a second time.
        finish();
        Intent i = new Intent(this, SecurityShield_Demo.class);
        startActivity(i);
    }

    public void btnPartitions_Click(View view) {
        finish();
        Intent i = new Intent(this, RemotePartitions_Demo.class);
        startActivity(i);
    }


}
