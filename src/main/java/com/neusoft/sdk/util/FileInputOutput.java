/*
 * Persists the codeless setup's JSON files (see Const) under the files directory of the context
 * NeuSdkApplication holds, so the SDK must have received a context first. A failed read gives null
 * and a failed write is only logged; each call opens and closes its own stream.
 */
package com.neusoft.sdk.util;

import android.content.Context;

import com.neusoft.sdk.NeuSdkApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Reads and writes one JSON object per file in the app's files directory.
 */
public class FileInputOutput {

	/**
	 * @return the file's object, or null when it does not exist or cannot be read
	 */
	public static JSONObject onReadFile(String path) {
		Context context = NeuSdkApplication.neuSdkContext();
		File file = new File(context.getFilesDir(), path);
		if (!file.exists()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int n = 0;
			// A single read may return fewer bytes than asked, so it loops until the buffer sized
			// to the file is full or the stream ends.
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			return new JSONObject(new String(data, 0, n, "UTF-8"));
		} catch (Exception e) {
			Utils.logger("e", "FileInputOutput read " + path + " error", e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static void onWriteFile(String path, JSONObject json) {
		Context context = NeuSdkApplication.neuSdkContext();
		OutputStream out = null;
		try {
			// Opening without append replaces the whole file, so each write leaves just one
			// object.
			out = new FileOutputStream(new File(context.getFilesDir(), path));
			out.write(json.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			Utils.logger("e", "FileInputOutput write " + path + " error", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
