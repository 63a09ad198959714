/*
 * Asks the server to post an uploaded workout, identified by its id, to Facebook. A non-200
 * status, a non-zero errorCode, or an I/O or JSON failure becomes a FacebookException, so a call
 * either returns true or throws.
 */
package com.weldenor.controllers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares an uploaded workout on Facebook through the site.
 */
public class FacebookShare {

	public static final String FACEBOOK_SHARE_URL = "https://www.workoutsite.example/API/FacebookShare?format=json&workoutId=%d";

	public static class FacebookException extends Exception {

		private static final long serialVersionUID = 1L;

		public FacebookException(String msg) {
			super(msg);
		}
	}

	public static boolean share(int workoutId) throws FacebookException {
		try {
			URL url = new URL(String.format(FACEBOOK_SHARE_URL, workoutId));
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setUseCaches(false);
			if (urlConn.getResponseCode() != 200) {
				urlConn.disconnect();
				throw new FacebookException("Server error " + urlConn.getResponseCode());
			}
			// StartShare.readResponse reads the body fully and closes the connection; a body
			// without an errorCode field fails in getInt and is reported through the JSONException
			// branch.
			JSONObject obj = new JSONObject(StartShare.readResponse(urlConn));
			if (obj.getInt("errorCode") != 0)
				throw new FacebookException(obj.optString("errorMessage"));
			return true;
		} catch (IOException e) {
			throw new FacebookException("Connection error - " + e.getMessage());
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
	}
}
