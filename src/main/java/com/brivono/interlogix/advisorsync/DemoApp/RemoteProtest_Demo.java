/*
 * Displays a fixed list of two fault names and lets the user either close the screen or continue
 * to RemoteArmTimer_Demo. On continue it passes along the caller's ComingFrom tag and
 * AppGlobals.protestStatus. onCreate binds a SimpleAdapter to the events list and then starts
 * LoadEventsTask. That task builds one row map per fault on a background thread and hands each one
 * to the UI thread through publishProgress, where the row is appended and the adapter refreshed.
 * The back key is swallowed, so the two buttons are the only way off this screen.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RemoteProtest_Demo extends ExitMenuActivity {
    private SimpleAdapter eventAdapter;
    TextView headerView;
    Handler handler;

    View[] buttons = new View[2];

    int index = 0;
    int timeoutMillis = 2000;
    private String statusMessage = "";
    String[] faultNames = { "batteryfault" , "Door Open"  };
    private String comingFrom = "";
    String[] partitionIds = { "1" , "2"  };
    String[] partitionNames = { "Battery" , "Alarm"  };
    private PanelXmlClient sessionStore = PanelXmlClient.getInstance();
    public int count = 0;
    public String lastFault = "", lastPartition = "";
    private Helper faultStore = new Helper();
    private int faultCount = 0;
    private final Map<Integer, String> messageCache = new HashMap<Integer, String>();
    private  ProgressDialog progressDialog;
    private ListView eventList;
    ArrayList<HashMap<String, String>> events = new ArrayList<HashMap<String, String>> ();


    /**
     * Closes the screen without moving on, so whatever activity lies below it in the back stack
     * reappears.
     */
    public void btnCancel_Click(View v) {

        finish();
    }

    /**
     * Finishes first and then starts the timer screen, so this screen is not left in the back
     * stack; the ComingFrom tag read in onCreate is passed through unchanged.
     */
    public void btnContinue_Click(View v) {
        finish();
        Intent nextScreen = new Intent(this, RemoteArmTimer_Demo.class);
        nextScreen.putExtra("ComingFrom", comingFrom);
        nextScreen.putExtra("protestStatus", AppGlobals.protestStatus);
        startActivity(nextScreen);
    }

    // Trap the back key events. It should not allow the user to leave this
    // screen.
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.arm_protest);


        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.settings_back);
        backLayout.setBackgroundResource(AppGlobals.backgroundResource);


        // getExtras returns null when the launching intent carries no extras, so this screen must
        // be started with a ComingFrom extra or the next line fails.
        Bundle extraBundle = getIntent().getExtras();

        comingFrom = ((Bundle) extraBundle).getString("ComingFrom");

        // showing fault in the formated View

        headerView = (TextView) findViewById(R.id.protest_header);
        headerView.setText(AppGlobals.appContext.getString(R.string.protest_active_faults));

        eventList = (ListView) findViewById(R.id.eventList);

        // Binds each row map's "id", "timestamp" and "partition" keys to the row's three text
        // views; LoadEventsTask only puts "id", so the other two views get no value from the map.
        eventAdapter=new SimpleAdapter(this, events,
                R.layout.arm_protest_row, new String[] { "id", "timestamp", "partition" },
                new int[] { R.id.armProtest_txtView_status, R.id.armProtest_txtView_location, R.id.armProtest_txtView_partition });
        eventList.setAdapter(eventAdapter);

        // Started only after the adapter is set, because each published row calls
        // notifyDataSetChanged on eventAdapter.
        new LoadEventsTask().execute();



        // Created inside onCreate with no looper argument, so it handles messages on the main
        // thread; it shows a toast only when AppGlobals.errorCode is not -1, using the text
        // ErrorMessages returns for that code.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg){

                if(AppGlobals.errorCode!=-1)
                {
                    statusMessage = ErrorMessages.getInstance().getErrorMessage(AppGlobals.errorCode);
                    Toast.makeText(RemoteProtest_Demo.this, statusMessage, Toast.LENGTH_SHORT).show();
                }
           }
        };

    }

    /**
     * The events list is shared with eventAdapter, so rows are added only from onProgressUpdate,
     * because an adapter's backing list must be changed on the UI thread.
     */
    class LoadEventsTask extends AsyncTask<Void, HashMap<String, String>, Void> {

        /**
         * Uses only the first map of the published array; loadEvents publishes exactly one map per
         * call, so nothing is dropped.
         */
        protected void addEvent(HashMap<String, String>... e){
            events.add(e[0]);

            eventAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPreExecute() {

        }

        /**
         * Runs on the background thread through doInBackground; it loops over faultNames indices 0
         * and 1, using the activity field index as the counter, and publishes one map per fault.
         */
        protected Void loadEvents(Void... v) {

            for (index = 0; index < 2; index++) {
                HashMap<String, String> e = new HashMap<String, String>();
                e.put("id", faultNames[index]);
                publishProgress(e);
            }
            return null;
        }

        protected void onLoadFinished(Void v) {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadEvents(voids);
        }

        @Override
        protected void onProgressUpdate(HashMap<String, String>... events) {
            addEvent(events);
        }

        @Override
        protected void onPostExecute(Void v) {
            onLoadFinished(v);
        }
    }

    // dismisses the progress dialog if it is still showing
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    // dismisses the progress dialog if it is still showing
    @Override
    public void onPause()
    {
        super.onPause();
        if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.dismiss();
    }



}
