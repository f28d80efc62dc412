/*
 * Shows one grid cell per camera label with its image, and a tap on a cell opens that camera's
 * view. The tap handler asks PanelXmlClient to set the camera resolution, waits one second, opens
 * VideoActivity with the cell position as "camera_index", then requests a record file. When that
 * request returns AppGlobals.successCode, RecordStatusTask polls the shared
 * AppGlobals.responseBuffer on a Timer. Polling stops when a reply tagged with the request
 * timestamp arrives or the poll limit is reached.
 */
package com.brivono.interlogix.advisorsync.HomeAutomation;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.Timer;
import java.util.TimerTask;

public class CameraGridAdapter extends BaseAdapter {

    private Context context;
    private final String[] labels;
    private final int[] imageIds;
    private PanelXmlClient service = PanelXmlClient.getInstance();

    public CameraGridAdapter(Context context, String[] labels, int[] imageIds) {
        this.context = context;
        this.imageIds = imageIds;
        this.labels = labels;
    }

    @Override
    public int getCount() {
        // The cell count comes from labels alone, so imageIds must be at least as long as labels
        // or getView fails at the last positions.
        return labels.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View grid;
        // A recycled convertView is reused as is, and only its text, image and click listener are
        // replaced, so nothing from its old position stays.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            grid = inflater.inflate(R.layout.cameragridview, parent, false);
        } else {
            grid = convertView;
        }

        TextView textView = grid.findViewById(R.id.grid_text);
        ImageView imageView = grid.findViewById(R.id.grid_image);

        textView.setText(labels[position]);
        imageView.setImageResource(imageIds[position]);

        // position is final and captured here, so the listener of a recycled cell acts on the
        // position it was last bound to.
        grid.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Resets the shared camera status to "-1" before VideoActivity starts, so that
                // activity's status timer does not act on a status left over from an earlier
                // camera.
                AppGlobals.cameraStatus= "-1";
                String startTime = service.currentTimestamp();
                String status =  service.setCameraResolution(startTime, position);

                try {
                    // The one-second pause runs on the thread handling the click, after the
                    // resolution request and before the activity starts.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DebugLog.logInfo(" position+status", position+status);

                Intent intent = new Intent(context, VideoActivity.class);
                intent.putExtra("camera_index", position);
                context.startActivity(intent);

                String recordStartTime = service.currentTimestamp();
                String recordStatus = service.requestCameraRecordFile(recordStartTime, position);
                DebugLog.logInfo("status", "Camera_Record_File_status " + recordStatus);
                // Only a reply equal to successCode starts polling, and the same timestamp sent
                // with the request is the key the poller looks for in the buffer.
                if (recordStatus.compareTo(AppGlobals.successCode) == 0) {
                    new RecordStatusTask(recordStartTime).execute(new String[0]);
                }
            }
        });
        return grid;
    }
    /**
     * Polls the shared response buffer every 300 ms for the request timestamp passed in as
     * requestTimestamp. It gives up after maxPollCount empty polls and stores the parsed record-file
     * result in result.
     */
    private class RecordStatusTask extends AsyncTask {

        final Timer pollTimer = new Timer();
        private String result;
        String requestTimestamp = "";
        private int pollCount = 0;

        public RecordStatusTask(String requestTimestamp) {
            this.requestTimestamp = requestTimestamp;
        }

        /**
         * Returns null right after scheduling, so doInBackground ends at once and onPostExecute
         * passes null to handleRecordResult, which then does nothing. The real reply is handled
         * later on the Timer thread.
         */
        protected String startStatusPolling(String... args) {
            try {

                TimerTask pollTask = new TimerTask() {
                    @Override
                    public void run() {
                        // A buffer of at most two characters without "status=" counts as an empty
                        // poll, so with a 300 ms period polling stops after about maxPollCount ×
                        // 300 ms of such polls. A longer buffer that lacks requestTimestamp is
                        // left alone and not counted.
                        if ((AppGlobals.responseBuffer.length() <= 2) && !AppGlobals.responseBuffer.contains("status=")) {
                            pollCount++;
                            if (pollCount == AppGlobals.maxPollCount) {
                                // Cancel the timer
                                pollTimer.cancel();
                            }
                        } else if (AppGlobals.responseBuffer.contains(requestTimestamp)) {
                            // Cancel the timer
                            pollTimer.cancel();
                            handleRecordResult(AppGlobals.responseBuffer);
                        }
                    }
                };
                pollTimer.scheduleAtFixedRate(pollTask, 300, 300);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        public void handleRecordResult(String response) {

            if (response != null) {
                // Cancel the timer
                pollTimer.cancel();
                result = service.parseCameraRecordFile(response, requestTimestamp);
                // Clear out the data buffer
                AppGlobals.responseBuffer = "";
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {

            return startStatusPolling((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            handleRecordResult((String) result);
        }
    }

}
