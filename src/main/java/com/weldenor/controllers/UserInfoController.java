/*
 * Stores the user profile in the local database and registers it with the server. The three
 * database methods each create a fresh adapter in the static dbAdapter field, make one call and
 * close it. registerUserInfo builds XML from the profile and posts it. On a JSON errorCode of 0 it
 * keeps only the name=value part of the Set-Cookie header, saves it with
 * UploadController.saveCookie, and marks Settings as registered.
 */
package com.weldenor.controllers;

import android.content.Context;

import com.weldenor.model.Settings;
import com.weldenor.model.UserInfo;
import com.weldenor.providers.SPdbAdapter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoController {

	private static SPdbAdapter dbAdapter;
	
	public static long saveUserInfo(Context context, UserInfo u) {
		dbAdapter = new SPdbAdapter(context);
		dbAdapter.open();
		long res = dbAdapter.createUser(u);
		dbAdapter.close();
		return res;
	}

	public static void updateUserInfo(Context context, UserInfo u) {
		dbAdapter = new SPdbAdapter(context);
		dbAdapter.open();
		dbAdapter.updateUser(u);
		dbAdapter.close();
	}

	public static UserInfo getUserInfo(Context context) {
		dbAdapter = new SPdbAdapter(context);
		dbAdapter.open();
		UserInfo u = dbAdapter.fetchUser();
		dbAdapter.close();
		return u;
	}
	
	public static boolean registerUserInfo(Context context, UserInfo u) {
        final String REGISTER_URL = "https://www.workoutsite.example/Api/Register?format=json";
        boolean res = false;
		String xml = XMLController.userInfoXML(u, context.getPackageManager());
		// Content-Length below is taken from this same array, so the header and the written body
		// agree.
		byte[] data = xml.getBytes();

        URL url;
        HttpURLConnection urlConn;  
		try {
			url = new URL(REGISTER_URL);
			urlConn = (HttpURLConnection) url.openConnection();
			
			String cookieValue = null;
	        urlConn.setRequestMethod("POST");
	        urlConn.setRequestProperty( "Content-Language", "en-US" );  
	        urlConn.setRequestProperty( "Content-Length", String.valueOf(data.length));  
	        urlConn.setRequestProperty( "Content-Type", "text/xml; charset=\"utf-8\"");  
	        urlConn.setUseCaches( false );  
	        urlConn.setDoInput(true);  
	        urlConn.setDoOutput(true);  
	        urlConn.connect();
	          
	        DataOutputStream dos = new DataOutputStream( urlConn.getOutputStream() );  
	        dos.write( data );  
	        dos.flush();
	        dos.close();
	        
	        int code = urlConn.getResponseCode();
	        // A non-200 status returns false before anything is read or saved.
	        if(code != 200) {
	        	urlConn.disconnect();
	            return res;
	        }
        
	        JSONObject obj;
			try {
				obj = new JSONObject(StartShare.readResponse(urlConn));
				int errorCode = obj.getInt("errorCode");
				// Any non-zero errorCode gives false; the finally block still disconnects.
				if(errorCode != 0) {
					return res; 
				}

		        // Example: "SID=abc; path=/; HttpOnly" becomes "SID=abc". A header without ';' is
		        // kept whole, and a missing header leaves null.
		        cookieValue = urlConn.getHeaderField("Set-Cookie");
		        
		        if(cookieValue != null) {
		            int pos = cookieValue.indexOf(';');
		            if(pos != -1)
		            	cookieValue = cookieValue.substring(0, pos);	
		        }
		        
		        // The cookie is saved and the registered flag set only after errorCode 0.
		        UploadController.saveCookie(cookieValue, context);
		        Settings.getInstance().setRegistered(true, context);
		        res = true;
			} catch (JSONException e) {
				e.printStackTrace();
				return res;
			} finally {
		        // Runs on success, on an error code and on a JSON failure alike, so the connection
		        // is always released once the reply has been read.
		        urlConn.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

}
