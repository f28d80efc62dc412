package com.brivono.interlogix.advisorsync.Helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows a camera's motion-JPEG stream. setSource starts playback: a worker thread reads the
 * frames from the source and draws each one on the surface, scaled by the display mode
 * (1 original size, 4 fit keeping the aspect ratio). Playback stops when the
 * surface goes away or on release; with auto play on, it starts again when the surface is
 * created again.
 */
public class StreamView extends SurfaceView implements SurfaceHolder.Callback {

	public static final int SIZE_STANDARD = 1;
	public static final int SIZE_BEST_FIT = 4;

	private StreamSourceFactory.StreamSource source;
	private int displayMode = SIZE_STANDARD;
	private boolean autoPlay = true;
	private volatile boolean surfaceReady = false;
	private PlaybackThread thread;

	public StreamView(Context context) {
		super(context);
		getHolder().addCallback(this);
		setFocusable(true);
	}

	public void setSource(StreamSourceFactory.StreamSource source) {
		stopPlayback();
		this.source = source;
		startPlayback();
	}

	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** Stops playback and closes the stream. */
	public void release() {
		stopPlayback();
	}

	private synchronized void startPlayback() {
		if (source != null && thread == null) {
			thread = new PlaybackThread(source);
			thread.start();
		}
	}

	private synchronized void stopPlayback() {
		if (thread != null) {
			thread.running = false;
			thread.interrupt();
			thread = null;
		}
		if (source != null) {
			source.close();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (autoPlay) {
			startPlayback();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		stopPlayback();
	}

	/** Where a frame of the given size goes in a view of the given size, by the display mode. */
	private Rect destination(int frameWidth, int frameHeight, int viewWidth, int viewHeight) {
		int width = frameWidth;
		int height = frameHeight;
		if (displayMode == SIZE_BEST_FIT) {
			float scale = Math.min((float) viewWidth / frameWidth, (float) viewHeight / frameHeight);
			width = Math.round(frameWidth * scale);
			height = Math.round(frameHeight * scale);
		}
		int left = (viewWidth - width) / 2;
		int top = (viewHeight - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}

	private void draw(Bitmap frame) {
		if (!surfaceReady || frame.getWidth() <= 0 || frame.getHeight() <= 0) {
			return;
		}
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			return;
		}
		try {
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(frame, null,
					destination(frame.getWidth(), frame.getHeight(), canvas.getWidth(), canvas.getHeight()), null);
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}

	private class PlaybackThread extends Thread {

		private final StreamSourceFactory.StreamSource stream;
		volatile boolean running = true;

		PlaybackThread(StreamSourceFactory.StreamSource stream) {
			super("StreamView");
			this.stream = stream;
		}

		@Override
		public void run() {
			try {
				while (running) {
					Bitmap frame = stream.readFrame();
					if (frame == null || !running) {
						break;
					}
					draw(frame);
					frame.recycle();
				}
			} catch (IOException e) {
				// The stream ended or was closed by release.
			} finally {
				synchronized (StreamView.this) {
					if (thread == this) {
						thread = null;
					}
					if (thread == null) {
						stream.close();
					}
				}
			}
		}
	}
}
