/*
 * SQLite-backed store for device registration, tracked events and experiment groups, plus
 * shared-preference flags for upload state and group id. One instance is kept statically and opens
 * its writable database at construction. Writes such as track, saveDevice, setGroup and
 * setAppVersion start httpLogTask uploads, which read the same tables back and call
 * setDeviceInfoUploaded on success. Device reads take the first row of the device table by column
 * index.
 */
package com.zenvovio.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;
import java.util.Map;

public class PersistentAnalyticsStore extends SQLiteOpenHelper {
	/**
	 * A lazy singleton created with the application context; creation is not synchronized.
	 */
	private static PersistentAnalyticsStore mInstance = null;
	private SQLiteDatabase db = null;
	private SharedPreferences mPreferences;
	
    private String TAG = "LASER_DB";
    private static final String DATABASE_NAME = "LASERanalytics.db";
    private static final int DATABASE_VERSION = 2;
    
    private final Context mContext;
    
    /**
     * Opening the writable database here runs onCreate or onUpgrade before any other method uses
     * db.
     */
    public PersistentAnalyticsStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        db = getWritableDatabase();
        mPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    public static PersistentAnalyticsStore getInstance(Context ctx) {
		// Use the application context, which will ensure that you 
		// don't accidentally leak an Activity's context.
		if (mInstance == null) {
			mInstance = new PersistentAnalyticsStore(ctx.getApplicationContext());
		}
		return mInstance;
	}

