package com.neusoft.saca.cloudpush.sdk.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks a compressed push line: "ZIP:" followed by the Base64 of the gzipped message JSON.
 */
public class ZipUtil {

	private static final String PREFIX = "ZIP:";

	/**
	 * Returns the message JSON, or the line unchanged when it cannot be unpacked.
	 */
	public static String decompress(String line) {
		String data = line.substring(line.indexOf(PREFIX) + PREFIX.length());
		try {
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return line;
		} catch (IllegalArgumentException e) {
			return line;
		}
	}
}
