package com.brivono.interlogix.advisorsync.Helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes the source a StreamView plays: a camera's motion-JPEG stream (multipart/x-mixed-replace,
 * one JPEG per part) read over HTTP.
 */
public class StreamSourceFactory {

	/** The source for the stream at url. Nothing is opened until the first frame is read. */
	public static StreamSource create(String url) {
		return new StreamSource(url);
	}

	/**
	 * A motion-JPEG stream at a URL. Each part's JPEG runs from the start-of-image marker FFD8;
	 * its length is the part's Content-Length header, or, without one, up to the end-of-image
	 * marker FFD9.
	 */
	public static class StreamSource {

		private static final byte[] START_OF_IMAGE = { (byte) 0xFF, (byte) 0xD8 };
		private static final byte[] END_OF_IMAGE = { (byte) 0xFF, (byte) 0xD9 };
		private static final int MAX_HEADER = 64 * 1024;
		private static final int MAX_FRAME = 8 * 1024 * 1024;

		private final String url;
		private volatile HttpURLConnection connection;
		private volatile DataInputStream input;

		StreamSource(String url) {
			this.url = url;
		}

		/**
		 * Reads and decodes the next frame, opening the stream first if needed; a frame that does
		 * not decode is skipped. Blocks on the network, so it must not run on the UI thread.
		 * Returns null at the end of the stream.
		 */
		public synchronized Bitmap readFrame() throws IOException {
			DataInputStream in = input;
			if (in == null) {
				in = open();
			}
			Bitmap bitmap = null;
			while (bitmap == null) {
				byte[] header = readThrough(in, START_OF_IMAGE, MAX_HEADER);
				if (header == null) {
					return null;
				}
				int length = contentLength(new String(header, 0, header.length - 2, "US-ASCII"));
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				jpeg.write(START_OF_IMAGE);
				if (length > START_OF_IMAGE.length) {
					byte[] rest = new byte[length - START_OF_IMAGE.length];
					in.readFully(rest);
					jpeg.write(rest);
				} else {
					byte[] rest = readThrough(in, END_OF_IMAGE, MAX_FRAME);
					if (rest == null) {
						return null;
					}
					jpeg.write(rest);
				}
				byte[] frame = jpeg.toByteArray();
				bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
			}
			return bitmap;
		}

		/** Closes the stream; a later read opens it again. Safe to call from another thread. */
		public void close() {
			DataInputStream in = input;
			HttpURLConnection conn = connection;
			input = null;
			connection = null;
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		private DataInputStream open() throws IOException {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			connection = conn;
			DataInputStream in = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
			input = in;
			return in;
		}

		/** Reads up to and including marker and returns the bytes read; null at end of stream. */
		private static byte[] readThrough(InputStream in, byte[] marker, int limit) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int matched = 0;
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
				if ((byte) b == marker[matched]) {
					matched++;
					if (matched == marker.length) {
						return out.toByteArray();
					}
				} else {
					matched = ((byte) b == marker[0]) ? 1 : 0;
				}
				if (out.size() > limit) {
					throw new IOException("no frame marker in " + limit + " bytes");
				}
			}
			return null;
		}

		/** The last Content-Length value in the part headers, or -1 when there is none. */
		private static int contentLength(String headers) {
			String lower = headers.toLowerCase(Locale.US);
			int at = lower.lastIndexOf("content-length:");
			if (at < 0) {
				return -1;
			}
			int start = at + "content-length:".length();
			int end = start;
			while (end < lower.length() && lower.charAt(end) != '\r' && lower.charAt(end) != '\n') {
				end++;
			}
			try {
				return Integer.parseInt(lower.substring(start, end).trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}
}
