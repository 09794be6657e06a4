/*
 * Process-wide entry point for app analytics. setContext must run first: it creates the shared
 * store, keeps the application context, and either registers the device once or checks the stored
 * app version and re-sends device info that has not been uploaded. After that, track writes
 * timestamped events through the store, and the group getters read stored experiment data. The
 * store is held statically and reached by the upload task through getDB.
 */
package com.zenvovio.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LaserAnalytics {
	/**
	 * Created lazily on the first getInstance call, with no synchronization.
	 */
	private static LaserAnalytics laInstance;
	/**
	 * Static so the background upload task can reach it through getDB; it stays null until
	 * setContext runs.
	 */
	private static PersistentAnalyticsStore db = null;
	private Context mContext;
	private String deviceName, appName;
	private String appVersion;
	private String screenResolution;

	 /**
	  * Default clock reads system time; track turns its value into the event's timestamp string.
	  */
	 private Clock mClock = new Clock() {
	        @Override
	        public long currentTimeMillis() {
	            return System.currentTimeMillis();
	        }
	    };
	
	/**
	 * Before setContext, this logs an error and still returns null.
	 */
	public static PersistentAnalyticsStore getDB() {
		if(db == null){
			Log.e("LASER Analytics", "db cannot be null");
		}
		return db;
	}
	
	public static LaserAnalytics getInstance() {
		if(laInstance == null){
			laInstance = new LaserAnalytics();
		}
		return laInstance;
	}

	private LaserAnalytics(){
	
	}
	
	public void activityStart(Activity activity, String trackingID){
		setContext(activity, trackingID);
	}
	
	/**
	 * Runs in this order because getParameters reads db. mContext is set only once, so later calls
	 * with another context or trackingID do not re-register. The null log does not return, so the
	 * calls below still run with ctx.
	 */
	public void setContext(Context ctx, String trackingID){
		if(ctx == null){
			Log.e("LASER Analytics", "Context cannot be null");
		}
		if(db == null){
			db = PersistentAnalyticsStore.getInstance(ctx);
		}
		if(mContext == null){
			this.mContext =  ctx.getApplicationContext();	
			getParameters(ctx,trackingID);
		}
	}
	
	/**
	 * mContext is passed on here, so this depends on setContext having been called.
	 */
	public void init() {
		
		// Get the experiment list
		new httpGetExperimentTask(mContext).execute();	
		
	}
	
	/**
	 * Timestamps are stored as decimal millisecond strings; for example, 1500 ms becomes "1500".
	 */
	public void track(String eventName, String eventValue){
		db.track(eventName, eventValue, String.valueOf(mClock.currentTimeMillis()));
	}
	
	/**
	 * Returns 0 while no group has been stored.
	 */
	public int getUserGroup(){
		return db.getGroup();
	}
	
	/**
	 * Returns 0 when no experiment row matches the pair.
	 */
	public int getVariationGroupID(int experimentID, String variation_name){
		return db.getVariationGroupID(experimentID, variation_name);
	}
	
	/**
	 * On first run, this builds a map whose keys match the device column names, and saveDevice
	 * inserts it and tries an upload. On later runs, it syncs the app version and retries the
	 * device upload if the preference flag is still false.
	 */
	private void getParameters(Context ctx, String trackingID){
        
        boolean isDeviceRegistered = db.checkIfDeviceIsRegistered();
        if(!isDeviceRegistered){
	            //Device is not registered into DB
	            //Get uuid, app info, device info, sdk info
	            getAppParameters();
	            
				Map<String, String> deviceParameters = new HashMap<String, String>();
				
				// Generated once at registration; every later post reads this value back from the
				// device row.
				String uuid = UUID.randomUUID().toString();
				deviceParameters.put("uuid", uuid);
				deviceParameters.put("applicationName", this.appName);
				deviceParameters.put("applicationVer", this.appVersion);
				String model = getDeviceName();
				deviceParameters.put("model", model);
				String screenResolution = getScreenResolution(ctx);
				deviceParameters.put("screenResolution", screenResolution);
				// The integer API level becomes a string; for example, 19 becomes "19".
				String sdkVer = String.valueOf(getSDKParameters());
				deviceParameters.put("sdkVer", sdkVer);
				deviceParameters.put("trackingID", trackingID);
				
				//Save device parameters into database
				db.saveDevice(deviceParameters);
        }//End if
        else{
        	//Check app version
        	checkAppVersion();
        	
        	//Check if device info has been uploaded
        	boolean isDeviceInfoUploaded = db.checkIfDeviceInfoUploaded();
            if(isDeviceInfoUploaded == false){
                	db.sendDeviceParameters();
            }//End if
        }//End else
        
    }//End getParameters
	
	/**
	 * The version stays null if the package lookup fails. TextUtils.equals treats two nulls as
	 * equal, and any mismatch writes the new value and posts it to the server.
	 */
	private void checkAppVersion() {
        PackageManager pm = mContext.getPackageManager();
        String appVersion = null ;
        
        //Get app version from AndroidManifest file
        try {
        	PackageInfo packageInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
        	if (packageInfo != null) {
        		appVersion = packageInfo.versionName;
        	}
        } catch (PackageManager.NameNotFoundException e) {     }
        
        //Get app version from database
        String appVersionDB = db.getAppVersion();
        if(!TextUtils.equals(appVersionDB, appVersion)){
        	Log.e("LASER Analytics", "App has been updated. Need to update stats");
        	db.setAppVersion(appVersion);
        }
	}

	private int getSDKParameters() {
        return Build.VERSION.SDK_INT;
    }
	
	/**
	 * If the package lookup fails, the package name stands in for the label and the version stays
	 * null; saveDevice accepts that null only for the version.
	 */
	private void getAppParameters(){
    	PackageManager pm = mContext.getPackageManager();
    	
    	String appId = mContext.getPackageName();
        String appName = appId;
        String appVersion = null ;
        
        try {
        	PackageInfo packageInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
        	if (packageInfo != null) {
        		appName = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
        		appVersion = packageInfo.versionName;
        	}
        } catch (PackageManager.NameNotFoundException e) {     }
        
        this.appName = appName;
        this.appVersion = appVersion;
    }
	
	/**
	 * For example, manufacturer "abc" with model "X1" gives "Abc X1", while model "abc X1" gives
	 * "Abc X1" with no repeated prefix.
	 */
	public String getDeviceName() {
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + model;
	    }
	}
	
	private String getScreenResolution(Context ctx){
		//Device screen size
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);			
		// For example, metrics of 1080 by 1920 give "1080 x 1920".
		return dm.widthPixels + " x " + dm.heightPixels;
	}
	
	/**
	 * Upper-cases only the first character; null or empty input gives "".
	 */
	private String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	}
	
}
