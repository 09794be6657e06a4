/*
 * Sends the fbid, username and access token strings to the server's updateFBID endpoint as a
 * form-encoded POST on AsyncTask's background thread. The response body is read and joined into
 * one string, but onPostExecute does nothing with it, so the outcome reaches no caller.
 */
package com.rendavio.tasks;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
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

public class updateFBIDTask extends AsyncTask<String, Integer, String> 
{

    @Override
    protected void onPreExecute() 
    {
      
    }

    @Override
    protected String doInBackground(String... params)
    {

    	// Expects at least three parameters in the order fbid, username, access token; fewer raise
    	// ArrayIndexOutOfBoundsException here, outside the try block, and a null entry fails on
    	// toString.
    	String fbid = params[0].toString();
    	String username = params[1].toString();
    	String accessToken = params[2].toString();

    	
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://game-server.example/rendavio/register/updateFBID");
        
        String responseStr = "";
        
        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("fbid", fbid));
            nameValuePairs.add(new BasicNameValuePair("username", username));
            nameValuePairs.add(new BasicNameValuePair("accessToken", accessToken));
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            InputStream content = response.getEntity().getContent();
            BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
            String s = "";
            // readLine drops line terminators, so a body with the lines "ok" and "1" comes back as
            // "ok1".
            while ((s = buffer.readLine()) != null) {
            	responseStr += s;
            }

        } catch (Exception e) {
            // Failures are only printed; the method then returns whatever text was read so far, or
            // an empty string if nothing arrived.
            e.printStackTrace();
        }
        
        return responseStr;
        
        
    }

    @Override
    protected void onProgressUpdate(Integer... values) 
    {

    }

    @Override
    protected void onPostExecute(String result)
    {

    		
    }


}
