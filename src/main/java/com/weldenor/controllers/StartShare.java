/*
 * Queries the server for the upload id and URL of a workout, keyed by the URL-encoded username and
 * the workout's date. A non-200 status, a non-zero errorCode, and I/O or JSON failures are all
 * wrapped in StartShareException. readResponse drains a response into a string and disconnects;
 * FacebookShare and TwitterShare use it as well.
 */
package com.weldenor.controllers;

import com.weldenor.model.WorkoutUploadResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the site for the upload id and URL of a workout uploaded earlier, so it can be shared.
 */
public class StartShare {

	public static final String SHARE_URL = "https://www.workoutsite.example/API/Share?format=json&user=%s&date=%d";

	public static class StartShareException extends Exception {

		private static final long serialVersionUID = 1L;

		public StartShareException(String msg) {
			super(msg);
		}
	}

	public static WorkoutUploadResponse share(String username, long date) throws StartShareException {
		try {
			URL url = new URL(String.format(SHARE_URL, URLEncoder.encode(username, "UTF-8"), date));
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setUseCaches(false);
			if (urlConn.getResponseCode() != 200) {
				urlConn.disconnect();
				throw new StartShareException("Server error " + urlConn.getResponseCode());
			}
			JSONObject obj = new JSONObject(readResponse(urlConn));
			if (obj.getInt("errorCode") != 0)
				throw new StartShareException(obj.optString("errorMessage"));
			// Both fields are required: a missing workoutId or workoutURL throws JSONException,
			// which is reported with its message.
			return new WorkoutUploadResponse(obj.getInt("workoutId"), obj.getString("workoutURL"));
		} catch (IOException e) {
			throw new StartShareException("Connection error - " + e.getMessage());
		} catch (JSONException e) {
			throw new StartShareException(e.getMessage());
		}
	}

	/**
	 * Reads the whole answer, with or without a Content-Length, as UTF-8 and disconnects.
	 */
	static String readResponse(HttpURLConnection urlConn) throws IOException {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		BufferedInputStream bis = new BufferedInputStream(urlConn.getInputStream());
		try {
			// Copies 1 KB chunks until the end of the stream; the finally block closes the stream
			// and drops the connection even when a read throws.
			byte[] buffer = new byte[1024];
			int n;
			while ((n = bis.read(buffer)) != -1)
				s.write(buffer, 0, n);
		} finally {
			bis.close();
			urlConn.disconnect();
		}
		// Bytes are decoded only after all of them are read, so a multi-byte character split
		// across two chunks still decodes correctly.
		return s.toString("UTF-8");
	}
}
