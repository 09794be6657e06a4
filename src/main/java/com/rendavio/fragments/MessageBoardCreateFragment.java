/*
 * Shows a form for starting a new topic on one message board and posts it to the server.
 * newInstance puts the board id into the fragment arguments, and onCreateView reads it back.
 * onActivityCreated binds the views, and onStart gives them their text and click listener, so the
 * lifecycle has to run in that order. A submit click checks the fields, then a background task
 * posts them; on a non-empty reply it reverses the last back-stack step and refreshes the topics
 * list.
 */
package com.rendavio.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavio.MyApplication;
import com.rendavio.R;
import com.zenvovio.analytics.LaserAnalytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MessageBoardCreateFragment extends Fragment {

	private String TAG = "MessageBoardCreateFragment";
	
	/**
	 * Holds the most recently created instance: newInstance overwrites it and getInstance reuses
	 * it.
	 */
	private static MessageBoardCreateFragment messageBoardCreateFragment;
	
	private Button submit_btn;
	private TextView title_lbl;
	private EditText topic_title, topic_message;
	private Context context;
	protected MyApplication app;
	private String username;
	private String board_id;
	
	/**
	 * Stores board_id under the "board_id" argument key, which onCreateView reads back, and
	 * records the new fragment as the shared instance.
	 */
	public static MessageBoardCreateFragment newInstance(String board_id) {
		messageBoardCreateFragment = new MessageBoardCreateFragment();
		Bundle args = new Bundle();
		args.putString("board_id", board_id);
		messageBoardCreateFragment.setArguments(args);
		return messageBoardCreateFragment;
	}
	
	public static MessageBoardCreateFragment getInstance() {
		// With no earlier instance, this builds one whose board id is the empty string.
		if (messageBoardCreateFragment == null) messageBoardCreateFragment = newInstance("");
		return messageBoardCreateFragment;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		board_id = getArguments().getString("board_id");
		return inflater.inflate(R.layout.fragment_messageboard_create, container, false);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These views exist only after onCreateView has inflated the layout, and onStart uses
        // these fields without checking them.
        title_lbl = (TextView) getView().findViewById(R.id.title);
        submit_btn = (Button) getView().findViewById(R.id.submit_btn);
        topic_title = (EditText) getView().findViewById(R.id.topic_title);
        topic_message = (EditText) getView().findViewById(R.id.message);
	}
	
	@Override
	public void onStart() {
        super.onStart();
        context = this.getActivity().getApplicationContext();
        app = (MyApplication)this.getActivity().getApplication();
        // The username read here is the one sent with the post.
        username = app.getUsername();
        
        title_lbl.setText("Start New Topic");
        submit_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Log.e(TAG, "board id: " + board_id);
				LaserAnalytics.getInstance().track("click", "submit messageboard btn");
				submitMessage();
			}
        });
        LaserAnalytics.getInstance().track("activity", TAG);
	}
	
	private void submitMessage() {
		String message, title;
		message = topic_message.getText().toString();
		title = topic_title.getText().toString();
	
		// The title is checked before the message, so when both are empty only the title prompt
		// shows; the task starts only when both are non-empty.
		if (title.length() == 0) Toast.makeText(context, "Please enter a title", Toast.LENGTH_SHORT).show();
		else if (message.length() == 0) Toast.makeText(context, "Please enter a message", Toast.LENGTH_SHORT).show();
		else new postBoardMessage().execute(message, board_id, username, title);
	}
	
	/**
	 * Takes its parameters in the order message, board id, username, title, which must match the
	 * order passed to execute in submitMessage.
	 */
	private class postBoardMessage extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... params) {

			// Stays empty on any failure below, and onPostExecute treats an empty result as a
			// failed post.
			String result = "";
			String message = params[0].toString();
			String board_id = params[1].toString();
			String username = params[2].toString();
			String title = params[3].toString();
			
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost("http://api.example/rendavio/messageboard/post/");
		    
		    try {
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        nameValuePairs.add(new BasicNameValuePair("message", message));
		        nameValuePairs.add(new BasicNameValuePair("board_id", board_id));
		        nameValuePairs.add(new BasicNameValuePair("username", username));
		        nameValuePairs.add(new BasicNameValuePair("title", title));
		        // Sends the four fields as a UTF-8 form-encoded body.
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

		        // execute HTTP post request
		        HttpResponse response = httpclient.execute(httppost);
		        InputStream is = null;

		        // If getting the content throws, is stays null; the read below then throws, the
		        // exception is caught, and result stays empty.
		        if(response!=null) try {
		        	is = response.getEntity().getContent();
		        } catch (Exception e) {
		            Log.e(TAG, "Error in http connection "+e.toString());
		        }

		        try {
		            // Each line is joined back with "\n", so a one-line reply "ok" becomes "ok\n",
		            // which is non-empty and counts as success.
		            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		            while ((line = reader.readLine()) != null) sb.append(line + "\n");
		            is.close();
		            result = sb.toString();
		        } catch(Exception e) {
		            Log.e(TAG, "Error converting result "+e.toString());
		        }
		    } catch (UnsupportedEncodingException e) {
		        e.printStackTrace();
		    } catch (Exception e) {
		        Log.e(TAG, "Error in http connection "+e.toString());
			}
		    
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			Log.e(TAG, "results: " + result);
			if (result.length() == 0) {
				// the post failed: stay on the form so the typed topic is not lost
				Toast.makeText(context, "Error submitting message", Toast.LENGTH_SHORT).show();
				return;
			}
			
			Toast.makeText(context, "Message Submitted!", Toast.LENGTH_SHORT).show();
			
			// Popping the back stack reverses the last recorded transaction, and the topics list
			// is then reloaded so the new topic can appear.
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.popBackStack();
			MessageBoardTopicsFragment messageBoardTopicsFragment = MessageBoardTopicsFragment.getInstance();
			messageBoardTopicsFragment.refreshList();
		}
	}
}
