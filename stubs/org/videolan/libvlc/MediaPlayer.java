// Stand-in for libVLC's MediaPlayer (org.videolan.libvlc, the 2.0 Android API the app calls). Not the
// library: nothing is opened, decoded or drawn. It keeps the player's state (media set, playing,
// stopped) and reports the matching events to its listener on the thread that made it, as libVLC
// does: Opening and Playing on play(), Stopped on stop(). libVLC reports EndReached when the media
// runs out; a stand-in that plays nothing has no end of its own and never reports it.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    public static class Event extends VLCEvent {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;

        protected Event(int type) {
            super(type);
        }
    }

    /** Not generic: the app overrides onEvent(VLCEvent). */
    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    private final Handler handler;
    private final VideoOutput vout = new VideoOutput();
    private EventListener listener;
    private Media media;
    private boolean playing;

    public MediaPlayer(LibVLC libVLC) {
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
        dispatch(Event.MediaChanged);
    }

    public void play() {
        if (media == null || playing) {
            return;
        }
        playing = true;
        dispatch(Event.Opening);
        dispatch(Event.Playing);
    }

    public void stop() {
        if (!playing) {
            return;
        }
        playing = false;
        dispatch(Event.Stopped);
    }

    /** Ends the player: it drops its media and listener and reports nothing more. */
    public void release() {
        playing = false;
        media = null;
        listener = null;
    }

    /** Reports an event to the listener on the player's thread. */
    private void dispatch(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (l != null) {
                    l.onEvent(new Event(type));
                }
            }
        });
    }

    /** The video output: keeps the view and callbacks; the surfaces are there once the views are attached. */
    private static final class VideoOutput implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private android.view.SurfaceView videoView;
        private boolean attached;

        @Override
        public void setVideoView(android.view.SurfaceView videoSurfaceView) {
            videoView = videoSurfaceView;
        }

        @Override
        public void attachViews() {
            if (attached || videoView == null) {
                return;
            }
            attached = true;
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            if (!attached) {
                return;
            }
            attached = false;
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesDestroyed(this);
            }
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }
    }
}
