/*
 * Sends analytics data to the server off the main thread. Each run takes an action, a uuid and a
 * group id, reads the matching rows from the shared store's database, packs them as a JSON array,
 * and posts them as form fields. A successful activity post deletes the rows that were sent, and a
 * successful device post sets the store's uploaded flag; the version and group posts are sent once
 * with no follow-up.
 */
package com.zenvovio.analytics;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Positional params must be, in order, the action, the uuid and the group id as a string.
 */
public class httpLogTask extends AsyncTask<String, Void, Void>{
	private String TAG = "LASER Analytics";
	private final Context mContext;
	/**
	 * Reassigned from LaserAnalytics.getDB on every run; inside doInBackground a local
	 * SQLiteDatabase named db shadows it, so this.db means this store.
	 */
	private static PersistentAnalyticsStore db = null;
	
	public httpLogTask(Context context){
		mContext = context;
	}
	
	@Override
	protected Void doInBackground(String...params) {
		
		String action = params[0];
		String uuid = params[1];
		String group_id = params[2];
		JSONArray jArray = new JSONArray();
		
		Cursor cursor = null;
		
		// Depends on LaserAnalytics.setContext having set the store, or the next line dereferences
		// null.
		db = LaserAnalytics.getDB();
		SQLiteDatabase db = this.db.getWritableDatabase();
		
		// Deletes only the ids the cursor read, so events inserted while the post is in flight
		// stay for a later upload.
		if(action.equals("activity")){
			try{
				cursor = db.rawQuery("SELECT * from " + Constants.TABLE_ACTIVITY, null);

	            if (cursor.moveToFirst()) {
	                do {
	                	JSONObject jObject  = new JSONObject();
	                	jObject.put(Constants.KEY_ID, cursor.getString(0));
	                	jObject.put(Constants.KEY_ACTIVITY_NAME, cursor.getString(1));
	                	jObject.put(Constants.KEY_ACTIVITY_VALUE, cursor.getString(2));
	                	jObject.put(Constants.KEY_TIMESTAMP, cursor.getString(3));
	                	
	                	
	                	jArray.put(jObject);
	                	
	                } while (cursor.moveToNext());
	            }
			}
			catch(SQLiteException e){		
			}
			catch(JSONException e){
			}
			
			// Each row read earlier is deleted by its id, and only when the post returned true.
			if(httpPostWithJson(Constants.ANALYTICS_PATH + "/post/", jArray, uuid,"activity", group_id)
					&& cursor != null && cursor.moveToFirst()){
				do {
					db.delete(Constants.TABLE_ACTIVITY, Constants.KEY_ID + " = ?", new String[]{cursor.getString(0)});
				} while (cursor.moveToNext());
			}
		}
		else if(action.equals("device")){
			try{
				cursor = db.rawQuery("SELECT * from " + Constants.TABLE_DEVICE, null);

	            // Sends only the first device row.
	            if (cursor.moveToFirst()) {
	                JSONObject jObject  = new JSONObject();
                	jObject.put(Constants.KEY_UUID, cursor.getString(1));
                	jObject.put(Constants.KEY_APPNAME, cursor.getString(2));
                	jObject.put(Constants.KEY_APPVER, cursor.getString(3));
                	jObject.put(Constants.KEY_MODEL, cursor.getString(4));
                	jObject.put(Constants.KEY_SCREEN, cursor.getString(5));
                	jObject.put(Constants.KEY_SDK, cursor.getString(6));
                	jObject.put(Constants.KEY_TRACKINGID, cursor.getString(7));
                	
                	jArray.put(jObject);
	            }
			}
			catch(SQLiteException e){			
			}
			catch(JSONException e){
			}
			
			// Setting this flag stops getParameters from re-sending device info on later starts.
			if(httpPostWithJson(Constants.ANALYTICS_PATH+"/post/", jArray, uuid,"device",group_id)){
				this.db.setDeviceInfoUploaded(true);
			}
			
		}else if(action.equals("updateAppVersion")){
			try{
				//Read the current app version from database
				cursor = db.rawQuery("SELECT * from " + Constants.TABLE_DEVICE, null);

	            if (cursor.moveToFirst()) {
	            	JSONObject jObject  = new JSONObject();
                	jObject.put(Constants.KEY_APPVER, cursor.getString(3));
                	
                	jArray.put(jObject);	                
	            }
			}catch(SQLiteException e){	
				Log.e(TAG, "Error getting from table activity");
			} catch (JSONException e) {
				Log.e(TAG, "JSON Error occured");
			}
			
			// The result is ignored, so a failed version post is not retried.
			httpPostWithJson(Constants.ANALYTICS_PATH+"/post/", jArray, uuid,"appVersion", group_id);
			
		}else if(action.equals("updateGroupId")){
			// Sends an empty JSON array as the message; the group id travels in the group_id
			// field.
			httpPostWithJson(Constants.ANALYTICS_PATH+"/post/", jArray, uuid,"updateGroupId", group_id);
		}
		
		if(cursor != null){
			cursor.close();
		}
		
		return null;
	}

	/**
	 * Posts four url-encoded fields: type, message, uuid and group_id. True means the request
	 * finished without a protocol or I/O exception; the response status is never read.
	 */
	public boolean httpPostWithJson(String url, JSONArray jArray, String uuid,
			String type, String group_id) {
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		try {
		    // Add your data
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    nameValuePairs.add(new BasicNameValuePair("type", type));
		    nameValuePairs.add(new BasicNameValuePair("message", jArray.toString()));
		    nameValuePairs.add(new BasicNameValuePair("uuid", uuid));
		    nameValuePairs.add(new BasicNameValuePair("group_id", group_id));
		    
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		    // Execute HTTP Post Request
		    httpclient.execute(httppost);
		    return true;
		} catch (ClientProtocolException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		return false;
	}
		
	/**
	 * Accepts any connected network type, unlike the store's Wi-Fi-only check.
	 */
	public boolean okToDispatch() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network != null && network.isConnected()) {
			return true;
		}
		return false;
	}
}
