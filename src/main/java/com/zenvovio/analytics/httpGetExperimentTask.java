/*
 * Fetches the experiment assignments for this device. doInBackground posts the device uuid to the
 * analytics server and reads the reply. onPostExecute parses it on the UI thread and saves the
 * experiment list first, then the group id. The store comes from LaserAnalytics.getDB() in
 * doInBackground and is reused in onPostExecute, which AsyncTask always runs after it. On any
 * failure nothing is saved and the error is only logged.
 */
package com.zenvovio.analytics;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the analytics server for the experiments and this device's group, and stores both.
 */
public class httpGetExperimentTask extends AsyncTask<Void, Void, String>{
	private String TAG = "LASER Analytics";
	private final Context mContext;
	private PersistentAnalyticsStore db = null;

	public httpGetExperimentTask(Context context){
		mContext = context;
	}

	@Override
	protected String doInBackground(Void...params) {
		// LaserAnalytics must already hold its store, or getDeviceUUID below fails and the result
		// stays empty.
		db = LaserAnalytics.getDB();
		String result = "";

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(Constants.ANALYTICS_PATH + "/experiments/");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("uuid", db.getDeviceUUID()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// The lines are joined with no separator, which makes no difference to the JSON.
				sb.append(line);
			}
			reader.close();
			result = sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "Error getting experiments " + e.toString());
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			// An empty result, for example after a network error, throws JSONException here, so
			// neither setter runs.
			JSONObject resultObject = new JSONObject(result);
			JSONArray experimentArray = resultObject.getJSONArray("experiments");
			List<Experiment> experiment_list = new ArrayList<Experiment>();
			for (int i = 0; i < experimentArray.length(); i++) {
				JSONObject jObject = experimentArray.getJSONObject(i);
				// A missing key in any one entry throws and cancels saving the whole list.
				experiment_list.add(new Experiment(jObject.getInt(Constants.KEY_EXPERIMENT_ID),
						jObject.getString(Constants.KEY_EXPERIMENT_GROUP_NAME), jObject.getInt(Constants.KEY_EXPERIMENT_GROUP_ID)));
			}
			// The experiments are saved before the group. If the group id is missing, the list is
			// already stored while the group is not.
			db.setExperiments(experiment_list);
			db.setGroup(resultObject.getInt(Constants.KEY_EXPERIMENT_GROUP_ID));
		} catch (JSONException e) {
			Log.e(TAG, "JSON Error occured");
		}
	}
}
