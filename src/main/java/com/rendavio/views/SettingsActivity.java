/*
 * A settings screen with a single button that toggles the active Facebook session. Logging in also
 * starts updateFBIDTask with the Facebook user id, the app username and the access token, in that
 * order. updateView refreshes the status text and the button label from the current session, both
 * on start and after each tap.
 */
package com.rendavio.views;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;
import com.rendavio.MyApplication;
import com.rendavio.R;
import com.rendavio.tasks.updateFBIDTask;
import com.zenvovio.analytics.LaserAnalytics;

public class SettingsActivity extends Activity {
	private String TAG = "SettingsActivity";
	protected MyApplication app;
	private Button fb_login_btn;
	private TextView fb_status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		setContentView(R.layout.activity_settings);
		getActionBar().hide();

		LaserAnalytics.getInstance().activityStart(this, "YOUR_LASER_ANALYTICS_KEY");
		LaserAnalytics.getInstance().track("activity", "SettingsActivity");

		app = (MyApplication) getApplication();

		fb_status = (TextView) findViewById(R.id.fb_status);
		fb_login_btn = (Button) findViewById(R.id.fb_login_btn);
		fb_login_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// There may be no active session, so null is treated the same as a closed session.
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					LaserAnalytics.getInstance().track("click", "facebook logout");
					session.closeAndClearTokenInformation();
				} else {
					LaserAnalytics.getInstance().track("click", "facebook login");
					session = Session.openActiveSession(SettingsActivity.this);
					Log.e(TAG, "Facebook id: " + session.getUserId());
					// The id and token are read as soon as openActiveSession returns, and are
					// passed in the order id, username, token.
					new updateFBIDTask().execute(session.getUserId(), app.getUsername(), session.getAccessToken());
				}
				// Shows the session state as it is at the moment of the tap.
				updateView();
			}
		});

		updateView();
	}

	// shows whether the user is logged in with Facebook and what the button will do
	private void updateView() {
		// Uses the same open-session test as the click handler, so the label always matches what
		// the next tap will do.
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			fb_status.setText("Logged in with Facebook");
			fb_login_btn.setText("Log out of Facebook");
		} else {
			fb_status.setText("Not logged in with Facebook");
			fb_login_btn.setText("Log in with Facebook");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}

}
