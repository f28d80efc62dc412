/*
 * Plays one recorded camera clip over HTTPS with LibVLC in a landscape screen, and shows the
 * event's camera name, source, name and time from the launching Intent. onCreate reads the extras,
 * builds the stream URL once and registers the surface callback. onResume then creates a fresh
 * player for that URL, and onPause releases it and finishes the activity. LibVLC's layout callback
 * sizes the surface, and the end-of-media event releases the player. When the screen was opened
 * from VideoActivity, the close button asks the panel for a record file, polls the shared
 * AppGlobals.panelResponse on a Timer for the reply, and reopens VideoActivity.
 */
package com.brivono.interlogix.advisorsync.HomeAutomation;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

/**
 * The activity is its own surface, click, vout and hardware-error listener; most of these
 * callbacks have empty bodies, and only onNewLayout and eventHardwareAccelerationError act on
 * player state.
 */
public class Recordedvideoview extends ExitMenuActivity implements SurfaceHolder.Callback, View.OnClickListener, IVLCVout.Callback, IVideoPlayer, LibVLC.HardwareAccelerationError {

    // display surface
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    /**
     * Set by buildStreamUrl to one of two ports, chosen by the shared AppGlobals.videoPortToggle.
     */
    String portNumber = "";
    String defaultText = "";

    /**
     * Comma-separated panel data; the second field, when present, becomes cameraName.
     */
    String panelData;
    String eventName;
    String eventSource;
    String eventTimestamp;
    /**
     * The close button sends a record request and reopens VideoActivity only when this equals
     * "VideoActivity".
     */
    String comingFrom;

    String cameraName;
    /**
     * Built once in onCreate and reused on every resume, so resuming does not toggle the port
     * again.
     */
    private String streamUrl;

    /**
     * Defaults to 0 when the extra is absent; it is sent with the record request and handed back
     * to VideoActivity.
     */
    private int cameraIndex;

    TextView cameraNameView;
    TextView eventTimeView;
    TextView eventSourceView;
    TextView eventNameView;
    Button closeButton;

    // media player
    private LibVLC libVlc;

    /**
     * Last size reported by onNewLayout; releasePlayer sets both to 0, which makes resizeVideo
     * return early.
     */
    private int videoWidth;
    private int videoHeight;

    private PanelXmlClient recordingManager = PanelXmlClient.getInstance();
    private MediaPlayer mediaPlayer = null;

    /**
     * The handler holds the activity only through a WeakReference, so the listener kept by the
     * player does not by itself keep the activity reachable.
     */
    private static class PlayerEventHandler implements MediaPlayer.EventListener {

        private WeakReference<Recordedvideoview> recordedView;

        public PlayerEventHandler(Recordedvideoview recordedView) {
            this.recordedView = new WeakReference<Recordedvideoview>(recordedView);
        }

