package com.brivono.interlogix.advisorsync.push.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class for Stream I/O service operations. 
 *
 */
public class StreamUtils {

	/**
	 * Returns string representation of InputStream, decoded with the
	 * platform default charset.
	 * 
	 * @param in - InputStream to be converted into string; null gives an
	 *        empty string.
	 * @return String
	 * @throws IOException
	 */
	public static String readToString(InputStream in) throws IOException {
		if (in == null) return "";
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(in);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();

			byte[] data = new byte[1024];
			int len = 0;
			while ((len = bis.read(data)) >= 0) {
				buf.write(data, 0, len);
			}

			return buf.toString();
		} finally {
			if (bis != null) {
				bis.close();
			}
		}
	}
}
