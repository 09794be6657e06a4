/*
 * Shows who the opponent is in a game, with name, avatar and game type, plus a start button that
 * opens LoadGameActivity. It has two entry paths: when the extras contain "gcm_notify", the
 * details come from the extras and the full game is fetched from the server by getGameTask;
 * otherwise the game is read from PersistentStore by game_id. The start button stays hidden while
 * game is null. onPostExecute builds the Game, saves it with db.setGame and reveals the button.
 * The task and onCreate share game, db and start_game_btn.
 */
package com.rendavio.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendavio.Constants;
import com.rendavio.MyApplication;
import com.rendavio.PersistentStore;
import com.rendavio.R;
import com.rendavio.models.Game;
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

public class ShowGameOpponent extends Activity {

	private String TAG = "ShowGameOpponent";
	
	protected MyApplication app;
	
	Context context;
	
	// my db instance
	private PersistentStore db;
	
	// views
	TextView opponentNameLbl;
    private Button start_game_btn;
    private ImageView profileImg;
    
    // data to be passed to the game
    Game game = null;
    int game_id = 0;
    int playlistType = 0;
    String opponentName = null;
    int playlist_id = 0;
    int opponent_id;
    int opponent_profile_image_id;
    private String username;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        setContentView(R.layout.activity_show_game_opponent);
        getActionBar().hide();
        
        context = getApplicationContext();
        app = (MyApplication)getApplication();
		// The username from the application is the one sent to the server when fetching the game.
		username = app.getUsername();
		
		LaserAnalytics.getInstance().activityStart(this, "YOUR_LASER_ANALYTICS_KEY");
	    LaserAnalytics.getInstance().track("activity", "ShowGameOpponent");
		
	    // Database
		if(db == null) db = PersistentStore.getInstance(context);
        
        // get the game_id
        final Intent intent = getIntent();
        
        // check to see if GCM notification started activity
        Bundle extras = intent.getExtras();
		// With no extras at all, every field keeps its default (0 or null), game stays null, the
		// button is hidden and avatar index 0 is shown.
		if(extras != null){
			if(extras.containsKey("gcm_notify")){
				LaserAnalytics.getInstance().track("click", "gcm notification");
				// Notification extras arrive as strings and are parsed here; a missing or
				// non-numeric value throws NumberFormatException.
				playlistType = Integer.parseInt(extras.getString("playlist_type"));
				opponentName = extras.getString("opponent_name");
				game_id = Integer.parseInt(extras.getString("game_id"));
				
				// execute returns at once; onPostExecute runs later on the UI thread, after
				// onCreate has hidden the button, and it shows the button again. Exceptions from
				// starting the task are discarded.
				try { new getGameTask().execute(username, String.valueOf(game_id)); }
		        catch (Exception e) { }
				
				opponent_profile_image_id = Integer.parseInt(extras.getString("opponent_profile_image_id"));
			}
			else{
				// Local path: both ids are parsed from string extras, and the game for game_id
				// must already be in the store because its getters are called directly.
				game_id = Integer.parseInt(intent.getStringExtra("game_id"));
				opponent_profile_image_id = Integer.parseInt(intent.getStringExtra("opponent_profile_image_id"));
				game = db.get_game(game_id);
				playlistType = game.getPlaylist_type();
				opponentName = game.getOpponent_name();
				playlist_id = game.getPlaylist_id();
			}
		}
		
		// Captured as a final string for the start button's listener; game_id has been set by
		// either path before this point.
		final String game_id_str = String.valueOf(game_id);
        
        // fill out the view components
 		String playlistTypeLbl = "";
 		// Type 1 shows "Guess the Artist/Band", 2 shows "Guess the Title", and any other value
 		// leaves the label empty.
 		switch (playlistType){
        case 1:
            playlistTypeLbl = "Guess the Artist/Band";
            break;
        case 2:
            playlistTypeLbl = "Guess the Title";
            break;      
		}
		
 		// game type label
 		TextView gameTypeLbl = (TextView)findViewById(R.id.gameTypeLbl);
 		gameTypeLbl.setText(playlistTypeLbl);
 		
 		// opponent name label
 		TextView opponentNameLbl = (TextView)findViewById(R.id.opponentNameLbl);
 		opponentNameLbl.setText(opponentName);
        
