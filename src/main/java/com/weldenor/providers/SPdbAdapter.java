/*
 * Wraps the app's SQLite database of three tables: users, workouts, and locations linked to a
 * workout by workoutId. open() must be called before any other method, because it creates the
 * helper and the database handle that every query and write uses; close() releases them. Read
 * methods map cursor columns by position into UserInfo, Workout and MyLocation objects. addWorkout
 * and saveWorkout write a workout's locations incrementally, sharing the count in
 * Workout.saveProgress. Column names for workouts come from WorkoutsProvider constants and must
 * match the create statement here.
 */
package com.weldenor.providers;

import static com.weldenor.providers.WorkoutsProvider.CALORIES;
import static com.weldenor.providers.WorkoutsProvider.DATE;
import static com.weldenor.providers.WorkoutsProvider.DISTANCE;
import static com.weldenor.providers.WorkoutsProvider.IS_ACTIVE;
import static com.weldenor.providers.WorkoutsProvider.SENDED;
import static com.weldenor.providers.WorkoutsProvider.TOTAL_TIME;
import static com.weldenor.providers.WorkoutsProvider.WORKOUT_TYPE;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.weldenor.model.MyLocation;
import com.weldenor.model.UserInfo;
import com.weldenor.model.Workout;

import java.util.ArrayList;
import java.util.List;

public class SPdbAdapter {
	
    private static final String TAG = "WeldeNorDbAdapter";   
    
    public static final String USERS_TABLE	 	= 	"users";
    public static final String WORKOUTS_TABLE	= 	"workouts";
    public static final String LOCATIONS_TABLE	= 	"locations";
        
    private static final String DATABASE_NAME = "spaldb";
    /**
     * Raising this number makes onUpgrade drop and recreate every table on existing installs.
     */
    private static final int DATABASE_VERSION = 2;  

    
    private DatabaseHelper mDbHelper;
    /**
     * Null until open() runs; every query and write method dereferences it.
     */
    private SQLiteDatabase mDb;
 
    /**
     * Database creation sql statements
     */
    private static final String DATABASE_CREATE_USERS =
        "create table " + USERS_TABLE 	+ 
        "(_id integer primary key autoincrement, " +
        "name text not null, " +
        "email text not null, " +
        "height double not null, " +
        "weight double not null);";
    
    /**
     * Column names here must equal the WorkoutsProvider constants used by the read and write
     * methods. Boolean flags are stored as 0 or 1. totalTime is declared double but read back with
     * getInt.
     */
    private static final String DATABASE_CREATE_WORKOUTS =
            "create table " + WORKOUTS_TABLE + 
            "(_id integer primary key autoincrement, " +
            "workoutType integer not null," +
            "date integer not null," +
            "distance double not null, " +
            "totalTime double not null, " +
            "callories double not null, " +
            "sended integer not null," +
            "isActive integer not null);";
    
    /**
     * workoutId holds a workouts._id value with no foreign key, so deleteWorkout removes these
     * rows itself. isCheckpoint and isPause hold 0 or 1.
     */
    private static final String DATABASE_CREATE_LOCATIONS =
            "create table " + LOCATIONS_TABLE + 
            "(_id integer primary key autoincrement, " +
            "workoutId integer not null," +
            "timestamp integer not null," +
            "latitude double not null," +
            "longitude double not null, " +
            "altitude double not null, "+
            "isCheckpoint integer not null, "+
            "isPause integer not null);";

    private final Context mCtx;

