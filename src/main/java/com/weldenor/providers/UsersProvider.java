/*
 * Serves one row combining the stored user's weight and email with Settings values for unit
 * system, app-started and registered flags, as a MatrixCursor with COLUMNS. Each query opens the
 * database, reads the users table, closes it and returns the built row. The URI, projection and
 * selection passed in are not used. Insert, update and delete change nothing.
 */
package com.weldenor.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.weldenor.model.Settings;

public class UsersProvider extends ContentProvider {
	
	public static final String PROVIDER_NAME = "com.weldenor.providers.User";
	
	public static final int USERS = 1;
	public static final int USER_ID = 2;	
	
	/**
	 * The path segment is "workouts", matching the patterns registered in uriMatcher below.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/workouts");

	private SPdbAdapter spalDb;

	/**
	 * Refreshed from Settings on every query that finds a user row.
	 */
	private boolean isStartedApp;

	private Context context;
	
	private static final UriMatcher uriMatcher;
	static{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME, "workouts", USERS);
		uriMatcher.addURI(PROVIDER_NAME, "workouts/#", USER_ID);
	}
	
	/**
	 * Order must match the Object[] built in query: weight, unit system, started flag, registered
	 * flag, email.
	 */
	public static final String[] COLUMNS = {
		"WEIGHT",
		"UNIT_SYSTEM",
		"IS_STARTED",
		"IS_REGISTERED",
		"USER_EMAIL"
	};
	
	
	
	
	public String getType(Uri uri) {
		switch(uriMatcher.match(uri)){
			//Get all users
			case USERS:
				return "vnd.android.cursor.dir/com.weldenor.providers.users";
			//Get a particular user
			case USER_ID:
				return "vnd.android.cursor.item/com.weldenor.providers.users";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		// No rows are ever deleted; always reports 0.
		return 0;
	}

	@Override
	public Uri insert(Uri _uri, ContentValues _initialValues) {		
		
	// Stores nothing and hands back the given URI unchanged.
	return _uri;
	}

	@Override
	public boolean onCreate() {
		context = getContext();
		// The adapter is only constructed here; query opens and closes it on every call.
		spalDb = new SPdbAdapter(context);
		
			
	    if(spalDb == null)
	    {
	    	return false;
	    }	        
	      
	   return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		spalDb.open();
		// Reads every users row but uses only the first, regardless of the URI or arguments.
		Cursor mCursor =
				spalDb.query(SPdbAdapter.USERS_TABLE, new String[] {"_id",
                								  "name",                        
                                                  "email",
                                                  "height",
                                                  "weight"}, 
                                                  null, 
                                                  null, 
                                                  null, 
                                                  null, 
                                                  null);
		
		MatrixCursor mc = new MatrixCursor(COLUMNS);
		
		Object[] userInfo;
        if (mCursor != null && mCursor.moveToFirst()) {
        	// Indices follow the requested column list: 4 is weight and 2 is email.
        	double weight = mCursor.getDouble(4);
        	String userEmail = mCursor.getString(2);
        	mCursor.close();
        	spalDb.close();
        	isStartedApp = Settings.getInstance().getStartedApp(context);
        	int unitSystem = Settings.getInstance().getMetric(context);
        	boolean isRegistered = Settings.getInstance().getRegistered(context);
        	// Flags are stored as 1 or 0, so a started, unregistered user gives {weight,
        	// unitSystem, 1, 0, email}.
        	userInfo = new Object[] {weight, unitSystem, isStartedApp?1:0, isRegistered?1:0, userEmail};            
            
        }
        else
        {        	
        	mCursor.close();
        	spalDb.close();        
        	userInfo = null;
        }       
        
        if (userInfo != null)
        {
        	mc.addRow(userInfo);
        	return mc;
        }
        else
        {
        	// No user row means callers receive null instead of an empty cursor.
        	return null;
        }        	
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
