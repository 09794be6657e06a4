/*
 * Sends a form-encoded POST on a background thread. The three string parameters are read in order:
 * path, username, then JSON text. Errors are only logged, and the task always returns null, so a
 * caller never learns whether the post succeeded.
 */
package com.rendavio.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts the username and a JSON text to http://api.example/app/ + path off the UI thread, e.g.
 * execute("Fbsharing/update", username, json) records a Facebook share. The reply is not read.
 */
public class PostTask extends AsyncTask<String, Integer, Void>
{
	private String TAG = "POST_TASK";

    @Override
    protected Void doInBackground(String... params)
    {
    	// At least three parameters are required. These reads sit outside the try block, so too
    	// few arguments throw in the background thread and are not logged.
    	String path = params[0];
    	String username = params[1];
    	String json = params[2];

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/app/" + path);

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("username", username));
            nameValuePairs.add(new BasicNameValuePair("json", json));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // The response is dropped, so an error status from the server goes unnoticed.
            httpclient.execute(httppost);
        } catch (Exception e) {
            Log.e(TAG, "Error in http connection " + e.toString());
        }
        return null;
    }
}
