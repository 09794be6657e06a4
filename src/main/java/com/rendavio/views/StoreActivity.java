/*
 * Shows a store list of the playlists of the type named in the launching intent, read from the
 * local PersistentStore, with the user's coin balance in the title. onCreate splits each Playlist
 * into parallel arrays indexed by row position, and MySimpleArrayAdapter builds each row and its
 * buy button from those arrays. Tapping the button on an unowned playlist runs
 * purchasePlaylistTask, which posts the username and playlist id to the store server off the main
 * thread. Back on the main thread it parses the JSON reply, marks the playlist purchased locally,
 * turns the button to "Owned", starts updateUserTask and lowers the shown balance. The inner
 * classes share the outer fields db, app, username, regId, user_coins, title and context.
 */
package com.rendavio.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavio.MyApplication;
import com.rendavio.PersistentStore;
import com.rendavio.R;
import com.rendavio.models.Playlist;
import com.rendavio.tasks.updateUserTask;
import com.zenvovio.analytics.LaserAnalytics;

import java.io.BufferedReader;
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
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class StoreActivity extends Activity
{    
	protected MyApplication app;
	private PersistentStore db;
    private TextView title;
    private ListView listview;
    private Button buy_btn;
    /**
     * Copy of the application's coin count taken in onCreate; after a successful purchase it is
     * lowered here and used only for the title text.
     */
    int user_coins;
    
    private String username;
    private String regId;
    private String TAG = "StoreActivity";
	Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);		
		setContentView(R.layout.activity_listview);
		getActionBar().hide();
        
		LaserAnalytics.getInstance().activityStart(this, "YOUR_ANALYTICS_APP_ID");
        LaserAnalytics.getInstance().track("activity", "StoreActivity");
		
		context = getApplicationContext();
		
		// On a new instance db is null, so the shared PersistentStore instance is fetched before
		// any query below.
		if (db == null) {
			db = PersistentStore.getInstance(context);
		}
		
		app = (MyApplication) getApplication();
		username = app.getUsername();
		regId = app.getRegId();
		user_coins = app.getCoins();
		
		title = (TextView)findViewById(R.id.title);
		// Only counts above 1 take the plural, so 5 shows "You have 5 coins" while 1 and 0 show
		// "coin".
		title.setText("You have " + user_coins + (user_coins > 1 ? " coins" : " coin"));
        
        // The "playlist_type" extra must be a numeric string; a missing extra or a non-numeric
        // value makes parseInt throw here.
        int mPlaylistType = Integer.parseInt(getIntent().getStringExtra("playlist_type"));
        List<Playlist> my_playlist_list = db.getAllPlaylists(mPlaylistType); 
        List<String> playlist_name_list = new ArrayList<String>();
        List<String> playlist_id_list = new ArrayList<String>();
        List<String> playlist_coins_list = new ArrayList<String>();
        List<Integer> playlist_purchased_list = new ArrayList<Integer>();
        List<Integer> playlist_type_list = new ArrayList<Integer>();
        
        // Index i in every list describes the same playlist, and the adapter depends on that
        // alignment when it reads each array by row position.
        for (int i = 0; i < my_playlist_list.size(); i++) {
        	Playlist playlist = my_playlist_list.get(i);
        	String playlist_name = playlist.getName();
        	int playlist_type = playlist.getType();
        	String playlist_id = String.valueOf(playlist.getId());
        	String playlist_coins = String.valueOf(playlist.getCoins());
        	int playlist_purchased = playlist.getPurchased();
        	
        	playlist_name_list.add(playlist_name);
        	playlist_id_list.add(playlist_id);
        	playlist_coins_list.add(playlist_coins);
        	playlist_purchased_list.add(playlist_purchased);
        	playlist_type_list.add(playlist_type);
        	
        }
        

        final String[] playlist_id_arr = playlist_id_list.toArray(new String[playlist_id_list.size()]);
        final String[] playlist_name_arr = playlist_name_list.toArray(new String[playlist_name_list.size()]);
        final String[] playlist_coins_arr = playlist_coins_list.toArray(new String[playlist_coins_list.size()]);
        final Integer[] playlist_purchased_arr = playlist_purchased_list.toArray(new Integer[playlist_purchased_list.size()]);
        final Integer[] playlist_type_arr = playlist_type_list.toArray(new Integer[playlist_type_list.size()]);

     // The name array backs the ArrayAdapter, so its length sets the row count, one row per
     // playlist.
     MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(StoreActivity.this, context, playlist_name_arr, playlist_id_arr, playlist_coins_arr, playlist_purchased_arr, playlist_type_arr);
     listview = (ListView) findViewById(R.id.listview);
     listview.setAdapter(adapter);
     
	    
	}
	
	@Override
    protected void onPause() {
    	super.onPause();
    	// Plays the reverse of the opening transition as the activity leaves the foreground.
    	overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
	
	/**
	 * Builds each store row from the parallel arrays at the row's position; the activity is kept
	 * so the purchase task can own its progress dialog.
	 */
	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
  		private final String[] playlist_name_arr;
  		private final String[] playlist_id_arr;
  		private final String[] playlist_coins_arr;
  		private final Integer[] playlist_purchased_arr;
  		private final Integer[] playlist_type_arr;
  		private Activity activity;
  		
  		public MySimpleArrayAdapter(Activity activity, Context context, String[] playlist_name_arr, String[] playlist_id_arr, String[] playlist_coins_arr, Integer[] playlist_purchased_arr, Integer[] playlist_type_arr) {
  			super(context, R.layout.list_item_store, playlist_name_arr);
  			this.context = context;
  			this.playlist_name_arr = playlist_name_arr;
  			this.playlist_id_arr = playlist_id_arr;
  			this.playlist_coins_arr = playlist_coins_arr;
  			this.playlist_purchased_arr = playlist_purchased_arr;
  			this.playlist_type_arr = playlist_type_arr;
  			this.activity = activity;
  		}
  		
  		@Override
  		public View getView(int position, View convertView, ViewGroup parent) {
  			// A fresh row is inflated on every call and convertView is not reused.
  			LayoutInflater inflater = (LayoutInflater) context
  					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  			
  			View rowView = inflater.inflate(R.layout.list_item_store, parent, false);
  			TextView firstLineTextView = (TextView) rowView.findViewById(R.id.firstLine);
  			TextView secondLineTextView = (TextView) rowView.findViewById(R.id.secondLine);
  			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
  			
  			firstLineTextView.setText(playlist_name_arr[position]);
  			
  			// Type 1 shows "Guess The Artist", 2 shows "Guess The Title", and any other value
  			// leaves the second line empty.
  			String playlist_type_str = "";
  			if(playlist_type_arr[position] == 1) {
  				playlist_type_str = "Guess The Artist";
  			} else if(playlist_type_arr[position] == 2) {
  				playlist_type_str = "Guess The Title";
  			}
  			secondLineTextView.setText(playlist_type_str);
  			
  			final Button buy_btn = (Button) rowView.findViewById(R.id.buy_btn);
  			// Final copy of position so the anonymous click listener can capture it.
  			final int finalPosition = position;
  			// A purchased flag of 1 means owned; any other value shows the price, for example "50
  			// coins", and wires the button to start a purchase.
  			if(playlist_purchased_arr[position] == 1) {
  				buy_btn.setBackgroundResource(R.drawable.grey_button);
  				buy_btn.setText("Owned");
  				buy_btn.setOnClickListener(new View.OnClickListener() {
  		  			@Override
  		  			public void onClick(View v) {
  		  				Toast.makeText(getApplicationContext(), "You have already purchased this playlist", Toast.LENGTH_SHORT).show();
  		  				
  		  			}
  		  		});
  			} else {
  				buy_btn.setText(playlist_coins_arr[position] + " coins");
  				
  				buy_btn.setOnClickListener(new View.OnClickListener() {
  		  			@Override
  		  			public void onClick(View v) {
  		  				LaserAnalytics.getInstance().track("click", "buy playlist btn");
  		  				// Parameters go in the order doInBackground reads them, id at params[0]
  		  				// and username at params[1]; this row's button is passed so the task can
  		  				// restyle it after success.
  		  				new purchasePlaylistTask(activity, buy_btn, playlist_coins_arr[finalPosition]).execute(playlist_id_arr[finalPosition], username);
  		  				
  		  			}
  		  		});
  			}
  			
  			imageView.setImageResource(R.drawable.ic_launcher);
  			
  			
  			
  			return rowView;
  		}
  	}
	
	/**
	 * Runs one purchase request: shows a progress dialog, posts the form in the background, then
	 * applies the server's reply to the local store and the screen.
	 */
	private class purchasePlaylistTask extends AsyncTask<String, String, String> {
		private ProgressDialog dialog;
		private int coins;
		protected Button buy_btn = null;
		
		public purchasePlaylistTask(Activity activity, Button buy_btn, String coins) {
			this.buy_btn = buy_btn;
			dialog = new ProgressDialog(activity);
			// The price string is parsed once here; a non-numeric value throws before the task
			// starts, and the parsed amount is subtracted from the balance only on success.
			this.coins = Integer.parseInt(coins);
		}
		
		@Override
        protected void onPreExecute() {
            dialog.setMessage("Please wait");
            dialog.show();
        }
		
		@Override
		protected String doInBackground(String... params) {
			// Stays empty when the response or its reading fails, since both catches below leave
			// it untouched.
			String result = "";
			String playlist_id = params[0].toString();
			String username = params[1].toString();
			// Create http client
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost("http://store.example/rendavio/playlist/purchasePlaylist/");
			
			try {
				// Form-encoded body with exactly two fields, username and playlist_id.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("username", username));
				nameValuePairs.add(new BasicNameValuePair("playlist_id", playlist_id));
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = client.execute(post);
				
				InputStream is = null;
				if (response != null) {
					try {
						HttpEntity entity = response.getEntity();
						is = entity.getContent();
					} catch (Exception e) {
						Log.e(TAG, "Error in http connection " + e.toString());
					}
				}
				
				
				// Convert response to string using String Builder
				try {
					// If no content stream was obtained, is is still null, building the reader
					// throws, the error is logged and result stays empty.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Every line gets a trailing newline, including the last one.
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();
				} catch (Exception e) {
					Log.e(TAG, "Error converting result " + e.toString());
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(dialog.isShowing()) {
				dialog.dismiss();
			}
			
			try {
				// The reply must be a JSON object holding success, error and playlist_id; if any
				// key is missing, its toString throws, the catch below swallows it and neither
				// toast nor update happens, even on success.
				Object obj = JSONValue.parse(result);
				JSONObject resultItem = (JSONObject) obj;
				String success = resultItem.get("success").toString();
				String error = resultItem.get("error").toString();
				int playlist_id = Integer.parseInt(resultItem.get("playlist_id").toString());
				
				// Success is the string "1"; the id taken from the reply, not the one sent, is the
				// one marked purchased locally.
				if(success.equals("1")) {
					Toast.makeText(getApplicationContext(), "Purchased playlist successful!", Toast.LENGTH_SHORT).show();
					
					db.setPurchased(playlist_id);
					buy_btn.setBackgroundResource(R.drawable.grey_button);
					buy_btn.setText("Owned");
					
					new updateUserTask(context, app).execute(username, regId);
					
					// The shown balance drops by this row's price, for example 100 minus 30 shows
					// "You have 70 coins".
					user_coins = user_coins - coins;
					title.setText("You have " + user_coins + (user_coins > 1 ? " coins" : " coin"));
				} else {
					// On failure the server's own error text is shown to the user.
					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				}
				
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
