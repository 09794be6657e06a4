/*
 * Lets the user choose how to play. The opponent and solo buttons both open
 * SelectGameTypeActivity, differing only in the game_id string they send ("0" or "-1"), and both
 * send an empty username. The quiz button opens StartGameActivity with no extras. Nothing is
 * returned to this screen.
 */
package com.rendavio.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.rendavio.R;
import com.zenvovio.analytics.LaserAnalytics;

public class SelectGameModeActivity extends Activity {

	private Button opponent_btn;
	private Button solo_btn;
	private Button quiz_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		setContentView(R.layout.activity_select_game_mode);
		getActionBar().hide();

		LaserAnalytics.getInstance().activityStart(this, "YOUR_LASER_ANALYTICS_KEY");
		LaserAnalytics.getInstance().track("activity", "SelectGameModeActivity");

		// against an opponent: game_id 0 with no username, the server matches one
		opponent_btn = (Button)findViewById(R.id.opponent_btn);
		opponent_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				LaserAnalytics.getInstance().track("click", "opponent mode btn");
				Intent i = new Intent(getApplicationContext(), SelectGameTypeActivity.class);
				// game_id is sent as a String, so whoever reads it must use getStringExtra and
				// parse it.
				i.putExtra("game_id", "0");
				// The username is an empty string rather than null, so a check for null will not
				// treat it as missing.
				i.putExtra("username", "");
				startActivity(i);
			}
		});

		// solo: game_id -1
		solo_btn = (Button)findViewById(R.id.solo_btn);
		solo_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				LaserAnalytics.getInstance().track("click", "solo mode btn");
				Intent i = new Intent(getApplicationContext(), SelectGameTypeActivity.class);
				i.putExtra("game_id", "-1");
				i.putExtra("username", "");
				startActivity(i);
			}
		});

		// the YouTube quiz
		quiz_btn = (Button)findViewById(R.id.quiz_btn);
		quiz_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				LaserAnalytics.getInstance().track("click", "quiz mode btn");
				// No game id or username is passed to the quiz.
				startActivity(new Intent(getApplicationContext(), StartGameActivity.class));
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Plays the reverse of the opening animation when the screen leaves.
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}

}
