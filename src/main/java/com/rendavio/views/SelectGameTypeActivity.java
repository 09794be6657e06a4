/*
 * Game-type picker: each of two buttons starts SelectGamePlaylistActivity with playlist_type "1"
 * or "2" and forwards the game_id and username this screen received, logging the click first.
 */
package com.rendavio.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.rendavio.R;
import com.zenvovio.analytics.LaserAnalytics;

public class SelectGameTypeActivity extends Activity {
	
	private Button name_artist_btn;
    private Button name_title_btn;
	   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        setContentView(R.layout.activity_select_game_type);
        getActionBar().hide();
        
        LaserAnalytics.getInstance().activityStart(this, "YOUR_LASER_ANALYTICS_KEY");
        LaserAnalytics.getInstance().track("activity", "SelectGameTypeActivity");
        
        // get the user and game
    	Intent i = getIntent();
		// Declared final so the anonymous click listeners can capture them; a missing extra is
		// null and is forwarded unchanged.
		final String game_id = i.getStringExtra("game_id");
		final String username = i.getStringExtra("username");
	        
	    name_artist_btn = (Button)findViewById(R.id.name_artist_btn);
	    name_artist_btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	            LaserAnalytics.getInstance().track("click", "name artist btn");
	            Intent i = new Intent(getApplicationContext(), SelectGamePlaylistActivity.class);
	            // "1" matches the artist label used by the playlist and opponent screens.
	            i.putExtra("playlist_type", "1");
	            i.putExtra("game_id", game_id);
	 			i.putExtra("username", username);
	  			startActivity(i);
	  		}
		});
	        
	    name_title_btn = (Button)findViewById(R.id.name_title_btn);
	    name_title_btn.setOnClickListener(new View.OnClickListener() {
	       	public void onClick(View view) {
	       	    LaserAnalytics.getInstance().track("click", "name title btn");
	            Intent i = new Intent(getApplicationContext(), SelectGamePlaylistActivity.class);
	            // "2" matches the title label used by the other screens.
	            i.putExtra("playlist_type", "2");
	            i.putExtra("game_id", game_id);
	        	i.putExtra("username", username);
	  			startActivity(i);
	  		}
		});
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Plays the mirrored pair of the animations set in onCreate.
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}

}
