/*
 * Shows the ranked leaderboard. On start it reads the signed-in user from the application object,
 * wires row clicks to open a profile, and runs a background POST. The reply is a JSON object
 * carrying the ranked array and the user's own position. The main thread numbers the entries from
 * 1 in reply order; if the signed-in user is not among them, it appends a row built from the
 * application's stored data with the server's position. The adapter then draws rank, name,
 * tagline, grouped points and wins, using setUserProfileImg for the signed-in user's row.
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
import java.text.NumberFormat;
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

public class LeaderboardFragment extends Fragment {

	private String TAG = "LeaderboardFragment";
	private Context context;
	protected MyApplication app;
	private String mUsername;
	/**
	 * Set true during parsing when any entry's username equals mUsername; reset in onStart so each
	 * new fetch starts from false.
	 */
	private boolean isNameOnList;
	private ListView listview;
	private TextView title;
	/**
	 * Built in onPostExecute and read by the click listener by row position; the adapter is given
	 * this same list.
	 */
	private List<User> user_list;	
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

		title = (TextView) getView().findViewById(R.id.title);
	}

	@Override
	public void onStart() {
		super.onStart();

		// onStart runs each time the fragment becomes visible, so the fields, listener and fetch
		// are redone on every start.
		context = getActivity().getApplicationContext();
		app = (MyApplication) getActivity().getApplication();

		mUsername = app.getUsername();
		PATH = app.getPATH();
		
		isNameOnList = false;
		listview = (ListView) getView().findViewById(R.id.listview);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// record in analytics
				LaserAnalytics.getInstance().track("click", "user profile");
				// Rows match user_list indexes one to one, including any appended row for the
				// signed-in user, so position picks the clicked user.
				String clicked_username = user_list.get(position).getUsername();

				Intent intent = new Intent(context, UserProfileActivity.class);
				intent.putExtra("username", clicked_username);
				startActivity(intent);
			}
		});		

		title.setText("Leaderboard");
		// load the leaderboard
		new getLeaderboardList().execute();


		// record in analytics
		LaserAnalytics.getInstance().track("activity", TAG);
	}



	/**
	 * Needs no parameters: the username comes from mUsername, which onStart sets before execute.
	 */
	private class getLeaderboardList extends AsyncTask<String , String, String >{

		@Override
		protected String doInBackground(String... params) {		
			String result = "";

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://game-server.example/rendavio/games/getLeaderboard2/");

			try {

				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// The signed-in username is sent so the reply can include that user's position.
				nameValuePairs.add(new BasicNameValuePair("username", mUsername));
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
					// Reads the body as UTF-8 with a newline after each line; a null stream throws
					// here, is logged, and leaves result empty.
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


			// Empty string on failure, or partial text if reading stopped midway.
			return result;
		}


		@Override
		protected void onPostExecute(String result){
			user_list = new ArrayList<User>();			

			try {
				// using simple json
				Object obj2 = JSONValue.parse(result);
				// Expects an object like {"leaderboard": [...], "position": 57}; the leaderboard
				// value is turned back into text and then parsed again as an array.
				JSONObject resultItem2 = (JSONObject)obj2;

				String response = resultItem2.get("leaderboard").toString();
				// The user's rank as reported by the server; it is used only if the user is
				// missing from the returned array.
				int user_position = Integer.parseInt(resultItem2.get("position").toString());
				
				Object obj = JSONValue.parse(response);
				JSONArray resultParsed = (JSONArray)obj;

				// Ranks come from order in the array, not from any field: the third item gets 3.
				int position = 0;
				for (int i=0; i<resultParsed.size(); i++){
					JSONObject resultItem = (JSONObject)resultParsed.get(i);

					String username = resultItem.get("username").toString();
					int id = Integer.parseInt(resultItem.get("id").toString());
					int score = Integer.parseInt(resultItem.get("score").toString());
					int profile_image_id = Integer.parseInt(resultItem.get("profile_image_id").toString());
					String profile_tag = resultItem.get("profile_tag").toString();
					int win_count = Integer.parseInt(resultItem.get("win_count").toString());
					
					// Matching uses an exact, case-sensitive comparison of usernames.
					if (mUsername.equals(username)){
						isNameOnList = true;
					}

					position = position+1;
					
					User user = new User(id, username, score, win_count, profile_image_id, profile_tag);
					user.setLeaderboard_position(position);
					user_list.add(user);
				}
				
				// E.g. if the array holds 10 users and the signed-in user is not one of them, an
				// 11th row such as "57. alice" is added. Its id, score, win count, avatar and
				// tagline come from the application's stored values.
				if (!isNameOnList){
					// append the current user with their own ranking
					User user = new User(app.getUser_id(), app.getUsername(), app.getScore(), app.getWin_count(), app.getProfileAvatar(), app.getUser_tagline());
					user.setLeaderboard_position(user_position);
					user_list.add(user);
					
				}

				// create array adapter
				MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(context, user_list);
				// An exception anywhere above skips this line, so the ListView keeps its previous
				// adapter, or none.
				listview.setAdapter(adapter);			

			} catch (Exception e){
				e.printStackTrace();
			}
		}

	}

	
	/**
	 * Shows the signed-in user's picture. If the app's profile image is not "default", it decodes
	 * PATH/<mUsername>.jpg when that file exists; otherwise it uses the stored avatar index.
	 * Errors are printed and the view is left unchanged.
	 */
	private void setUserProfileImg(ImageView profileImg) {
		try {

			if (!app.getProfileImg().equals("default")) {
				// load the user's own picture from local storage
				File outputFile = new File(PATH, mUsername+".jpg");			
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
	
	public class MySimpleArrayAdapter extends ArrayAdapter<User> {

		private final Context context;
		/**
		 * Holds the list passed in; getView reads users from it by position rather than through
		 * getItem.
		 */
		private final List<User> user_list;		

		public MySimpleArrayAdapter(Context context, List<User> user_list) {
			super(context, R.layout.list_item_leaderboard, user_list);
			this.context = context;
			this.user_list = user_list;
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

			// First line is rank then name, e.g. "3. alice".
			firstLineTextView.setText(user_list.get(position).getLeaderboard_position()+ ". " +user_list.get(position).getUsername());			
			secondLineTextView.setText(user_list.get(position).getProfile_tag());

			// determine wins followed by "Win" or "Wins"
			String win_text = "";
			// Counts below 2 take the singular: 1 gives "1 Win", 4 gives "4 Wins".
			if (user_list.get(position).getWin_count()<2){
				win_text = " Win";
			} else {
				win_text = " Wins";
			}	

			// Default-locale integer format groups digits, e.g. 12345 becomes "12,345" where
			// commas are the separator.
			NumberFormat nf = NumberFormat.getIntegerInstance();
			String thousandSeparatedText = nf.format((user_list.get(position).getScore()));
			
			scoreLbl.setText(thousandSeparatedText +" Points" +"\n " + user_list.get(position).getWin_count() +win_text);

			
			// get the bitmap of the user as they choose the image
			if ((user_list.get(position).getUsername()).equals(mUsername)){
				// get user's images
				setUserProfileImg(imageView);
			} else {
				// Other users' rows use profile_image_id as an index into the built-in avatar
				// array.
				imageView.setImageResource(Constants.avatars[user_list.get(position).getProfile_image_id()]);
			}

			return rowView;
		}
	}



}
