/*
 * Plays a camera's live stream with LibVLC in a fixed-size surface and lets the user ask the panel
 * to record, or to play back a recording. onCreate picks the camera from AppGlobals.cameras by the
 * "camera_index" extra, wires the buttons and registers a Handler with PanelXmlClient for record
 * data. It also starts a 300 ms timer that turns AppGlobals.cameraStatus codes into UI changes.
 * onResume builds the player and sends the camera id on a StreamRequestThread, and onPause tears
 * everything down and finishes. RecordTask polls the shared response buffer for a record reply and
 * shows a toast for the result.
 */
package com.brivono.interlogix.advisorsync.HomeAutomation;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

public class VideoActivity extends ExitMenuActivity implements SurfaceHolder.Callback, View.OnClickListener, IVLCVout.Callback, IVideoPlayer, LibVLC.HardwareAccelerationError {

    public static String CAMERA_INDEX_KEY = "cam_index";
    Button closeButton;
    ImageButton recordButton;
    ImageButton playButton;
    TextView cameraNameView;
    TextView eventView;
    TextView detailsView;
    ProgressBar progressBar;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private Handler messageHandler;

    private LibVLC libVlc;
    private MediaPlayer mediaPlayer = null;
    /**
     * The listener holds the activity only weakly, so a player that outlives the activity does not
     * keep it in memory.
     */
    private MediaPlayer.EventListener eventListener = new PlayerEventListener(this);

    private Timer timer = null;
    /**
     * Last video size reported by VLC, kept so a configuration change can reapply it;
     * releasePlayer resets it to zero.
     */
    private int videoWidth;
    private int videoHeight;
    private String streamUrl;
    String cameraHost;
    String cameraDetail;
    String cameraSummary;
    String cameraExtra;

    private String cameraId;
    private int cameraIndex;

    private PanelXmlClient service = PanelXmlClient.getInstance();

    /**
     * The size is stored before the early return, so onConfigurationChanged can reapply it once a
     * surface exists. A zero or one-pixel size is ignored, and so is a holder nulled by
     * releasePlayer.
     */
    private void applyVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;

        if( (videoWidth * videoHeight <= 1) || (surfaceHolder == null) || (surfaceView == null) ) {
            return;
        }

        // Decor dimensions can disagree with the reported orientation, so they are swapped when
        // they do. In portrait, a decor of 1920×1080 becomes 1080 wide by 1920 high.
        int screenWidth = getWindow().getDecorView().getWidth();
        int screenHeight = getWindow().getDecorView().getHeight();
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;


        if (screenWidth > screenHeight && isPortrait || screenWidth < screenHeight && !isPortrait) {
            int i = screenWidth;
            screenWidth = screenHeight;
            screenHeight = i;
        }

        float displayAspectRatio = (float) screenWidth / screenHeight;
        float videoAspectRatio = (float) videoWidth / videoHeight;

        int surfaceWidth;
        int surfaceHeight;

        if (displayAspectRatio < videoAspectRatio)
            surfaceHeight = (int) (screenWidth / videoAspectRatio);
        else
            surfaceWidth = (int) (screenHeight * videoAspectRatio);

        // The surface buffer takes the video's own size, such as 1280×720, while the view's
        // on-screen size below stays fixed, so the picture is scaled into the view.
        surfaceHolder.setFixedSize(videoWidth, videoHeight);