    /**
     * A fresh install creates all three tables directly at version 2.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Constants.CREATE_DEVICE_TABLE);
        db.execSQL(Constants.CREATE_ACTIVITY_TABLE);
        db.execSQL(Constants.CREATE_EXPERIMENT_TABLE);
    }
    
	/**
	 * Only a move to version 2 does anything: it adds the experiment table to a version-1
	 * database. Any other target version changes nothing.
	 */
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(newVersion != oldVersion){
			Log.e(TAG, "DB Change Detected");
			Log.e(TAG, "Upgrading to DB " + newVersion);
			switch(newVersion){
				case 2:
					db.execSQL(Constants.CREATE_EXPERIMENT_TABLE);
					break;
			}
		}
    }

	/**
	 * The experiment id is an int placed in the SQL text, while the name is bound as an argument;
	 * a null name binds as the string "null". The result is 0 when no row matches.
	 */
	public int getVariationGroupID(int experimentID, String variation_name) {
		int group_id = 0;
		String sql= "SELECT group_id FROM experiment WHERE experiment_id = " + experimentID + " AND group_name = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(variation_name)});
		if(cursor != null && cursor.moveToFirst()){
			group_id = cursor.getInt(0);
		}
		cursor.close();
		return group_id;
	}

	/**
	 * Index 3 is applicationVer. The method expects a device row to exist; getParameters calls it
	 * only after checkIfDeviceIsRegistered returned true.
	 */
	public String getAppVersion() {
		String appVersion=null;
		String countQuery = "SELECT * FROM " + Constants.TABLE_DEVICE;
		Cursor cursor = db.rawQuery(countQuery, null);
		
		if(cursor != null){
			cursor.moveToFirst();
			appVersion = cursor.getString(3);
		}
		
		cursor.close();
		return appVersion;
	}
	
	/**
	 * Updates the first device row by its id, then posts the new version together with the stored
	 * uuid and group.
	 */
	public void setAppVersion(String updatedAppVersion) {
		String countQuery = "SELECT  * FROM " + Constants.TABLE_DEVICE;
		Cursor cursor = db.rawQuery(countQuery, null);
		int rowId = 0;
		if(cursor != null){
			cursor.moveToFirst();
			rowId = cursor.getInt(0);
		}
		
	    ContentValues values = new ContentValues();
		values.put(Constants.KEY_APPVER, updatedAppVersion);
		db.update(Constants.TABLE_DEVICE, values, Constants.KEY_ID + "=" + rowId, null);
		
		cursor.close();
		
		// Push update to server
		new httpLogTask(mContext).execute("updateAppVersion",this.getDeviceUUID(),String.valueOf(this.getGroup()));
	}

	/**
	 * A device counts as registered when the device table has any row at all.
	 */
	public boolean checkIfDeviceIsRegistered(){
    	String countQuery = "SELECT  * FROM " + Constants.TABLE_DEVICE;
    	Cursor cursor = db.rawQuery(countQuery, null);
    	
    	boolean flag = false;
    	if(cursor.getCount() != 0){
    		flag = true;
    	}
    	cursor.close();
		return flag;
    }
	
	public boolean checkIfDeviceInfoUploaded(){
    	
		return mPreferences.getBoolean(Constants.SHARED_PREFERENCES_KEY_ISUPLOADED, false);
    }
	
    public void setDeviceInfoUploaded(boolean flag){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(Constants.SHARED_PREFERENCES_KEY_ISUPLOADED, flag);
		editor.commit();
    }

    public int getGroup() {
    	return mPreferences.getInt(Constants.SHARED_PREFERENCES_KEY_GROUP_ID, 0);
	}
    
    /**
     * Writes only while the stored value is 0, so the first nonzero group wins; for example,
     * setGroup(3) then setGroup(5) leaves 3. Calling it with 0 keeps 0 and still posts.
     */
    public void setGroup(int mGroup_id) {
    	int group_id = mPreferences.getInt(Constants.SHARED_PREFERENCES_KEY_GROUP_ID, 0);
    	if(group_id == 0){
    		
    		SharedPreferences.Editor editor = mPreferences.edit();
    		editor.putInt(Constants.SHARED_PREFERENCES_KEY_GROUP_ID, mGroup_id);
    		editor.commit();
			
			// Push update to server
			new httpLogTask(mContext).execute("updateGroupId",this.getDeviceUUID(),String.valueOf(this.getGroup()));
    	}
	} 

	/**
	 * Every value except applicationVer is dereferenced with toString, so those map entries must
	 * be non-null; the version may be null.
	 */
	public void saveDevice(Map<String, String> deviceParameters) {
		ContentValues values = new ContentValues();
		values.put(Constants.KEY_UUID, deviceParameters.get(Constants.KEY_UUID).toString());
		values.put(Constants.KEY_APPNAME, deviceParameters.get(Constants.KEY_APPNAME).toString());
		values.put(Constants.KEY_APPVER, deviceParameters.get(Constants.KEY_APPVER));
		values.put(Constants.KEY_MODEL, deviceParameters.get(Constants.KEY_MODEL).toString());
		values.put(Constants.KEY_SCREEN, deviceParameters.get(Constants.KEY_SCREEN).toString());
		values.put(Constants.KEY_SDK, deviceParameters.get(Constants.KEY_SDK).toString());
		values.put(Constants.KEY_TRACKINGID, deviceParameters.get(Constants.KEY_TRACKINGID).toString());
		
		db.insert(Constants.TABLE_DEVICE, null, values);
		this.sendDeviceParameters();
	}
	
	
    /**
     * Index 1 is the uuid column.
     */
    public String getDeviceUUID(){
    	String countQuery = "SELECT  * FROM " + Constants.TABLE_DEVICE;
    	Cursor cursor = db.rawQuery(countQuery, null);
    	
    	String uuid=null;
		if(cursor != null){
			cursor.moveToFirst();
			uuid = cursor.getString(1);
		}
    	cursor.close();
		return uuid;
    }

    /**
     * Upload rows are deleted only after a post succeeds. Without Wi-Fi the count keeps rising, so
     * each later event at or above the threshold tries another upload once Wi-Fi is present.
     */
    public void track(String activity_name, String activity_value, String timestamp) {
    	
    	ContentValues values = new ContentValues();
		values.put(Constants.KEY_ACTIVITY_NAME, activity_name);
		values.put(Constants.KEY_ACTIVITY_VALUE, activity_value);
		values.put(Constants.KEY_TIMESTAMP, timestamp);
		
		db.insert(Constants.TABLE_ACTIVITY, null, values);
		if(this.getNumStoredActivity() >= Constants.MAX_REQUESTS_PER_DISPATCH){
			if(okToDispatch()){
				this.sendActivityLogs();
			}
		}
		
	}

	/**
	 * Without Wi-Fi nothing is sent, the uploaded flag stays false, and getParameters retries on a
	 * later start.
	 */
	public void sendDeviceParameters() {
    	
		if(okToDispatch()){
			new httpLogTask(mContext).execute("device",this.getDeviceUUID(),String.valueOf(this.getGroup()));
		}
    }
	
	private void sendActivityLogs() {
		new httpLogTask(mContext).execute("activity",this.getDeviceUUID(),String.valueOf(this.getGroup()));
    }

	/**
	 * Returns 0 if the count query throws SQLiteException.
	 */
	public int getNumStoredActivity(){
		Cursor cursor = null;
        int count = 0;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) from " + Constants.TABLE_ACTIVITY, null);
            if (cursor.moveToFirst()) {
            	count = (int) cursor.getLong(0);
            }
        } catch (SQLiteException e) {
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
	}

	/**
	 * Only an active, connected Wi-Fi network returns true; mobile data returns false.
	 */
	public boolean okToDispatch() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// only send when connected over wifi
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network != null && network.isConnected()
				&& network.getType() == ConnectivityManager.TYPE_WIFI) {
			return network.isConnected();
		}
		return false;
	}

	/**
	 * Replaces the whole experiment table without a transaction; an empty list leaves the table
	 * empty.
	 */
	public void setExperiments(List<Experiment> experiment_list) {
		db.delete(Constants.TABLE_EXPERIMENT, null, null);
		
		for(int i=0; i<experiment_list.size(); i++){
			ContentValues values = new ContentValues();
			Experiment experiment = experiment_list.get(i);
			values.put(Constants.KEY_EXPERIMENT_ID, experiment.getExperiment_id());
			values.put(Constants.KEY_EXPERIMENT_GROUP_NAME, experiment.getGroup_name());
			values.put(Constants.KEY_EXPERIMENT_GROUP_ID, experiment.getGroup_id());
			
			db.insert(Constants.TABLE_EXPERIMENT, null, values);
		}
	}
}
