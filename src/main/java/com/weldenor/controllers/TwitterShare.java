package com.weldenor.controllers;

import android.util.Base64;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts a workout status to Twitter, with the workout's link shortened first.
 */
public class TwitterShare {

	public static final String BIT_LY_URL = "http://api.bit.ly/shorten?format=txt&longUrl=%s";
	public static final String TWITTER_UPDATE_URL = "https://twitter.com/statuses/update.xml";

	/**
	 * Returns the short link, or the long URL unchanged when shortening fails, so the status
	 * still goes out.
	 */
	public static String bitLy(String longUrl) {
		try {
			URL url = new URL(String.format(BIT_LY_URL, URLEncoder.encode(longUrl, "UTF-8")));
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setUseCaches(false);
			if (urlConn.getResponseCode() != 200) {
				urlConn.disconnect();
				return longUrl;
			}
			String shortUrl = StartShare.readResponse(urlConn).trim();
			return shortUrl.length() > 0 ? shortUrl : longUrl;
		} catch (IOException e) {
			e.printStackTrace();
			return longUrl;
		}
	}

	/**
	 * Posts the status with the given Twitter credentials; true only when Twitter answers 200.
	 */
	public static boolean share(String status, String username, String password) {
		String credentials = username + ":" + password;
		try {
			byte[] data = ("status=" + URLEncoder.encode(status, "UTF-8")).getBytes("UTF-8");
			HttpURLConnection urlConn = (HttpURLConnection) new URL(TWITTER_UPDATE_URL).openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("Authorization",
					"Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConn.setUseCaches(false);
			urlConn.setDoOutput(true);
			DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());
			dos.write(data);
			dos.flush();
			int code = urlConn.getResponseCode();
			urlConn.disconnect();
			return code == 200;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
