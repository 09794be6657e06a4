/*
 * Shows the list of users the signed-in user follows. When the fragment starts it reads the
 * username and the local picture folder from the application object, wires row clicks to open a
 * profile screen, and runs a background task that POSTs the username to the server. On the main
 * thread, the task turns the JSON array reply into User objects and hands them to an adapter. The
 * adapter draws each row with name, tagline, points and wins. The signed-in user's row gets its
 * picture from setUserProfileImg; other rows use a built-in avatar chosen by index.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavio.Constants;
import com.rendavio.MyApplication;
import com.rendavio.R;
import com.rendavio.models.User;
import com.rendavio.views.UserProfileActivity;
import com.zenvovio.analytics.LaserAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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

public class FriendListFragment extends Fragment {

	/**
	 * Log tag, also sent as the screen name to the analytics tracker in onStart.
	 */
	private String TAG = "FriendListFragment";
	private Context context;
	protected MyApplication app;
	private String username;
	private ListView listview;
	private TextView title;
	/**
	 * Folder holding the signed-in user's own picture, saved as <username>.jpg; set in onStart.
	 */
	private File PATH;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listview_generic, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The title view is looked up here, once the fragment's view exists; its text is set later
		// in onStart.
		title = (TextView) getView().findViewById(R.id.title);
	}

	@Override
	public void onStart() {
		super.onStart();

		// onStart runs each time the fragment becomes visible, so these fields, the click listener
		// and the server fetch are all redone on every start.
		context = getActivity().getApplicationContext();
		app = (MyApplication) getActivity().getApplication();

		username = app.getUsername();
		PATH = app.getPATH();
		listview = (ListView) getView().findViewById(R.id.listview);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// record in analytics
				LaserAnalytics.getInstance().track("click", "user profile");
				// Items come from the adapter set in onPostExecute, so the clicked row's User is
				// read back from it and only its username is passed to the profile screen.
				User user = (User) parent.getItemAtPosition(position);

				Intent intent = new Intent(context, UserProfileActivity.class);
				intent.putExtra("username", user.getUsername());
				startActivity(intent);
			}
		});		

		title.setText("Following");
		// load the users this user is following
		new getFriendListTask().execute(username);

		// record in analytics
		LaserAnalytics.getInstance().track("activity", TAG);
	}

	/**
	 * Takes the username as its single parameter and returns the raw response body from the worker
	 * thread; onPostExecute parses it on the main thread, where the ListView may be touched.
	 */
	private class getFriendListTask extends AsyncTask<String , String, String >{

		@Override
		protected String doInBackground(String... params) {		
			String result = "";
			// params[0] is the username passed to execute in onStart.
			String username = params[0].toString();

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://game-server.example/rendavio/friend/getFriendList");

			try {

				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("username", username));
				// The username is sent as a form-encoded POST field, e.g. username=alice.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);
				InputStream is = null;

				try { 			
					if (response != null) {
						HttpEntity entity = response.getEntity();
						is = entity.getContent();				
					}

				} catch (Exception e) {
					Log.e(TAG, "Error in http connection "+e.toString());
				}

				try {
					// Reads the body as UTF-8 line by line, adding a newline after each line, so a
					// one-line reply [] comes back as "[]\n". If the stream is null, this throws,
					// the error is logged and result stays empty.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();

				} catch (Exception e) {
					Log.e(TAG, "Error converting result "+e.toString());
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {			
				Log.e(TAG, "Error in http connection "+e.toString());
			}


			// On any failure this is the empty string, or whatever text was read before the error.
			return result;
		}


		@Override
		protected void onPostExecute(String result){


			Log.e(TAG, result);

			List<User> user_list = new ArrayList<User>();			

			try {
				// using simple json
				Object obj = JSONValue.parse(result);
				// The reply must be a JSON array of user objects, each with user_id, username,
				// score, win_count, profile_image_id and profile_tag.
				JSONArray resultParsed = (JSONArray)obj;

				for (int i=0; i<resultParsed.size(); i++){
					JSONObject resultItem = (JSONObject)resultParsed.get(i);

					// Values go through toString and parseInt, so both JSON numbers and numeric
					// strings are accepted; a missing key or a non-integer value throws and is
					// caught below.
					int user_id = Integer.parseInt(resultItem.get("user_id").toString());
					String username = resultItem.get("username").toString();
					int score = Integer.parseInt(resultItem.get("score").toString());
					int win_count = Integer.parseInt(resultItem.get("win_count").toString());
					int profile_image_id = Integer.parseInt(resultItem.get("profile_image_id").toString());
					String profile_tag = resultItem.get("profile_tag").toString();
					
					User user = new User(user_id, username, score, win_count, profile_image_id, profile_tag);
					user_list.add(user);

				}

				// create array adapter
				MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(context, user_list);
				// Reached only if every item parsed; an exception above skips this, so the
				// ListView keeps its earlier adapter, or none.
				listview.setAdapter(adapter);			

			} catch (Exception e){
				e.printStackTrace();
			}
		}

	}

	
	/**
	 * Puts the signed-in user's picture into the given view. When the app's profile image is not
	 * "default", it decodes PATH/<username>.jpg if that file exists and otherwise leaves the view
	 * unchanged. When it is "default", it shows the built-in avatar at the index the app stores.
	 * Any exception is printed and the view keeps what it had.
	 */
	private void setUserProfileImg(ImageView profileImg) {
		try {

			if (!app.getProfileImg().equals("default")) {
				// load the user's own picture from local storage
				File outputFile = new File(PATH, username+".jpg");			
				if (outputFile.exists()) {					
					Bitmap myBitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
					profileImg.setImageBitmap(myBitmap);
				}

			} else {
				int position = app.getProfileAvatar();
				profileImg.setImageResource(Constants.avatars[position]);
			}

		} catch (Exception e){
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Adapter over the fetched users; each row uses the leaderboard item layout.
	 */
	public class MySimpleArrayAdapter extends ArrayAdapter<User> {

		private final Context context;

		public MySimpleArrayAdapter(Context context, List<User> user_list) {
			super(context, R.layout.list_item_leaderboard, user_list);
			this.context = context;			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on each call; convertView is not reused.
			View rowView = inflater.inflate(R.layout.list_item_leaderboard, parent, false);
			TextView firstLineTextView = (TextView) rowView.findViewById(R.id.firstLine);
			TextView secondLineTextView = (TextView) rowView.findViewById(R.id.secondLine);
			TextView scoreLbl = (TextView) rowView.findViewById(R.id.scoreLbl);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			
			// get relevant user
			User user = getItem(position);

			firstLineTextView.setText(user.getUsername());
			secondLineTextView.setText(user.getProfile_tag());

			// determine wins followed by "Win" or "Wins"
			String win_text = "";
			// Counts below 2 take the singular, so 0 gives "0 Win", 1 gives "1 Win" and 3 gives "3
			// Wins".
			if (user.getWin_count()<2){
				win_text = " Win";
			} else {
				win_text = " Wins";
			}	
			
			// display score			
			scoreLbl.setText(String.valueOf(user.getScore()) +" Points" +"\n " + user.getWin_count() +win_text);
			
			// get the bitmap of the user as they choose the image
			if ((user.getUsername()).equals(username)){
				// get user's images
				setUserProfileImg(imageView);				
			} else {
				// Rows whose username differs from the signed-in user's use profile_image_id as an
				// index into the built-in avatar array.
				imageView.setImageResource(Constants.avatars[(user.getProfile_image_id())]);
			}
			
			return rowView;
		}
	}



}
