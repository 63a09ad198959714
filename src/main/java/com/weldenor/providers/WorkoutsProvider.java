/*
 * Defines the workouts column-name constants that SPdbAdapter uses, and exposes insert and update
 * on the workouts table. Each write opens the adapter, performs one call and closes it again. A
 * successful insert notifies observers of the new row's URI. query returns null and delete reports
 * 0.
 */
package com.weldenor.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

public class WorkoutsProvider extends ContentProvider {
	
	public static final String PROVIDER_NAME = "com.weldenor.providers.Workouts";
	
	public static final int WORKOUTS = 1;
	public static final int WORKOUT_ID = 2;	
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/workouts");
	
	private SPdbAdapter spalDb;
	
	private static final UriMatcher uriMatcher;
	static{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME, "workouts", WORKOUTS);
		uriMatcher.addURI(PROVIDER_NAME, "workouts/#", WORKOUT_ID);
	}
	
	/**
	 * These strings must equal the column names in SPdbAdapter's workouts create statement.
	 */
	public static final String WORKOUT_TYPE = "workoutType";
	public static final String DATE = "date";
	public static final String IS_ACTIVE = "isActive";
	public static final String SENDED = "sended";
	public static final String TOTAL_TIME = "totalTime";
	public static final String CALORIES = "callories";
	public static final String DISTANCE = "distance";
	
	public String getType(Uri uri) {
		switch(uriMatcher.match(uri)){
			//Get all workouts
			case WORKOUTS:
				return "vnd.android.cursor.dir/com.weldenor.providers.workouts";
			//Get a particular workout
			case WORKOUT_ID:
				return "vnd.android.cursor.item/com.weldenor.providers.workouts";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		return 0;
	}

	@Override
	public Uri insert(Uri _uri, ContentValues _initialValues) {
		
		spalDb.open();
		 // The URI is ignored; the keys of _initialValues must be workouts column names.
		 long rowID = spalDb.insert(SPdbAdapter.WORKOUTS_TABLE, _initialValues);
		 spalDb.close();
		 /**
		  * If record is added successfully
		  */
			if (rowID > 0) {
				// Appends the row id to CONTENT_URI, so row 7 ends in workouts/7, and notifies
				// observers of that URI.
				Uri _uri_ = ContentUris.appendId(CONTENT_URI.buildUpon(), rowID).build();
				getContext().getContentResolver().notifyChange(_uri_, null);
				return _uri_;
			}
			
			// SQLiteDatabase.insert returns -1 on failure, which ends here as an SQLException.
			throw new SQLException("Failed to insert row into " + _uri);
	}

	@Override
	public boolean onCreate() {
		spalDb = new SPdbAdapter(getContext());
			
	    if(spalDb == null)
	    {
	    	return false;
	    }
	        
	      
	   return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// No data is served; callers always get null.
		return null;
	}

	@Override
	public int update(Uri _uri, ContentValues _values, String _where, String[] _whereArgs) {
		// The URI is ignored; the where clause and arguments go straight to the workouts table,
		// and the count of changed rows is returned.
		int count = 0;
		spalDb.open();
		count = spalDb.update(SPdbAdapter.WORKOUTS_TABLE, _values, _where, _whereArgs);
		spalDb.close();
		return count;
	}

}