        public void handleEvent(org.videolan.libvlc.MediaPlayer.Event event) {
            Recordedvideoview player = recordedView.get();

            switch (event.type) {
                case 265: // end of media reached
                    DebugLog.logInfo("Recordedvideo","MediaPlayerEndReached");
                    // Only the player is released here; the screen stays open with no video until
                    // the next onResume builds a new player.
                    player.releasePlayer();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onEvent(VLCEvent event) {
            // The cast holds because this listener is registered only on a MediaPlayer, in
            // startPlayback.
            handleEvent((org.videolan.libvlc.MediaPlayer.Event) event);

        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordedvideoview);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        Intent recordedIntent = getIntent();
        panelData = recordedIntent.getStringExtra("Datafrompanel");

        eventName = recordedIntent.getStringExtra("eventname");
        eventSource = recordedIntent.getStringExtra("eventsource");

        eventTimestamp = recordedIntent.getStringExtra("eventtimestamp");

        comingFrom = recordedIntent.getStringExtra("commingfrom");

        cameraIndex = recordedIntent.getIntExtra("camera_index", 0);

        // Datafrompanel must be present, since trim is called on it directly. Example: "3,Front
        // Door" splits into ["3", "Front Door"], so cameraName becomes "Front Door"; with no
        // comma, cameraName stays null.
        String[] cameraParams = panelData.trim().split(",");

        if (cameraParams.length > 1)
            cameraName = cameraParams[1];

        cameraNameView = (TextView) findViewById(R.id.Cameraname);
        eventTimeView = (TextView) findViewById(R.id.EventTime);
        eventSourceView = (TextView) findViewById(R.id.Eventsource);
        eventNameView = (TextView) findViewById(R.id.Eventname);
        closeButton = (Button) findViewById(R.id.btnClose);
        RelativeLayout backgroundLayout = (RelativeLayout) findViewById(R.id.settings_back);
        backgroundLayout.setBackgroundResource(AppGlobals.backgroundResource);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.logInfo("Recordedvideo", "clicked on close button");
                if(comingFrom.equals("VideoActivity")){
                    // The same timestamp is both sent with the request and later matched against
                    // the panel's reply by RecordFileTask.
                    String cameraRecordTimestamp = recordingManager.currentTimestamp();
                    //Make a camera record request:
                    String recordReturn = recordingManager.requestCameraRecordFile(cameraRecordTimestamp, cameraIndex);
                    DebugLog.logInfo("status","Camera_Record_File_status "+recordReturn );
                    if(recordReturn.compareTo(AppGlobals.successStatus) == 0){  //success
                        // The task polls in the background, and the code below reopens
                        // VideoActivity at once without waiting for the reply.
                        new RecordFileTask(cameraRecordTimestamp).execute(new String[0]);
                    }



                    // The start uses the application context rather than this activity, which is
                    // why FLAG_ACTIVITY_NEW_TASK is set.
                    Intent intent = new Intent(AppGlobals.appContext, VideoActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("camera_index", cameraIndex);

                    AppGlobals.appContext.startActivity(intent);
                }

                // Reached on both paths, so the close button always ends this screen.
                finish();
            }
        });
        cameraNameView.setText(cameraName);

        if (eventName != null)
            eventNameView.setText(eventName);

        if (eventSource != null)
            eventSourceView.setText(eventSource);

        if (eventTimestamp != null)
            eventTimeView.setText(eventTimestamp);

        // buildStreamUrl flips the shared port toggle, so each creation of this activity uses the
        // other port.
        streamUrl = buildStreamUrl();

        surfaceView = (SurfaceView) findViewById(R.id.surface);
        surfaceHolder = surfaceView.getHolder();
        // The surface callbacks are empty; playback is started from onResume instead.
        surfaceHolder.addCallback(this);

    }

    /**
     * doInBackground only schedules the Timer and returns null at once, so onPostExecute hands
     * null to onStatusReady, which ignores it. The real reply reaches onStatusReady from the Timer
     * thread.
     */
    private class RecordFileTask extends AsyncTask {
        private String recordedFile;
        /**
         * Cancelled when a matching reply arrives, when count reaches AppGlobals.maxPollCount, or
         * in onStatusReady.
         */
        final Timer pollTimer = new Timer();
        String recordTimestamp = "";
        public RecordFileTask(String recordTimestamp){
            this.recordTimestamp = recordTimestamp;
        }
        /**
         * Shared by every run of the poll task, so it counts unmatched polls across the whole
         * polling period.
         */
        private int count = 0;