        // The surface keeps a fixed size in dp
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        // At a density of 1.5 this gives 600×390 pixels, whatever the video or screen size.
        lp.width = dpToPixels(400);
        lp.height = dpToPixels(260);
        surfaceView.setLayoutParams(lp);
        surfaceView.invalidate();
    }

    private void attachHandler(Handler handler) {
        service.setUiHandler(handler);
    }

    private void startPlayer(String streamUrl) {
        // Releasing first means a new start never leaves an earlier LibVLC instance or player
        // running.
        releasePlayer();
        // Create a new media player and set the listeners
        try {
            if (streamUrl.length() > 0) {
            }
            // These strings go straight to the LibVLC constructor: "--aout=opensles" selects
            // OpenSL ES audio output, "-vvv" turns on verbose logging and "--no-drop-late-frames"
            // keeps late frames instead of dropping them.
            final ArrayList<String> options = new ArrayList<String>();
            options.add("--aout=opensles");
            options.add("--audio-time-stretch");
            options.add("-vvv");
            options.add("RV32");
            options.add("--no-drop-late-frames");

            libVlc = new LibVLC(options);
            libVlc.setOnHardwareAccelerationError(this);
            // Format and keep-screen-on are set on the holder before the vout attaches its views
            // to surfaceView.
            surfaceHolder.setFormat(PixelFormat.RGBX_8888);
            surfaceHolder.setKeepScreenOn(true);

            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);
            final IVLCVout vlcOut = mediaPlayer.getVLCVout();
            vlcOut.setVideoView(surfaceView);
            // Registering this class as the vout callback is what delivers onNewLayout with the
            // decoded video size.
            vlcOut.addCallback(this);
            vlcOut.attachViews();

            Media m = new Media(libVlc, Uri.parse(streamUrl));
            mediaPlayer.setMedia(m);
            mediaPlayer.play();
            DebugLog.logInfo("VideoActivity", streamUrl);
            DebugLog.logInfo("VideoActivity", cameraId);
            // The camera id is sent on its own thread after play(), so the send does not block the
            // thread running onResume.
            Thread streamRequestThread = new StreamRequestThread(cameraId);
            streamRequestThread.start();

        } catch (Exception ex) {
            // A failure while building the player is only logged, and the activity stays open
            // without video.
            DebugLog.logInfo("VideoActivity", "Error creating player!" + ex.getMessage());
        }
    }

    private void releasePlayer() {
        // libVlc marks whether a player exists, so repeated calls from onClick, onPause and
        // onDestroy do nothing after the first. The player is stopped and detached before it is
        // released, and it is released before the LibVLC instance it was built from.
        if (libVlc != null) {
            mediaPlayer.stop();
            final IVLCVout vlcOut = mediaPlayer.getVLCVout();
            vlcOut.removeCallback(this);
            vlcOut.detachViews();
            // Nulling the holder makes later applyVideoSize calls return early.
            surfaceHolder = null;
            mediaPlayer.release();
            mediaPlayer = null;
            libVlc.release();
            libVlc = null;

            videoWidth = 0;
            videoHeight = 0;
        }
    }

    public int dpToPixels(int dp) {
        // Rounds to the nearest pixel: 260 dp at density 2.0 gives 520.5, which truncates to 520.
        return (int) ((dp) * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void eventHardwareAccelerationError() {
        DebugLog.logInfo("VideoActivity", "Error with hardware acceleration");
        // A hardware decoding error ends playback by releasing the player, and nothing here
        // restarts it.
        this.releasePlayer();
    }

    @Override
    public void onClick(View v) {
        // Close button: releases the player, resets the shared camera status so a later camera
        // view starts from "-1", and finishes.
        releasePlayer();
        AppGlobals.cameraStatus="-1";
        super.onDestroy();
        releasePlayer();
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored video size, because the screen dimensions used for the orientation
        // check may have changed.
        applyVideoSize(videoWidth, videoHeight);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camerastream);
        // Landscape is requested here, but applyVideoSize still swaps dimensions if the decor
        // reports otherwise.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        RelativeLayout root = findViewById(R.id.Camerastreambackground);
        root.setBackgroundResource(AppGlobals.backgroundResource);

        Intent intent = getIntent();

        AppGlobals.activityActive = true;

        // The key matches the one CameraGridAdapter puts in the intent, and a missing extra falls
        // back to camera 0.
        cameraIndex = intent.getIntExtra("camera_index", 0);
        // Save the ID for use later
        cameraId = AppGlobals.cameras.get(cameraIndex).getCameraId();

        streamUrl=AppGlobals.cameras.get(cameraIndex).getStreamUrl();
        closeButton = findViewById(R.id.btnClose);
        recordButton = findViewById(R.id.Record);
        playButton = findViewById(R.id.play);
        cameraNameView = findViewById(R.id.Cameraname);
        eventView = findViewById(R.id.Cameraevent);
        detailsView = findViewById(R.id.playvideo_details);
        progressBar = findViewById(R.id.CameraprogressBar);

        cameraNameView.setText(AppGlobals.cameras.get(cameraIndex).displayName);
        // Users whose numeric level is at or below requiredUserLevel get no details, play or
        // record controls. getUserLevel must return a parseable integer or onCreate throws.
        int currentUserLevel = Integer.parseInt(AppGlobals.sessionInfo.getUserLevel());

        if (currentUserLevel <= AppGlobals.requiredUserLevel) {
            detailsView.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            recordButton.setVisibility(View.INVISIBLE);
        }

        messageHandler = new Handler(Looper.getMainLooper()) {
            public String[] parts;

            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                Bundle bundle = message.getData();
                // The record data is a comma-separated list read by position. Field 0 is the
                // status, fields 1 to 4 are host, detail, summary and extra, and field 5 must
                // exist or the indexing fails. For "0,h,d,s,e,x" the details view shows "d" and
                // "s" on two lines.
                String data = bundle.getString("cameras_record_data");
                DebugLog.logInfo("VideoActivity", " receivetext  " + data);

                parts = data.split(",");
                String status = parts[0];
                String extraInfo = parts[5];

                if (status.equalsIgnoreCase("0")) {

                    cameraHost = parts[1];
                    cameraDetail = parts[2];
                    cameraSummary = parts[3];
                    cameraExtra = parts[4];
                    // A status "0" reply shows play and details even for users whose level hid
                    // them in onCreate.
                    playButton.setVisibility(View.VISIBLE);
                    detailsView.setVisibility(View.VISIBLE);
                    detailsView.setText( cameraDetail + "\n" + cameraSummary);
                }
            }
        };

        // Registering the handler with PanelXmlClient is how record data reaches handleMessage.
        // onPause unregisters it by passing null, and onResume registers it again.
        attachHandler(messageHandler);

        closeButton.setOnClickListener(this);

        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // cameraHost, cameraDetail and cameraSummary are set only by a status "0"
                // record-data message, the same message that makes this button visible.
                new RecordedVideoRequest().sendRequest(cameraHost, "", cameraDetail + " " + cameraSummary, "",
                        "VideoActivity", cameraIndex, VideoActivity.this);

            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The timestamp is both sent with the request and handed to RecordTask as the key
                // for matching the reply in the shared buffer.
                String startTime = service.currentTimestamp();
                String status = service.buildCameraRecordRequest(startTime, AppGlobals.sessionInfo.getSessionId()
                        , AppGlobals.cameras.get(cameraIndex).channel);
                if (status.compareTo(AppGlobals.successCode) == 0) {
                    new RecordTask(startTime).execute(new String[0]);
                }
            }
        });

        surfaceView = findViewById(R.id.surface);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        // Checks AppGlobals.cameraStatus every 300 ms on the Timer thread and applies UI changes
        // through runOnUiThread, since views may only be touched on the main thread.
        timer = new Timer();
        TimerTask statusTask = new TimerTask() {
            @Override
            public void run() {

                // Each handled code resets the status to "-1", so a code is acted on once. "0"
                // hides the event text and progress bar, "1" shows the offline message, and "2" or
                // "3" only hide the event text; other values leave the UI alone.
                if (AppGlobals.cameraStatus.equals("0")) {
                    // There was no error so change the UI to the streaming state
                    try {
                        VideoActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // Hide the event text
                                eventView.setVisibility(View.INVISIBLE);
                                // Hide the progress bar
                                progressBar.setVisibility(View.INVISIBLE);
                                AppGlobals.cameraStatus= "-1";
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (AppGlobals.cameraStatus.equals("1")) {
                    try {
                        VideoActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                eventView.setVisibility(View.VISIBLE);
                                eventView.setText("Camera offline or powered down. Please check.");
                                // Hide the progress bar
                                progressBar.setVisibility(View.INVISIBLE);
                                AppGlobals.cameraStatus = "-1";
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // For "1" the status is also reset on the Timer thread at once, so the next
                    // tick does not queue the offline message again before the UI runnable runs.
                    AppGlobals.cameraStatus = "-1";
                } else if (AppGlobals.cameraStatus.equals("2")) {
                    try {
                        VideoActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // Hide the event text
                                eventView.setVisibility(View.INVISIBLE);
                                AppGlobals.cameraStatus = "-1";
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if (AppGlobals.cameraStatus.equals("3")) {
                        try {
                            VideoActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Hide the event text
                                    eventView.setVisibility(View.INVISIBLE);
                                    AppGlobals.cameraStatus = "-1";
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

        };
        timer.scheduleAtFixedRate(statusTask, 300, 300);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public void onNewLayout(IVLCVout vlcOut, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // VLC can report a zero-sized layout, which is ignored so the last real size is kept.
        if (width * height == 0)
            return;

        // Store video size
        videoWidth = width;
        videoHeight = height;
        applyVideoSize(videoWidth, videoHeight);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Teardown order: stop routing record data to this activity, drop messages already queued,
        // free the player, stop the status timer and finish, so the activity is not resumed again.
        AppGlobals.activityActive = false;
        attachHandler(null);
        messageHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        timer.cancel();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppGlobals.activityActive = true;
        attachHandler(messageHandler);
        DebugLog.logInfo("VideoActivity", streamUrl);

        startPlayer(streamUrl);

    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcOut) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcOut) {
    }

    @Override
    public void setSurfaceSize(int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private static class PlayerEventListener implements MediaPlayer.EventListener {

        private WeakReference<VideoActivity> activityRef;

        public PlayerEventListener(VideoActivity activity) {
            activityRef = new WeakReference<VideoActivity>(activity);
        }

        @Override
        public void onEvent(VLCEvent event) {
            // The cast holds because this listener is only registered on a MediaPlayer.
            handleEvent((MediaPlayer.Event)event);
        }

        public void handleEvent(MediaPlayer.Event event) {
            VideoActivity activity = activityRef.get();
            switch (event.type) {

                // Only end of media is handled; it frees the player so the decoder and surface are
                // not held after the stream stops, and other events are ignored.
                case MediaPlayer.Event.EndReached:
                    // End of the media, so release the player
                    DebugLog.logInfo("VideoActivity", "MediaPlayerEndReached");
                    activity.releasePlayer();
                    break;
                default:
                    break;
            }
        }
    }

        /**
         * requestTimestamp holds the record request's start timestamp, passed from the
         * record button.
         */
        private class RecordTask extends AsyncTask {

            private String result;

            final Timer pollTimer = new Timer();
            String requestTimestamp = "";
            private int pollCount = 0;

            public RecordTask(String requestTimestamp) {
                this.requestTimestamp = requestTimestamp;
            }

            /**
             * Schedules the 300 ms poll and returns null at once, so onPostExecute's call to
             * handleRecordResult with null does nothing. The reply is handled on the Timer thread.
             */
            protected String startStatusPolling(String... args) {
                try {

                    TimerTask pollTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Same rule as the adapter's poller: a buffer of at most two
                            // characters without "status=" is an empty poll, and maxPollCount of
                            // them stop the timer. Any other buffer is handled only if it holds
                            // requestTimestamp.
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

            /**
             * Runs on the Timer thread when a matching reply arrives, so each toast is posted
             * through runOnUiThread. The parsed text is compared with each known record outcome,
             * and a result matching none shows nothing. A failure such as a null result sets
             * AppGlobals.errorState to 3.
             */
            public void handleRecordResult(String response) {

                if (response != null) {
                    // Cancel the timer
                    pollTimer.cancel();
                // Parse the response
                result = service.parseStatus(response, requestTimestamp);
                // Clear out the data buffer
                AppGlobals.responseBuffer = "";


                try {
                    if (result.equalsIgnoreCase(AppGlobals.recordStartedText)) {

                        VideoActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.Recording_Started, Toast.LENGTH_LONG).show();
                            }

                        });

                    }

                    if (result.equalsIgnoreCase(AppGlobals.BUSY_TEXT)) {

                        VideoActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.Buzy, Toast.LENGTH_LONG).show();
                            }

                        });

                    }
                    if (result.equalsIgnoreCase(AppGlobals.UNABLE_TO_RECORD_TEXT)) {

                        VideoActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.Unableto_record, Toast.LENGTH_LONG).show();
                            }

                        });

                    }
                    if (result.equalsIgnoreCase(AppGlobals.RECORDING_FAILURE_TEXT)) {
                        VideoActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.record_failure, Toast.LENGTH_LONG).show();
                            }

                        });

                    }
                    if (result.equalsIgnoreCase(AppGlobals.CAMERA_OFFLINE_TEXT)) {

                        VideoActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.Camera_offline_power_lost, Toast.LENGTH_LONG).show();
                            }

                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppGlobals.errorState = 3;
                }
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

        class StreamRequestThread extends Thread {
            /**
             * The camera id is captured at start, so the send uses the id of the camera being
             * played.
             */
            String cameraId;

            StreamRequestThread(String cameraId) {
                this.cameraId = cameraId;
            }
            public void run(){

                try {
                    DebugLog.logInfo("sleep", "sleep");
                    // An exception from the send is printed and the thread ends, and playback goes
                    // on.
                    service.sendXml(cameraId);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

    }
