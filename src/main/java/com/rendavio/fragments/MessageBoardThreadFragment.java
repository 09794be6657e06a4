/*
 * Shows one message board thread and lets the user reply to it. onCreateView reads the title and
 * thread id from the arguments, onActivityCreated looks up the views, and onStart reads the user's
 * name, id and image folder from the application object, wires the reply box and starts the first
 * load; the background tasks later use that state from their UI-thread callbacks.
 * getBoardMessageList posts the thread id to the server, parses the JSON array into parallel
 * arrays and hands them to MySimpleArrayAdapter. postMessage sends a reply and, on a non-empty
 * response, clears the box and reloads the list.
 */
package com.rendavio.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavio.Constants;
import com.rendavio.MyApplication;
import com.rendavio.R;
import com.rendavio.views.UserProfileActivity;
import com.zenvovio.analytics.LaserAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MessageBoardThreadFragment extends Fragment {
	/**
	 * Holds the most recent instance built by newInstance; getInstance returns it, or builds one
	 * with an empty title and thread id when none exists yet.
	 */
	private static MessageBoardThreadFragment messageBoardThreadFragment;
	private String TAG = "MessageBoardThreadFragment";
	private Context context;
	private String title, thread_id, username;
	private int user_id;
	private TextView title_lbl;
	private EditText reply;
	private ListView listview;
	protected MyApplication app;
	/**
	 * Folder where the current user's profile picture is stored as the username plus ".jpg"; set
	 * in onStart and read by setUserProfileImg.
	 */
	private File PATH;
	

	public static MessageBoardThreadFragment newInstance(String title, String thread_id){
		messageBoardThreadFragment = new MessageBoardThreadFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
        args.putString("thread_id", thread_id);
		messageBoardThreadFragment.setArguments(args);
		return messageBoardThreadFragment;
	}

	public static MessageBoardThreadFragment getInstance() {
		if (messageBoardThreadFragment == null){
			messageBoardThreadFragment = newInstance("","");
		}
		return messageBoardThreadFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// Relies on the bundle attached by newInstance, which getInstance also goes through.
		Bundle bundle = this.getArguments();
		title = bundle.getString("title");
		thread_id = bundle.getString("thread_id");

		return inflater.inflate(R.layout.fragment_messageboard_thread_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		title_lbl = (TextView) getView().findViewById(R.id.title);
		listview = (ListView) getView().findViewById(R.id.listview);
		reply = (EditText) getView().findViewById(R.id.reply);

	}

	@Override
	public void onStart(){
		super.onStart();
		// Set here, before either task is started, because both tasks' UI-thread callbacks use it
		// for toasts and the adapter.
		context = getActivity().getApplicationContext();
		app = (MyApplication)getActivity().getApplication();
		title_lbl.setText(title);
		username = app.getUsername();
		user_id = app.getUser_id();
		PATH = app.getPATH();
		// A transparent selector keeps tapped rows from showing a highlight.
		listview.setSelector(android.R.color.transparent);

		// Submit the reply when the enter key is pressed
		reply.setOnKeyListener(new View.OnKeyListener(){
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	        	// Since && binds tighter than ||, this matches when keyCode equals either IME
	        	// action constant, or when the event is a press-down of Enter; a key-up of Enter
	        	// falls through to return false.
	        	if(keyCode == EditorInfo.IME_ACTION_SEARCH ||
	        			keyCode ==  EditorInfo.IME_ACTION_DONE ||
	        			event.getAction() == KeyEvent.ACTION_DOWN &&
	        			event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
		        	String message = reply.getText().toString();

		        	// An empty box sends nothing, but the key is still reported as handled below.
		        	if (message.length() > 0){
		        		// The order of values must match the params indices read in postMessage:
		        		// message, thread id, username, user id.
		        		new postMessage().execute(new String[]{ message, thread_id, username, String.valueOf(user_id)});
		        	}

	        		return true;
	        	}
	            return false;
	        }
	    });
		
		// onStart runs each time the fragment becomes visible, so the list is fetched again and
		// the key listener replaced on every start.
		new getBoardMessageList().execute(new String[]{ thread_id });
		
		LaserAnalytics.getInstance().track("activity",TAG);
	}

	private class postMessage extends AsyncTask<String, String, String>{
		String message;
		int user_id;

		/**
		 * Runs off the UI thread and returns the raw response body, or an empty string when any
		 * step fails; onPostExecute treats empty as failure.
		 */
		protected String doInBackground(String... params){
			String result = "";
			message = params[0].toString();
			String topic_id = params[1].toString();
			String username = params[2].toString();
			user_id = Integer.parseInt(params[3].toString());

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("http://board.example/app/messageboard/postMessage/");

			try{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("message",message));
				nameValuePairs.add(new BasicNameValuePair("topic_id",topic_id));
				// The thread id is sent to the server under the name topic_id.
				nameValuePairs.add(new BasicNameValuePair("username",username));

				// The form is encoded as UTF-8 so non-ASCII replies keep their characters; the
				// list request below uses the entity's default encoding instead.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				HttpResponse response = httpClient.execute(httpPost);

				InputStream is = null;
				if(response != null){
					try {
						HttpEntity entity = response.getEntity();
						is = entity.getContent();

					} catch (Exception e) {
						Log.e(TAG, "Error in http connection "+e.toString());
					}
				}

				// If the entity could not be read, is stays null and the reader constructor
				// throws, which is caught here and leaves result empty.
				try{
					BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null){
						// Each line gets a trailing newline, so a body of "ok" comes back as
						// "ok\n" (length 3) and only an empty body yields length 0.
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();

				} catch(Exception e){
					Log.e(TAG, "Error converting result " + e.toString());
				}
			} catch(UnsupportedEncodingException e){
				e.printStackTrace();
			} catch (Exception e){
				Log.e(TAG, "Error in http connection "+e.toString());
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result){
			if (result.length() == 0){
				// the post failed: keep the reply so it can be sent again
				Toast.makeText(context, "Error submitting message", Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(context, "Message Submitted!", Toast.LENGTH_SHORT).show();
			reply.setText("");
			new getBoardMessageList().execute(new String[]{ thread_id });

		}

	}

	private class getBoardMessageList extends AsyncTask<String, String, String>{
		/**
		 * Same request and read steps as postMessage.doInBackground, returning the body text or an
		 * empty string on any failure.
		 */
		protected String doInBackground(String... params){
    		String result = "";
    		String topic_id = params[0].toString();
    		HttpClient httpClient = new DefaultHttpClient();
    		HttpPost httpPost = new HttpPost("http://board.example/app/messageboard/getMessages");
    		
    		try{
    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    			nameValuePairs.add(new BasicNameValuePair("topic_id",topic_id));
    			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    			
    			HttpResponse response = httpClient.execute(httpPost);
    			
    			InputStream is = null;
    			if(response != null){
		    		try {
		    			HttpEntity entity = response.getEntity();
		    			is = entity.getContent();
		    			
		    		} catch (Exception e) {
		    			Log.e(TAG, "Error in http connection "+e.toString());
		    		}
    			}
    			
    			try{
    				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
    				StringBuilder sb = new StringBuilder();
    				String line = null;
    				while ((line = reader.readLine()) != null){
    					sb.append(line + "\n");
    				}
    				is.close();
    				result = sb.toString();
    				
    			} catch(Exception e){
    				Log.e(TAG, "Error converting result " + e.toString());
    			}
    		} catch(UnsupportedEncodingException e){
    			e.printStackTrace();
    		} catch (Exception e){
    			Log.e(TAG, "Error in http connection "+e.toString());
    		}
    		    		
    		return result;
    	}
    	
    	@Override
    	protected void onPostExecute(String result){
    		// Six parallel lists: index i in each describes the same message, so all must be
    		// appended together and in the same order.
    		List<String> topic_id_list = new ArrayList<String>();
    		List<String> thread_message_list = new ArrayList<String>();
    		List<String> thread_username_list = new ArrayList<String>();
    		List<Integer> user_id_list = new ArrayList<Integer>();
    		List<Integer> profile_image_id_list = new ArrayList<Integer>();
    		List<String> date_created_list = new ArrayList<String>();

    		
    		try{
    			// A non-array or unparsable body makes the cast or arr.size() throw; the catch
    			// below then leaves the list showing whatever adapter it had before.
    			Object obj = JSONValue.parse(result);
    			JSONArray arr = (JSONArray)obj;
    			for (int i=0; i < arr.size(); i++){
	    			JSONObject jObject = (JSONObject)arr.get(i);
	    			// A missing key makes get return null and toString throw, which abandons the
	    			// whole batch, not just this item.
	    			String id = jObject.get("id").toString();
	    			String username = jObject.get("username").toString();
	    			String message = jObject.get("message").toString();
	    			int user_id = Integer.parseInt(jObject.get("user_id").toString());
	    			String date_created = jObject.get("date_created").toString();
	    			// The H:m:s pattern accepts one- or two-digit hour, minute and second, so both
	    			// padded and unpadded server times parse.
	    			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.ENGLISH);
	    			Date d1 = dateFormat.parse(date_created);
	    			// The output pattern gives a two-digit day, short month name and four-digit
	    			// year; with no locale given, the month name follows the device's default
	    			// locale.
	    			dateFormat = new SimpleDateFormat("dd MMM yyyy");
	    			date_created = dateFormat.format(d1);
	    			// Used later as an index into Constants.avatars, so it must fall within that
	    			// array's bounds.
	    			int profile_image_id = Integer.parseInt(jObject.get("profile_image_id").toString());

	    			topic_id_list.add(id);
	    			thread_message_list.add(message);
	    			thread_username_list.add(username);
	    			user_id_list.add(user_id);
	    			date_created_list.add(date_created);
	    			profile_image_id_list.add(profile_image_id);
    			}
    			
    			Integer[] user_id_array = user_id_list.toArray(new Integer[user_id_list.size()]);
    			Integer[] profile_image_id_arr = profile_image_id_list.toArray(new Integer[profile_image_id_list.size()]);
    			String[] date_created_array = date_created_list.toArray(new String[date_created_list.size()]);
    			String[] thread_message_arr = thread_message_list.toArray(new String[thread_message_list.size()]);
    			String[] thread_username_arr = thread_username_list.toArray(new String[thread_username_list.size()]);
    			String[] topic_id_arr = topic_id_list.toArray(new String[topic_id_list.size()]);
    			// The adapter's count comes from thread_message_arr, and getView indexes the other
    			// arrays by the same position.
    			MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(context, 
    					thread_message_arr, thread_username_arr, topic_id_arr, user_id_array, date_created_array, profile_image_id_arr);
    			listview.setAdapter(adapter);
			} catch (Exception e){
				e.printStackTrace();
			}
    	}
	}

	/**
	 * Shows the signed-in user's own picture: a saved file when their image setting is not
	 * "default", or else their chosen built-in avatar.
	 */
	private void setUserProfileImg(ImageView profileImg) {
		try {
			if (!app.getProfileImg().equals("default")){
				// For username abc this reads abc.jpg from PATH; if that file is absent the view
				// keeps its layout image.
				File outputFile = new File(PATH, username+".jpg");
	
				if (outputFile.exists()){
					Bitmap myBitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
					profileImg.setImageBitmap(myBitmap);
	
				}
			} else {
				int position = app.getProfileAvatar();
				profileImg.setImageResource(Constants.avatars[position]);
			}
		} catch(Exception e){
			// Any failure, such as an avatar index out of range, is printed and the view is left
			// as it was.
			e.printStackTrace();
		}
			
	}
    
    public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		  private final Context context;
		  private final String[] thread_message_arr;
		  private final String[] thread_username_arr;
		  private final String[] date_created_array, topic_id_arr;
		  private final Integer[] user_id_array, profile_image_id_arr;
		  
		public MySimpleArrayAdapter(Context context, String[] thread_message_arr,
				String[] thread_username_arr, String[] topic_id_arr,
				Integer[] user_id_array, String[] date_created_array,
				Integer[] profile_image_id_arr) {
			super(context, R.layout.list_item_msgboard, thread_message_arr);
			this.context = context;
			this.thread_message_arr = thread_message_arr;
			this.thread_username_arr = thread_username_arr;
			this.topic_id_arr = topic_id_arr;
			this.user_id_array = user_id_array;
			this.date_created_array = date_created_array;
			this.profile_image_id_arr = profile_image_id_arr;

		}

		@Override
		  public View getView(final int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row view; convertView is not reused.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.list_item_msgboard, parent, false);
		    TextView firstLineTextView = (TextView) rowView.findViewById(R.id.firstLine);
		    TextView secondLineTextView = (TextView) rowView.findViewById(R.id.secondLine);
		    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

		    firstLineTextView.setText(thread_message_arr[position]);
		    secondLineTextView.setText(thread_username_arr[position] +", "+ date_created_array[position]);
		    
		    // Rows whose username matches the signed-in user take their picture from
		    // setUserProfileImg; all others pick a built-in avatar by the server's
		    // profile_image_id.
		    if (thread_username_arr[position].equals(username)){
		    	setUserProfileImg(imageView);
		    } else {
		    	imageView.setImageResource(Constants.avatars[profile_image_id_arr[position]]);
		    }
		    
		    // position is final so this listener can read it; startActivity here is the enclosing
		    // fragment's method, reachable because the adapter is an inner class.
		    imageView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					LaserAnalytics.getInstance().track("click","user profile");
					Intent intent = new Intent(context, UserProfileActivity.class);
					intent.putExtra("username", thread_username_arr[position].toString());
					startActivity(intent);
					
				}		    	
		    });
		    
		    

		    return rowView;
		  }
	
		}	
    
}