        // opponent profile image
	    profileImg = (ImageView)findViewById(R.id.profileImg);
	    // The image id is an index into Constants.avatars and must be within its bounds, or
	    // ArrayIndexOutOfBoundsException is thrown.
	    profileImg.setImageResource(Constants.avatars[opponent_profile_image_id]);
	    
	    start_game_btn = (Button)findViewById(R.id.start_game_btn);
	    // On the notification path game is still null here, so the button starts hidden until the
	    // fetch succeeds.
	    if(game==null){
	    	start_game_btn.setVisibility(View.GONE);
	    }
	    else{
	    	start_game_btn.setVisibility(View.VISIBLE);
	    }
	    // Forwards only game_id and playlist_type; finish removes this screen so going back does
	    // not return here.
	    start_game_btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	            Intent i = new Intent(getApplicationContext(), LoadGameActivity.class);
	            i.putExtra("game_id", game_id_str);
	            i.putExtra("playlist_type", String.valueOf(playlistType));
	  			startActivity(i);
	  			finish();
	  		}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}
	
	// background task that fetches the game from the server
    private class getGameTask extends AsyncTask<String, String, String> {
    	  
        public getGameTask() {
        	
        }

        @Override
        protected String doInBackground(String... params) {
        	String result = "";
			try {
				String username = params[0].toString();
				String game_id = params[1].toString();
				
				HttpClient httpclient = new DefaultHttpClient();
	 			HttpPost httppost = new HttpPost("http://game-server.example/rendavio/games/getGame");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("username", username));
				nameValuePairs.add(new BasicNameValuePair("game_id", game_id));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				
				// Stays null if the response or its entity cannot be read; building the reader
				// then fails, the error is logged and result remains empty.
				InputStream is = null;

				if(response != null){
					try{
						HttpEntity entity = response.getEntity();
				        is = entity.getContent();
					}catch(Exception e){
						Log.e(TAG, "Error in http connection "+e.toString());
					}
				}
		
				//convert response to string
				try{
					BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
					StringBuilder sb = new StringBuilder();
		        	String line = null;
		            
		            while ((line = reader.readLine()) != null){
		            	// Each line is re-terminated with a newline, so the returned text ends
		            	// with "\n".
		            	sb.append(line + "\n");
		            }
		            is.close();
		            result = sb.toString();
				}catch(Exception e){
					Log.e(TAG, "Error converting result "+e.toString());
				}
	    	}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				Log.e(TAG, "Error in http connection "+e.toString());
	        }
	        
	        return result;
        }

        /**
         * Runs on the UI thread; it expects a JSON object carrying every key read below. A missing
         * key, a non-numeric value or an empty result throws before the Game is built, and the
         * exception is printed, leaving game null and the button hidden.
         */
        protected void onPostExecute(String result){ 
        	try {
        		Object resultObj = JSONValue.parse(result);
    			JSONObject resultItem = (JSONObject) resultObj;
    			int game_id = Integer.parseInt(resultItem.get("game_id").toString());
  				int playlist_id = Integer.parseInt(resultItem.get("playlist_id").toString());
  				int player_id = Integer.parseInt(resultItem.get("player_id").toString());
  				int player_profile_image_id = Integer.parseInt(resultItem.get("player_profile_image_id").toString());
  				String player_name = resultItem.get("player_name").toString();
  				int player_score = Integer.parseInt(resultItem.get("player_score").toString());
  				int opponent_id = Integer.parseInt(resultItem.get("opponent_id").toString());
  				String opponent_name = resultItem.get("opponent_name").toString();
  				int opponent_profile_image_id = Integer.parseInt(resultItem.get("opponent_profile_image_id").toString());
  				int opponent_score = Integer.parseInt(resultItem.get("opponent_score").toString());
  				int playlist_type = Integer.parseInt(resultItem.get("playlist_type").toString());
  				// The playlist items are kept as the raw string the server sent.
  				String playlist_item_list = resultItem.get("playlist_item_list").toString();
  				int turn = Integer.parseInt(resultItem.get("turn").toString());
  				
  				game = new Game(game_id, playlist_id, player_id, player_profile_image_id, player_name, player_score, 
  						opponent_id, opponent_profile_image_id, opponent_name, opponent_score, playlist_type, turn, playlist_item_list);
  				
  				// The fetched game is stored locally before the start button is revealed.
  				db.setGame(game);
  				start_game_btn.setVisibility(View.VISIBLE);
        	}
			catch (Exception e) { e.printStackTrace(); }		
        }
    }
}