    /**
     * Database helper to manage table creation and upgrade.
     *
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE_USERS);
            db.execSQL(DATABASE_CREATE_WORKOUTS);
            db.execSQL(DATABASE_CREATE_LOCATIONS);
        }

		/**
		 * Any version change that reaches here drops all three tables and recreates them empty, so
		 * all users, workouts and locations are lost.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + USERS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " +WORKOUTS_TABLE);
	        db.execSQL("DROP TABLE IF EXISTS " +LOCATIONS_TABLE);
			onCreate(db);
		}
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public SPdbAdapter(Context ctx) {
        this.mCtx = ctx;
    }
    
    
    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public SPdbAdapter open() throws SQLException {
        // Each call builds a new helper. getWritableDatabase creates or upgrades the file on first
        // use and throws if it cannot be opened.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    
    
   
    /**
     * The four pass-through methods below let the content providers reach mDb, so they also
     * require open() first.
     */
    public long insert(String table, ContentValues values) {
		return  mDb.insert(table, null, values);
	}
    
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
    {
    	return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }
    
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
    	return mDb.update(table, values, whereClause, whereArgs);
    }
    
    public int delete(String table, String whereClause, String[] whereArgs)
    {
    	return mDb.delete(table, whereClause, whereArgs);
    }

    /**
     * Closing the helper closes the database mDb refers to, so open() must be called again before
     * further use.
     */
    public void close() {
        mDbHelper.close();
    }
    
    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
     */
    public long createUser(UserInfo info)
    {
    	ContentValues initialValues = new ContentValues();  
        initialValues.put("name", info.name); 
        initialValues.put("email", info.email);  
        initialValues.put("height", info.height);  
        initialValues.put("weight", info.weight);  
    	return mDb.insert(USERS_TABLE, null, initialValues);   	
    }
    
  
    public boolean deleteUser(int rowId) {
        // True only if at least one row with that id was removed.
        return mDb.delete(USERS_TABLE, "_id=" + rowId, null) > 0;
    }
    
    public void deleteWorkout(Workout workout)
    {
    	// Location rows are deleted by workoutId before the workout row, since nothing cascades
    	// from workouts to locations.
    	mDb.delete(LOCATIONS_TABLE, "workoutId = "+workout.id, null);
    	mDb.delete(WORKOUTS_TABLE, "_id = "+workout.id, null);
    }
    
   
    
    public UserInfo fetchUser() throws SQLException
    {
    	// No filter or order, so the first row SQLite returns is treated as the user; null when
    	// the table is empty.
    	Cursor mCursor =

                mDb.query(true, USERS_TABLE, new String[] {"_id",
                								  "name",                        
                                                  "email",
                                                  "height",
                                                  "weight"}, 
                                                  null, 
                                                  null, 
                                                  null, 
                                                  null, 
                                                  null, null);
        if (mCursor != null && mCursor.moveToFirst()) {
        	UserInfo info = new UserInfo();
        	info.id = mCursor.getInt(0);
        	info.name = mCursor.getString(1);
        	info.email = mCursor.getString(2);
        	info.height = mCursor.getDouble(3);
        	info.weight = mCursor.getDouble(4);
            mCursor.close();
            return info;
        }
        mCursor.close();
        return null;
        
    }
    
    public List<MyLocation> fetchLocationsByWorkoutId(long workoutId) throws SQLException {
    	List<MyLocation> locations = new ArrayList<MyLocation>();
    	// Ordered by timestamp ascending; the stored 0/1 flags become booleans by comparing with
    	// 1. An unknown id yields an empty list.
    	Cursor mCursor =

                mDb.query(true, LOCATIONS_TABLE, new String[] {"_id",
                								  "timestamp",                        
                                                  "latitude",
                                                  "longitude",
                                                  "altitude",
                                                  "isCheckpoint",
                                                  "isPause"}, 
                                                  "workoutId="+workoutId, 
                                                  null, 
                                                  null, 
                                                  null, 
                                                  "timestamp", null);
        while (mCursor.moveToNext()) {
        	MyLocation loc = new MyLocation();
        	loc.id = mCursor.getLong(0);
        	loc.setTimestamp(mCursor.getLong(1));
        	loc.setLatitude(mCursor.getDouble(2));
        	loc.setLongitude(mCursor.getDouble(3));
        	loc.setAltitude(mCursor.getDouble(4));
        	loc.isCheckpoint = mCursor.getInt(5) == 1;
        	loc.isPause = mCursor.getInt(6) == 1;
            locations.add(loc);
        }
        mCursor.close();
        return locations;
    }
    public UserInfo fetchUserById(int userId) throws SQLException
    {
    	Cursor mCursor =

                mDb.query(true, USERS_TABLE, new String[] {"_id",
                								  "name",
                                                  "email",
                                                  "height",
                                                  "weight"}, 
                                                  "_id="+userId, 
                                                  null, 
                                                  null, 
                                                  null, 
                                                  null, 
                                                  null);
        // Returns null when no row has that id; otherwise the single row is mapped by column
        // position.
        if (mCursor != null && !mCursor.moveToFirst()) {
            mCursor.close();
            return null;
        }
        UserInfo info = new UserInfo();
    	info.id = mCursor.getInt(0);
    	info.name = mCursor.getString(1);
    	info.email = mCursor.getString(2);
    	info.height = mCursor.getDouble(3);
    	info.weight = mCursor.getDouble(4);
        mCursor.close();
        return info;
        
    }
    
    public Workout fetchWorkoutById(long workoutId) throws SQLException
    {
    	Cursor mCursor =

                mDb.query(true, WORKOUTS_TABLE, new String[] {"_id",
                								  WORKOUT_TYPE,                        
                                                  DATE,
                                                  DISTANCE,
                                                  TOTAL_TIME,
                                                  CALORIES,
                                                  SENDED,
                                                  IS_ACTIVE}, 
                                                  "_id="+workoutId, 
                                                  null, 
                                                  null, 
                                                  null, 
                                                  null, 
                                                  null);
        if (mCursor != null && !mCursor.moveToFirst()) 
        {
        	mCursor.close();
        	return null;
        }        
        // The no-argument constructor leaves locations null, so callers need loadLocations before
        // touching the track.
        Workout info = new Workout();
        info.id = mCursor.getLong(0);
        info.mActivityType = mCursor.getInt(1);
        info.date = mCursor.getLong(2);
        info.distance = mCursor.getDouble(3);
        info.totalTime =  mCursor.getInt(4);
        info.callories = mCursor.getDouble(5);
        info.isSended = mCursor.getInt(6) == 1;         
        info.isActive = mCursor.getInt(7) == 1;       
        mCursor.close();    	
        return info;
        
    }
    
    public List<Workout> fetchWorkouts() {
    	List<Workout> workouts = new ArrayList<Workout>();
    	// Only rows with isActive = 1, newest date first. isActive is not selected, but the filter
    	// guarantees it, so each object gets true.
    	Cursor mCursor =
                mDb.query(true, WORKOUTS_TABLE, new String[] {"_id",
                 								  WORKOUT_TYPE,
                                                  DATE,
                                                  DISTANCE,
                                                  TOTAL_TIME,
                                                  CALORIES,
                                                  SENDED,}, 
                                                  IS_ACTIVE+" = 1",
                                                  null, 
                                                  null, 
                                                  null, 
                                                  DATE +" desc", null);
        while (mCursor.moveToNext()) {  
        	Workout info = new Workout();
            info.id = mCursor.getLong(0);
            info.mActivityType = mCursor.getInt(1);
            info.date = mCursor.getLong(2);
            info.distance = mCursor.getDouble(3);            
            info.totalTime =  mCursor.getInt(4);
            info.callories = mCursor.getDouble(5);
            info.isSended = mCursor.getInt(6) == 1;         
            info.isActive = true;         
            workouts.add(info);
        }
        mCursor.close();
        return workouts;
    }
    
    public List<Workout> fetchRides() {
    	List<Workout> workouts = new ArrayList<Workout>();
    	// Same mapping as fetchWorkouts, restricted to active rows whose workoutType is 2.
    	Cursor mCursor =
                mDb.query(true, WORKOUTS_TABLE, new String[] {"_id",
                 								  WORKOUT_TYPE,
                                                  DATE,
                                                  DISTANCE,
                                                  TOTAL_TIME,
                                                  CALORIES,
                                                  SENDED,}, 
                                                  IS_ACTIVE+" = 1 AND " + WORKOUT_TYPE + " = 2",
                                                  null, 
                                                  null, 
                                                  null, 
                                                  DATE +" desc", null);
        while (mCursor.moveToNext()) {  
        	Workout info = new Workout();
            info.id = mCursor.getLong(0);
            info.mActivityType = mCursor.getInt(1);
            info.date = mCursor.getLong(2);
            info.distance = mCursor.getDouble(3);            
            info.totalTime =  mCursor.getInt(4);
            info.callories = mCursor.getDouble(5);
            info.isSended = mCursor.getInt(6) == 1;         
            info.isActive = true;         
            workouts.add(info);
        }
        mCursor.close();
        return workouts;
    }
    
    public Cursor getWorkoutsCursor() {
    	
    	// The returned cursor is already on its first row, and the caller must close it. The
    	// method returns null when the table is empty.
    	Cursor mCursor =

                mDb.query(true, WORKOUTS_TABLE, new String[] {"_id",
                								  WORKOUT_TYPE,                        
                                                  DATE,
                                                  DISTANCE,
                                                  TOTAL_TIME}, 
                                                  null, 
                                                  null, 
                                                  null, 
                                                  null, 
                                                  null, null);
        if (mCursor != null && !mCursor.moveToFirst()) {
            mCursor.close();
            return null;
        }
        return mCursor;
 
    }

    public boolean updateUser(UserInfo record) {
    	ContentValues args = new ContentValues();
    	args.put("name", record.name);
        args.put("height", record.height);
        args.put("weight", record.weight);
        args.put("email", record.email);
        // True when a row with record.id was changed; an unknown id returns false.
        return mDb.update(USERS_TABLE, args, "_id=" + record.id, null) > 0;
    }
    
    /**
     * The returned row id is not written back into workout.id. saveWorkout uses workout.id, so the
     * caller must assign it first.
     */
    public long addWorkout(Workout workout)
	{
    	ContentValues initialValues = new ContentValues();
	   	initialValues.put(WORKOUT_TYPE, workout.mActivityType);  
	    initialValues.put(DATE, workout.date);  
	    initialValues.put(DISTANCE, workout.distance);  
	    initialValues.put(TOTAL_TIME, workout.totalTime);  
	    initialValues.put(CALORIES, workout.callories);  
	    initialValues.put(SENDED, workout.isSended?1:0);
	    initialValues.put(IS_ACTIVE, workout.isActive?1:0);    	 
	    
	    long workoutId = mDb.insert(WORKOUTS_TABLE, null, initialValues);
	    
	    int progress = 0;
	   
	    // Iterates a snapshot, so locations appended after this point are not counted in
	    // saveProgress and are left for saveWorkout.
	    List<MyLocation> list = new ArrayList<MyLocation>(workout.locations);
	    for (MyLocation loc : list)
	    {
	    	ContentValues initialValues1 = new ContentValues();
	    	initialValues1.put("workoutId", workoutId);  
	    	initialValues1.put("timestamp", loc.getTimestamp());  
	    	initialValues1.put("latitude", loc.getLatitude());
	    	initialValues1.put("longitude", loc.getLongitude());
	    	initialValues1.put("altitude", loc.getAltitude());
	    	initialValues1.put("isCheckpoint", loc.isCheckpoint?1:0);
	    	initialValues1.put("isPause", loc.isPause?1:0);
	    	mDb.insert(LOCATIONS_TABLE, null, initialValues1);
	    	progress++;
	    }
	    // Sets rather than adds the count, so it assumes no locations of this workout were written
	    // before.
	    workout.saveProgress = progress;
	    
		
		return workoutId;		
	}
    
    /**
     * Inserts only locations from index saveProgress up to the current size, advances saveProgress
     * by that number, then updates the workout row. Example: saveProgress 40 with 55 locations
     * inserts 15 and leaves saveProgress at 55. workoutType is not rewritten.
     */
    public boolean saveWorkout(Workout workout)
    {
    	    	boolean res = false;
    	    	ContentValues args = new ContentValues();
    	        args.put(DATE, workout.date);	    	      
    	        args.put(DISTANCE, workout.distance);
    	        args.put(TOTAL_TIME, workout.totalTime);
    	        args.put(CALORIES, workout.callories);
    	        args.put(SENDED, workout.isSended?1:0);
    	        args.put(IS_ACTIVE, workout.isActive?1:0);
    	        
    	        int size = workout.locations.size();
    	        // The copied range is [saveProgress, size); saveProgress above size makes subList
    	        // throw.
    	        List<MyLocation> list = new ArrayList<MyLocation>(workout.locations.subList(workout.saveProgress, size));				
    	        size = list.size();
    	        for (int i = 0; i < size; i++)
    	        {
    	        	MyLocation loc = list.get(i);
    	        	ContentValues initialValues1 = new ContentValues();
    	        	initialValues1.put("workoutId", workout.id);  
    		    	initialValues1.put("timestamp", loc.getTimestamp());  
    		    	initialValues1.put("latitude", loc.getLatitude());
    		    	initialValues1.put("longitude", loc.getLongitude());
    		    	initialValues1.put("altitude", loc.getAltitude());
    		    	initialValues1.put("isCheckpoint", loc.isCheckpoint?1:0);
    		    	initialValues1.put("isPause", loc.isPause?1:0);
    	        	mDb.insert(LOCATIONS_TABLE, null, initialValues1);
    	        }    	        
    	        
    	        workout.saveProgress +=  size;
    	        
    	        // retry only while the database is locked
    	        while (true)
    	        {
	           	 // Retries happen immediately with no delay. Any other SQLiteException, or an
	           	 // IllegalStateException, falls through to return res, which is then false.
	           	 try
	    	        {        	        	
    	        		res = mDb.update(WORKOUTS_TABLE, args, "_id=" + workout.id, null) > 0;    	        	
	    	        }
    	        	catch(SQLiteException ex)
	    	        {
		    	        	if (ex.getMessage() != null && ex.getMessage().contains("database is locked"))
		    	        	{
		    	        		continue;
		    	        	}	        	
	    	        }
				catch (IllegalStateException e)
				{
					//db not open
				}
    	        	return res;
    	        }
	
    }    

    public boolean updateWorkout(Workout record) {
        ContentValues args = new ContentValues();
        // Booleans go into ContentValues directly; Android binds them as 1 or 0, matching the == 1
        // checks on read.
        args.put(SENDED, record.isSended);
        args.put(IS_ACTIVE, record.isActive);
        return mDb.update(WORKOUTS_TABLE, args, "_id=" + record.id, null) > 0;
    	
    }
    
   
}