        protected String pollRecordStatus(String... strings) {
            try{

                final TimerTask pollTask = new TimerTask() {
                    @Override
                    public void run() {
                        // A response counts only if it names this request's timestamp. count rises
                        // on every poll that finds no matching response, and polling stops once it
                        // reaches maxPollCount.
                        if(AppGlobals.panelResponse.length() > 2 || AppGlobals.panelResponse.contains("status=")) {
                            if(AppGlobals.panelResponse.contains(recordTimestamp)) {
                                pollTimer.cancel();
                                onStatusReady(AppGlobals.panelResponse);
                            }
                            else if(++count == AppGlobals.maxPollCount) //stop polling after the maximum number of attempts
                                pollTimer.cancel();
                        }
                        else{
                            count++;
                            if(count == AppGlobals.maxPollCount) //stop polling after the maximum number of attempts
                                pollTimer.cancel();
                        }
                    }
                };
                // The first poll runs 300 ms after scheduling and the rest every 300 ms after it.
                // With maxPollCount set to 10, unmatched polling would stop after about 3 seconds.
                pollTimer.scheduleAtFixedRate(pollTask, 300, 300); //try polling every 300 ms after 300 ms of scheduling the task
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Called with the matched reply from the Timer thread and with null from onPostExecute;
         * null is ignored. Clearing panelResponse keeps a later poll from matching the same reply
         * again.
         */
        public void onStatusReady(String result) {
            if (result != null) {
                pollTimer.cancel();
                recordedFile = recordingManager.parseCameraRecordFile(result, recordTimestamp);
                AppGlobals.panelResponse = "";
            }
        }



        @Override
        protected Object doInBackground(Object[] params) {
            return pollRecordStatus((String[])params);
        }

        @Override
        public void onPostExecute(Object result){
            onStatusReady((String)result);
        }

    }

    @Override
    public void onClick(View view) {
        // releasePlayer does nothing once libVlc is null, so the second call below has no effect.
        releasePlayer();
        AppGlobals.selectedRecordId = "-1";
        super.onDestroy();
        releasePlayer();
        finish();
    }

    //get pixels from dp
    public int dpToPx(int dp){
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. Example: 400 dp at density 2.0
        // gives 800.5, which becomes 800.
        return (int)((dp * density)+0.5f);
    }

    //Resize the video when the device configuration changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses the stored size; after releasePlayer both values are 0, so resizeVideo returns
        // without changes.
        resizeVideo(videoWidth, videoHeight);
    }

    private void resizeVideo(int vWidth, int vHeight) {

        // The size is stored even when the method returns early, so a later call can reuse it.
        videoWidth = vWidth;
        videoHeight = vHeight;
        // A zero size from onConfigurationChanged before any layout, or a null holder after
        // releasePlayer, returns here. This also keeps the division below from running with a zero
        // height.
        if (videoWidth * videoHeight <= 1 || surfaceHolder == null || surfaceView == null) {
            return;
        }

        // get screen size
        int w = getWindow().getDecorView().getWidth();  //Currently we have restricted the activity to load only in the landscape orientation
        int h = getWindow().getDecorView().getHeight();

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if ((w <= h || !isPortrait) && (w >= h || isPortrait)) {
            int temp = h;
            h = w;
            w = temp;
        }

        float aspectOWH = 1.0f * videoWidth/ videoHeight;
        int newWidth, newHeight;

        if((float)h/(float)w < aspectOWH){
            newWidth = (int) (h / aspectOWH);
            newHeight = h;
        }else{
            newWidth= w;
            newHeight = (int) (w * aspectOWH);
        }

        // The surface buffer takes the video's own pixel size.
        newWidth = videoWidth;
        newHeight = videoHeight;

        // force surface buffer size
        surfaceHolder.setFixedSize(newWidth, newHeight);

        // The on-screen view is fixed at 400 by 260 dp whatever the video size; at density 2.0
        // that is 800 by 520 pixels.
        newWidth = dpToPx(400);
        newHeight = dpToPx(260);
        // force surface view for redraw
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        layoutParams.width = newWidth;
        layoutParams.height = newHeight;

        surfaceView.setLayoutParams(layoutParams);

        /* And redraw Android views */
        surfaceView.invalidate();
    }

