/*
 * Shared configuration for the analytics package: upload limits, shared-preference keys, and the
 * SQLite table and column names used to build the three table schemas. The column order in each
 * CREATE statement sets the cursor index positions that other classes read by number.
 */
package com.zenvovio.analytics;

class Constants {
	 final static String ANALYTICS_PATH = "http://analytics.example/tracker/";
	final static int MAX_NUM_STORED_HITS = 2000;
	static final int MAX_POST_LENGTH = 8192;
	static final int MAX_GET_LENGTH = 2036;
	
	/**
	 * Event-count threshold: once the activity table holds at least this many rows, each new
	 * tracked event tries an upload.
	 */
	static final int MAX_REQUESTS_PER_DISPATCH = 20;
	
	/**
	 * Boolean preference that becomes true after a device-info post completes; while it is false,
	 * the device info is sent again on later starts.
	 */
	static final String SHARED_PREFERENCES_KEY_ISUPLOADED = "laser_isUploaded";
	/**
	 * Int preference for the user's group; 0 means no group has been stored yet.
	 */
	static final String SHARED_PREFERENCES_KEY_GROUP_ID = "laser_group_id";
	
	static final String PRODUCT = "LASER_MOBILE";
	static final String VERSION = "1.0";
	
	 /*
     * Column name for the id column in all tables.
     */
    static final String KEY_ID = "id";
    static final String KEY_EXPERIMENT_ID = "experiment_id";
    static final String KEY_EXPERIMENT_GROUP_NAME = "group_name";
    static final String KEY_EXPERIMENT_GROUP_ID = "group_id";
    
    /*
     * Column names for device table.
     */
    static final String KEY_UUID = "uuid";
    static final String KEY_APPNAME = "applicationName";
    static final String KEY_APPVER = "applicationVer";
    static final String KEY_MODEL = "model";
    static final String KEY_SCREEN = "screenResolution";
    static final String KEY_SDK = "sdkVer";
    static final String KEY_TRACKINGID = "trackingID";
    
    /*
     * Column names for activity table.
     */
    static final String KEY_ACTIVITY_NAME = "activity_name";
    static final String KEY_ACTIVITY_VALUE = "activity_value";
    static final String KEY_TIMESTAMP = "timestamp";
    
    static final String TABLE_DEVICE = "device";
    static final String TABLE_ACTIVITY = "activity";
    static final String TABLE_EXPERIMENT = "experiment";
    
    
    /**
     * Column order is id 0, uuid 1, applicationName 2, applicationVer 3, model 4, screenResolution
     * 5, sdkVer 6, trackingID 7; callers read these by index, so inserting or reordering a column
     * shifts every reader.
     */
    public static final String CREATE_DEVICE_TABLE = "CREATE TABLE " + TABLE_DEVICE
            + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_UUID + " TEXT,"
                + KEY_APPNAME + " TEXT, " + KEY_APPVER + " TEXT, " + KEY_MODEL + " TEXT, "
                + KEY_SCREEN + " TEXT, " + KEY_SDK + " TEXT, " + KEY_TRACKINGID
                + " TEXT)";
    
    /**
     * Indexes are id 0, activity_name 1, activity_value 2, timestamp 3; the upload task relies on
     * this order when it builds JSON.
     */
    public static final String CREATE_ACTIVITY_TABLE = "CREATE TABLE " + TABLE_ACTIVITY
            + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_ACTIVITY_NAME + " TEXT,"
                + KEY_ACTIVITY_VALUE + " TEXT," + KEY_TIMESTAMP + " TEXT)";
    
    /**
     * The experiment table maps an (experiment_id, group_name) pair to a group_id for variation
     * lookups.
     */
    public static final String CREATE_EXPERIMENT_TABLE = "CREATE TABLE " + TABLE_EXPERIMENT
            + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_EXPERIMENT_ID + " INTEGER,"
                + KEY_EXPERIMENT_GROUP_NAME + " TEXT," + KEY_EXPERIMENT_GROUP_ID + " INTEGER)";
    
}
