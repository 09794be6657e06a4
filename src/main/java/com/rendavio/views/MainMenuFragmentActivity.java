/*
 * The main menu. Four buttons swap a section fragment into one container, and every swap clears
 * the back stack first. On launch, a user with no stored username must pick one in a dialog that
 * cannot be cancelled before any section is shown. userLogout forgets the username, clears the
 * container and asks again. current_fragment is the state that showFragment and userLogout share.
 * showTutorialDialog is public and is not called from this class.
 */
package com.rendavio.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rendavio.MyApplication;
import com.rendavio.R;
import com.rendavio.fragments.FriendListFragment;
import com.rendavio.fragments.LeaderboardFragment;
import com.rendavio.fragments.MainFragment;
import com.rendavio.fragments.MessageBoardFragment;
import com.zenvovio.analytics.LaserAnalytics;

public class MainMenuFragmentActivity extends Activity {

	private String TAG = "MainMenuFragmentActivity";

	protected MyApplication app;

	private FragmentManager fragmentManager;
	/**
	 * Holds the fragment that showFragment placed most recently, so that userLogout can remove it.
	 */
	private Fragment current_fragment = null;

	// views
	private Button games_btn;
	private Button leaderboard_btn;
	private Button following_btn;
	private Button boards_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);
		getActionBar().hide();

		LaserAnalytics.getInstance().activityStart(this, "YOUR_LASER_ANALYTICS_KEY");
		LaserAnalytics.getInstance().track("activity", TAG);
		LaserAnalytics.getInstance().init();

		app = (MyApplication) getApplication();
		fragmentManager = getFragmentManager();

		games_btn = (Button) findViewById(R.id.games_btn);
		games_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LaserAnalytics.getInstance().track("click", "games btn");
				// Each tap builds a new MainFragment, so the section starts fresh.
				showFragment(new MainFragment());
			}
		});

		leaderboard_btn = (Button) findViewById(R.id.leaderboard_btn);
		leaderboard_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LaserAnalytics.getInstance().track("click", "leaderboard btn");
				showFragment(new LeaderboardFragment());
			}
		});

		following_btn = (Button) findViewById(R.id.following_btn);
		following_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LaserAnalytics.getInstance().track("click", "following btn");
				showFragment(new FriendListFragment());
			}
		});

		boards_btn = (Button) findViewById(R.id.boards_btn);
		boards_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LaserAnalytics.getInstance().track("click", "message boards btn");
				showFragment(MessageBoardFragment.getInstance());
			}
		});

		// the fragments post the username, so a new user picks one first
		String username = app.getUsername();
		if (username == null || username.length() == 0) {
			askUsername();
		} else {
			showFragment(new MainFragment());
		}
	}

	// shows one section in the container; the message board fragments put their own screens
	// on the back stack, so those are dropped first
	private void showFragment(Fragment fragment) {
		// Passing a null name with INCLUSIVE pops every entry on the back stack.
		fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// replace is not added to the back stack, so pressing back leaves the activity instead of
		// returning to the previous section.
		ft.replace(R.id.main_fragment_container, fragment);
		ft.commit();
		current_fragment = fragment;
	}

	private void askUsername() {
		// A new field is made on every call, so a repeated prompt starts empty.
		final EditText username_txt = new EditText(this);
		username_txt.setSingleLine(true);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Welcome");
		alertDialog.setMessage("Please choose a username");
		alertDialog.setView(username_txt);
		// The user cannot dismiss the dialog with back. OK is the only way to close it.
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String username = username_txt.getText().toString().trim();
				// The text is trimmed first, so a name made only of spaces counts as empty and
				// opens a new dialog.
				if (username.length() == 0) {
					Toast.makeText(getApplicationContext(), "Please enter a username", Toast.LENGTH_SHORT).show();
					askUsername();
				} else {
					// The name is written to SharedPreferences at once, so later launches go
					// straight to MainFragment.
					app.setUsername(username);
					LaserAnalytics.getInstance().track("click", "username set");
					showFragment(new MainFragment());
				}
			}
		});
		alertDialog.show();
	}

	public void showTutorialDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Both answers mark the tutorial as shown, so either choice counts as having seen
				// the prompt.
				app.setTutorialShown(true);
				LaserAnalytics.getInstance().track("click", "tutorial yes");
				Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
				startActivity(intent);
			}
		});
		alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				app.setTutorialShown(true);
				LaserAnalytics.getInstance().track("click", "tutorial no");
				Intent intent = new Intent(getApplicationContext(), SelectGameModeActivity.class);
				startActivity(intent);
			}
		});
		alertDialog.setMessage("Would you like to see how to play first?");
		alertDialog.setTitle("Tutorial");
		alertDialog.show();
	}

	// server code 400: forget this user and ask for a username again
	public void userLogout() {
		// Storing null removes the key, so getUsername returns null until a new name is chosen.
		app.setUsername(null);
		fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// Without this removal, the old section would stay visible behind the username dialog.
		if (current_fragment != null) {
			fragmentManager.beginTransaction().remove(current_fragment).commit();
			current_fragment = null;
		}
		askUsername();
	}
}
