/*
 * Posts workout or registration XML over HTTP and keeps a session cookie string in app-private
 * storage. An instance targets one URL, chosen by an int constant, and its constructor opens the
 * connection. sendData or sendDataGZIP then configures it, writes the body and disconnects, so
 * each instance serves a single request. sendData sends raw UTF-8 bytes and reads back one status
 * byte. sendDataGZIP compresses the body and parses a JSON reply into a WorkoutUploadResponse,
 * turning server and parse errors into UploadException. saveCookie and getCookie write and read
 * the cookie file as bytes.
 */
package com.weldenor.controllers;

import android.content.Context;

import com.weldenor.model.WorkoutUploadResponse;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadController {
    
	/**
	 * Non-static inner class, so creating one needs an enclosing UploadController instance. It
	 * carries the server's errorMessage, a JSON parse message, or a "Connection error - " text.
	 */
	public class UploadException extends Exception {
		
		private static final long serialVersionUID = 1L;

		public UploadException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Zero means success both for the single byte read by sendData and for the JSON errorCode in
	 * sendDataGZIP.
	 */
	private static final int OK = 0;
	
	public static final String UPLOAD_URL ="https://www.workoutsite.example/API/Upload?compression=gzip&format=json";
    public static final String REGISTER_URL ="https://www.workoutsite.example/Register/Mobile";
    
    public static final int WORKOUT_UPLOAD = 0;
    public static final int REGISTER = 1;
    
    private static final String COOKIE_PATH = "spcookie";
    
	private URL url;
	private URLConnection urlConn;
	private HttpURLConnection httpConn;
	private GZIPOutputStream zip;
	private DataOutputStream dos;
	private InputStream input; 

	private int ok;
	
	/**
	 * uploadType should be WORKOUT_UPLOAD or REGISTER. The connection is opened here but not
	 * connected, so the request settings made in the send methods still take effect.
	 */
	public UploadController(int uploadType) {
		try {
			if(uploadType == WORKOUT_UPLOAD) {
				url = new URL(UPLOAD_URL);
			}
			if(uploadType == REGISTER) {
				url = new URL(REGISTER_URL);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			urlConn = url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpConn = (HttpURLConnection) urlConn;
	}

	/**
	 * Uploads workout data to the server and receives ok from it in response.
	 * @param xml - workout data to upload, xml format.
	 * @return true if the server answered with ok, false otherwise
	 */
	public boolean sendData(String xml) {
		// Stays false on any IOException, so a network failure and a non-ok reply look the same to
		// the caller.
		boolean res = false;
		try {
			byte[] data = xml.getBytes("UTF-8");

			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty( "Content-Language", "en-US" );  
			// The length is the UTF-8 byte count, not the character count: "é" is one char but two
			// bytes.
			httpConn.setRequestProperty( "Content-Length", String.valueOf(data.length));  
			httpConn.setRequestProperty( "Content-Type", "text/xml; charset=\"utf-8\"");  
			httpConn.setUseCaches( false );  
			httpConn.setDoInput(true);  
			// These setters must all run before connect(), because a connected HttpURLConnection
			// rejects them. setDoOutput(true) is also needed before getOutputStream.
			httpConn.setDoOutput(true);  

			httpConn.connect();
				
			dos = new DataOutputStream( httpConn.getOutputStream() );  
			dos.write( data );  
			dos.flush();
			dos.close();
			
			// Blocks until the server replies. Any status other than 200 returns false without
			// reading the body.
			int code = httpConn.getResponseCode();

			if(code != 200) {
				httpConn.disconnect();
				return false;
			}
			
		    input  = httpConn.getInputStream();
		    // Only the first byte of the body is checked. A reply whose first byte is 0 counts as
		    // success, while an empty body makes read() return -1, which gives false.
		    ok = input.read();

		    input.close();
			httpConn.disconnect();
			
			if(ok != OK) {
				return false;
			}
			res = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Uploads workout data to the server and receives JSON response from it in return.
	 * @param xml - workout data to upload, xml format.
	 * @return WorkoutUploadResponse, object representing parsed JSON
	 */
	public WorkoutUploadResponse sendDataGZIP(String xml) throws UploadException{
		WorkoutUploadResponse res = null;
		try {
			byte[] data = xml.getBytes("UTF-8");

			// No Content-Length is set here, since the compressed size is unknown until the gzip
			// stream is finished.
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty( "Content-Language", "en-US" );  
			httpConn.setRequestProperty( "Content-Type", "text/xml; charset=\"utf-8\"");  

			httpConn.setUseCaches( false );  
			httpConn.setDoInput(true);  
			httpConn.setDoOutput(true);  

			httpConn.connect();
				
			zip = new GZIPOutputStream(httpConn.getOutputStream());
			httpConn.getOutputStream();
			zip.write(data);
			// finish() writes the gzip trailer. close() then closes the connection's output
			// stream, which must happen before getResponseCode so the request body is complete.
			zip.finish();
			zip.flush();
			zip.close();
			
			int code = httpConn.getResponseCode();
			if(code != 200) {
				httpConn.disconnect();
				return null;
			}
			else {
				JSONObject obj;
				try {
					// The reply is expected to hold errorCode plus either errorMessage or both
					// workoutURL and workoutId.
					obj = new JSONObject(StartShare.readResponse(httpConn));
					int errorCode = obj.getInt("errorCode");
					// A non-zero errorCode becomes an UploadException. So callers get a filled
					// response, null for a non-200 status, or an exception.
					if(errorCode != OK) {
						String errorMsg = obj.getString("errorMessage");
						throw new UploadException(errorMsg);
					}
					else {
						String workoutURL = obj.getString("workoutURL");
						int workoutId = obj.getInt("workoutId");
						res = new WorkoutUploadResponse(workoutId, workoutURL);
					}
				} catch (JSONException e) {
					throw new UploadException(e.getMessage());
				}
			}
		} catch (IOException e) {
			// Failures during connect, write or read all surface as an UploadException, with the
			// IOException message after the prefix.
			throw new UploadException("Connection error - " + e.getMessage());
		}
		return res;
	}
	
	/**
	 * MODE_PRIVATE without append replaces any earlier cookie. getBytes() uses the platform
	 * default charset.
	 */
	public static void saveCookie(String cookie, Context context) {
		FileOutputStream writer = null;
		try {
			writer = context.openFileOutput(COOKIE_PATH, Context.MODE_PRIVATE);
			writer.write(cookie.getBytes());
			writer.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads one byte at a time and casts each to char, so the text round-trips from saveCookie
	 * only for single-byte characters such as ASCII. Returns null when the file is absent or
	 * reading fails.
	 */
	public static String getCookie(Context context) {
		FileInputStream reader = null;
		try {
			reader = context.openFileInput(COOKIE_PATH);
			StringBuilder sb = new StringBuilder();
			int s = 0;
			s = reader.read();
			while(s != -1) {
				sb.append((char) s);
				s = reader.read();
			}
			String result = sb.toString();
			return result;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