    // releases any previous player and starts streaming the given url
    @SuppressWarnings("ResourceType")
    private void startPlayback(String mrl) {
        // Any earlier player is released first, so at most one LibVLC instance and one player
        // exist at a time.
        releasePlayer();

        try {



            if (mrl.length() > 0) {

            }

            // These options are read only by the LibVLC constructor, so they must all be added
            // before it runs.
            final ArrayList<String> options = new ArrayList<>();
            options.add("--aout=opensles");
            options.add("--audio-time-stretch"); // time stretching

            options.add("-vvv"); // verbosity

            options.add("RV32");

            libVlc = new LibVLC(options);
            libVlc.setOnHardwareAccelerationError(this);

            surfaceHolder.setFormat(PixelFormat.RGBX_8888);
            surfaceHolder.setKeepScreenOn(true);

            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);
            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.setVideoView(surfaceView);
            vout.addCallback(this);
            // Views are attached after the video view and callback are set, so layout changes
            // reach onNewLayout on this activity.
            vout.attachViews();

            Media m = new Media(libVlc, Uri.parse(mrl));

            mediaPlayer.setMedia(m);
            m.release();
            mediaPlayer.play();

            DebugLog.logInfo("Recordedvideo", mrl);

        } catch (Exception e) {

            // Failures are only logged; the activity stays open without video.
            DebugLog.logInfo("Recordedvideo", "Error creating player!" + e.getMessage());
        }


    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    public void eventHardwareAccelerationError() {
        DebugLog.logInfo("Recordedvideo", "Error with hardware acceleration");
        // The player is released without a retry, so the clip stops until the next resume.
        releasePlayer();
    }

    public void setSurfaceSize(int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {

    }

    /**
     * Called when new video layout attributes are available; stores the video
     * size and resizes the surface.
     * @param vlcVout the vout calling this callback
     * @param width the video width
     * @param height the video height
     * @param visibleWidth the visible video width
     * @param visibleHeight the visible video height
     * @param sarNum the sample aspect ratio (numerator)
     * @param sarDen the sample aspect ratio (denominator)
     */
    @Override
    public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {

        // A zero width or height is ignored, which keeps the last valid size.
        if (width * height == 0)
            return;

        this.videoWidth = width;
        this.videoHeight = height;

        resizeVideo(this.videoWidth, this.videoHeight);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {

    }

    public String buildStreamUrl(){


        String strAsno, strRsno, fmt;

        strAsno = "as="+AppGlobals.panelInfo.getAsValue();
        strRsno = "rs="+AppGlobals.panelInfo.getRsValue();

        fmt = AppGlobals.panelInfo.getStreamFormat().trim().toLowerCase();

        // alternate between the two video ports on each request
        if (AppGlobals.videoPortToggle == 0) {
            // Example: with the toggle at 0, this call uses port 10406 and sets the toggle to 1,
            // so the next call uses 10407 and resets it to 0.
            portNumber = "10406";
            AppGlobals.videoPortToggle = 1;
        } else {
            portNumber = "10407";
            AppGlobals.videoPortToggle = 0;
        }

        DebugLog.logInfo("video Port", portNumber + "portvalue " +AppGlobals.videoPortToggle + " StreamFormat " + fmt);
        // The host address is trimmed, and the as and rs panel values are sent as query
        // parameters.
        return  "https://" + AppGlobals.panelInfo.getHostAddress().trim() + ":" + portNumber + "/play.mp4?cm=FF:FF:FF:FF:FF:FF&"+strAsno+"&"+strRsno+"&token4=morgan";

    }

    /**
     * The field initializer passes this activity, which PlayerEventHandler wraps in a
     * WeakReference.
     */
    private MediaPlayer.EventListener eventListener = new PlayerEventHandler(this);

    /**
     * libVlc is the guard, so calling this more than once is harmless. The player is stopped and
     * its views detached before it is released, and libVlc, which created the player, is released
     * last.
     */
    private void releasePlayer() {

        if (libVlc != null) {

            mediaPlayer.stop();
            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            // With the holder cleared, resizeVideo returns early from here on.
            surfaceHolder = null;
            mediaPlayer.release();
            mediaPlayer = null;
            libVlc.release();
            libVlc = null;



            videoWidth = 0;
            videoHeight = 0;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Shared flag marking whether this screen is in the foreground.
        AppGlobals.isRecordedVideoActive = false;
        releasePlayer();
        // Pausing also finishes the activity, so a pause always ends this screen after its player
        // is released.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppGlobals.isRecordedVideoActive = true;
        DebugLog.logInfo("Recordedvideo", streamUrl);
        // A new player is created on each resume. releasePlayer releases it.
        startPlayback(streamUrl);
    }

}
