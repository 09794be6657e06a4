/*
 * Shows a player profile with score, win count, win ratio, tagline and avatar, either for the
 * signed-in user or for another player named by the "username" intent extra. onCreate decides
 * which case applies and wires the click handlers, then starts background tasks. Each task posts
 * form fields to the game server and applies the reply to the views in onPostExecute. On the
 * user's own profile, the stat panels share a Facebook post, avatar and tagline can be edited, and
 * both are saved together through UpdateProfile from the shared fields profile_image_position and
 * profile_tag. uiHelper is passed every lifecycle callback so Facebook dialog results reach this
 * screen.
 */
package com.rendavio.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.rendavio.Constants;
import com.rendavio.MyApplication;
import com.rendavio.R;
import com.rendavio.tasks.PostTask;
import com.rendavio.tasks.updateUserTask;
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
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Profile screen; a profile is read-only unless isUser is true, and only a profile of another
 * player shows the friend and challenge buttons.
 */
public class UserProfileActivity extends Activity {
	/**
	 * Application object, read here for the signed-in user's name, registration id, avatar choice,
	 * custom image flag, referral code, share count and image directory.
	 */
	protected MyApplication app;

	private Context context;
	private String TAG = "USER_PROFILE_ACTIVITY";
	/**
	 * Player whose profile is on screen; every server call uses this name except the friend calls,
	 * which pair it with app_username.
	 */
	private String username;
	private String app_username;
	private ProgressDialog mProgressDialog;
	private String score;
	private String win_ratio;
	/**
	 * score, win_ratio and win_count stay null until getUserTask parses the server reply, and the
	 * share texts are built from them at click time.
	 */
	private String win_count;
	private TextView score_lbl;
	private TextView win_ratio_lbl;
	private TextView win_count_lbl;
	private Button remove_friend_btn;
	private Button add_friend_btn;
	private Button challenge_btn;
	/**
	 * True when the profile on screen is the signed-in user's own; it gates sharing, the avatar
	 * picker and tagline editing, and decides whether the friend status check runs.
	 */
	private boolean isUser = false;
	private LinearLayout myScore;
	private LinearLayout myPlaylist;
	private LinearLayout myCoins;
	private ImageView profileImg;
	private TextView usernameLbl;
	private File PATH;
	/**
	 * Request code for the avatar picker, matched in onActivityResult so other results, such as
	 * Facebook dialog replies, are not treated as an avatar choice.
	 */
	private final int SELECT_AVATAR_ACTIVITY = 0x63;
	/**
	 * Index into Constants.avatars, sent as profile_image_id with every UpdateProfile; it stays 0
	 * until refreshProfileImg takes the default-avatar branch or the picker returns a choice.
	 */
	private int profile_image_position = 0;
	/**
	 * Tagline resent with every UpdateProfile, so an avatar change keeps the current tagline; it
	 * is filled from the server by getUserTask and from the edit dialog.
	 */
	private String profile_tag = "";
	private int konami_counter = 0;
	private TextView user_bio;
	/**
	 * Facebook lifecycle helper; it must receive onCreate, onResume, onPause, onDestroy,
	 * onSaveInstanceState and onActivityResult so pending share dialogs are tracked.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Registration id passed to updateUserTask after the user's first share.
	 */
	private String regId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_open_translate,
				R.anim.activity_close_scale);
		setContentView(R.layout.activity_user_profile);

		getActionBar().hide();

		context = getApplicationContext();

		// No session status callback is given, so session changes are not observed here; the
		// helper is used only to track pending dialog calls.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);

		LaserAnalytics.getInstance().activityStart(this, "YOUR_LASER_ANALYTICS_APP_ID");
		LaserAnalytics.getInstance().track("activity", "UserProfileActivity");

		score_lbl = (TextView) findViewById(R.id.score_lbl);
		win_count_lbl = (TextView) findViewById(R.id.win_count_lbl);
		win_ratio_lbl = (TextView) findViewById(R.id.win_ratio_lbl);
		usernameLbl = (TextView) findViewById(R.id.username);
		user_bio = (TextView) findViewById(R.id.user_bio);
		profileImg = (ImageView) findViewById(R.id.profileImg);

		app = ((MyApplication) getApplication());
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// Starts by assuming the user's own profile; an extra naming a different player switches
		// username and clears isUser below.
		app_username = app.getUsername();
		username = app.getUsername();
		isUser = true;
		regId = app.getRegId();

		if (extras != null) {
			// checks if the app user = the username selected
			if (extras.containsKey("username")) {
				// An extra equal to the user's own name leaves isUser true, so opening oneself
				// from a list still allows editing.
				if (!username.equals(extras.getString("username"))) {
					username = extras.getString("username");
					isUser = false;
				}
			}
		}

		myScore = (LinearLayout) findViewById(R.id.myScore);
		myScore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isUser) {
					shareFBDialog("I've scored "
							+ score
							+ " points on RendaVio! See if you can beat mine!");
					LaserAnalytics.getInstance().track("click", "share points");
				}
			}
		});

		myCoins = (LinearLayout) findViewById(R.id.myCoins);
		myCoins.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isUser) {
					shareFBDialog("I've won "
							+ win_count
							+ " games on RendaVio! Dare for a challenge?");
					LaserAnalytics.getInstance().track("click",
							"share win count");
				}
			}
		});

		myPlaylist = (LinearLayout) findViewById(R.id.myPlaylist);
		myPlaylist.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isUser) {
					shareFBDialog("I win " + win_ratio
							+ "% of the games I played on RendaVio! Challenge me!");
					LaserAnalytics.getInstance().track("click",
							"share win ratio");
				}
			}
		});

		usernameLbl.setText(username);

		// Blocks the screen until the profile fetch returns; getUserTask.onPostExecute dismisses
		// it.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Please wait");
		mProgressDialog.show();

		new getUserTask().execute(username);

		add_friend_btn = (Button) findViewById(R.id.add_friend_btn);
		remove_friend_btn = (Button) findViewById(R.id.remove_friend_btn);
		challenge_btn = (Button) findViewById(R.id.challenge_btn);

		// Friend status is only asked for other players; both friend buttons keep their layout
		// visibility until checkFriendStatus answers.
		if (!isUser) {
			new checkFriendStatus().execute(app_username, username);
			challenge_btn.setVisibility(View.VISIBLE);
		}

		// Add and remove send the same request with a different action word; changeFriendStatus
		// swaps the two buttons according to the server's reply code.
		add_friend_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new changeFriendStatus().execute(app_username, username, "add");
			}
		});

		challenge_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LaserAnalytics.getInstance().track("click", "challenge button");
				// Passes game_id "0" together with the opponent's name to the game type screen.
				Intent intent = new Intent(getApplicationContext(),
						SelectGameTypeActivity.class);
				intent.putExtra("game_id", "0");
				intent.putExtra("username", username);
				startActivity(intent);
			}
		});

		remove_friend_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new changeFriendStatus().execute(app_username, username,
						"remove");
			}
		});

		// Directory where a custom profile picture is stored as <username>.jpg; refreshProfileImg
		// needs it, so it is set before the first refresh below.
		PATH = app.getPATH();

		profileImg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isUser) {
					LaserAnalytics.getInstance().track("click",
							"profile - profile image");
					Intent intent = new Intent(getApplicationContext(),
							SelectAvatarActivity.class);
					// The chosen avatar comes back in onActivityResult under
					// SELECT_AVATAR_ACTIVITY as the "position" extra.
					startActivityForResult(intent, SELECT_AVATAR_ACTIVITY);
				}
			}
		});

		LinearLayout profileBar = (LinearLayout) findViewById(R.id.profileBar);
		profileBar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isUser) {
					showEditBioBox();
				}
			}
		});

		// Shows the locally known avatar at once; getUserTask later replaces it with the server's
		// avatar index when its reply parses.
		refreshProfileImg(isUser);
	}

	/**
	 * Uses the native share dialog when the Facebook app can show it, and otherwise the web feed
	 * dialog, which needs an open session. Both paths add the user's referral code to the link and
	 * the current time to the picture URL, so each post carries a distinct picture URL.
	 */
	private void shareFBDialog(String description) {
		// Publish the post using the Share Dialog
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(),
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			Toast.makeText(getApplicationContext(),
					"Loading Facebook Share", Toast.LENGTH_SHORT).show();
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
					this)
					.setLink(
							"https://www.share.example/?r="
									+ app.getReferral_code())
					.setCaption("Music Video Challenge For KPop Fans")
					.setPicture(
							"http://share.example/site/images/facebook_post_image.png?fbrefresh="
									+ System.currentTimeMillis())
					.setDescription(description).setName("RendaVio").build();

			// Registers the pending call so its result, routed through onActivityResult, reaches
			// the callback that calls updateUserFacebookShare.
			uiHelper.trackPendingDialogCall(shareDialog.present());

		} else {// Fallback. For example, publish the post using the Feed
				// Dialog
			publishFeedDialog(description);
		}
	}

	// published using fb web fallback
	private void publishFeedDialog(String description) {
		// The feed dialog posts through the active session, so without an open one the user is
		// sent to login in Settings instead.
		Session session = Session.getActiveSession();
		boolean isSessionOpen = (session != null && session.isOpened());

		if (!isSessionOpen) {
			Toast.makeText(getApplicationContext(),
					"Please Login With Facebook First!", Toast.LENGTH_SHORT)
					.show();
			showErrorFBNotFoundDialog();
		} else {
			try {
				Bundle params = new Bundle();
				params.putString("name", "RendaVio");
				params.putString("caption", "Music Video Challenge For KPop Fans");
				params.putString("description", description);
				params.putString("link",
						"https://www.share.example/?r="
								+ app.getReferral_code());
				params.putString("picture",
						"http://share.example/site/images/facebook_post_image.png?fbrefresh="
								+ System.currentTimeMillis());

				WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this,
						Session.getActiveSession(), params))
						.setOnCompleteListener(new OnCompleteListener() {

							@Override
							public void onComplete(Bundle values,
									FacebookException error) {
								// The outcome is read from the reply: a post_id means posted, no
								// post_id means Cancel was pressed, a cancel exception means the
								// dialog was closed, and any other error is reported as a failed
								// post.
								if (error == null) {
									// When the story is posted, record the
									// share.
									final String postId = values
											.getString("post_id");
									if (postId != null) {
										// Only this branch counts as a successful share, matching
										// the "post" gesture handled in onActivityResult.
										updateUserFacebookShare();
									} else {
										// User clicked the Cancel button
										Toast.makeText(getApplicationContext(),
												"Publish cancelled",
												Toast.LENGTH_SHORT).show();
										LaserAnalytics.getInstance().track(
												"click",
												"cancel facebook share");
									}
								} else if (error instanceof FacebookOperationCanceledException) {
									// User clicked the "x" button
									Toast.makeText(getApplicationContext(),
											"Publish cancelled",
											Toast.LENGTH_SHORT).show();
									LaserAnalytics.getInstance().track("click",
											"cancel facebook share");
								} else {
									// Generic, ex: network error
									Toast.makeText(getApplicationContext(),
											"Error posting story",
											Toast.LENGTH_SHORT).show();
								}
							}

						}).build();
				feedDialog.show();
			} catch (Exception e) {
				// Any failure while building or showing the dialog is printed and the share is
				// dropped without a message to the user.
				e.printStackTrace();
			}

		}
	}

	/**
	 * Edits the tagline in a text box. AlertDialog buttons dismiss the dialog on click, so a
	 * rejected entry closes it too and the user has to open it again.
	 */
	private void showEditBioBox() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// Setting Dialog Title
		alertDialog.setTitle("Enter a Tagline");

		final EditText input = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		alertDialog.setView(input);

		// Setting Positive "Save" Button
		alertDialog.setPositiveButton("Save",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String tagline = input.getText().toString();
						// Accepts 1 to 40 characters; for example, "Top fan" (7) is saved, while
						// an empty or 41-character entry only shows a toast.
						if (tagline.length() == 0) {
							Toast.makeText(getApplicationContext(),
									"Please enter a tagline", Toast.LENGTH_LONG)
									.show();
						} else if (tagline.length() > 40) {
							Toast.makeText(getApplicationContext(),
									"Please keep it short", Toast.LENGTH_LONG)
									.show();
						} else {
							// The field, the label and the app's copy are updated before the
							// upload, so the new tagline shows even if the server call fails.
							profile_tag = tagline;
							user_bio.setText(tagline);
							app.setUser_tagline(tagline);

							// Sends the current avatar index with the new tagline; for example,
							// position 3 and "Top fan" give ("3", "Top fan", username).
							new UpdateProfile().execute(
									String.valueOf(profile_image_position),
									profile_tag, username);
							LaserAnalytics.getInstance().track("click",
									"change profile tagline");

							dialog.cancel();
						}
					}
				});
		// Setting Negative "Cancel" Button
		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * A profile image value other than "default" means a custom picture file is used, loaded from
	 * PATH if it exists and left unchanged otherwise. "default" means a built-in avatar, whose
	 * index is also kept for later uploads. Errors, such as a null value, are printed and the view
	 * is left as it is.
	 */
	private void refreshProfileImg(boolean isUser) {
		if (isUser) {
			try {
				if (!app.getProfileImg().equals("default")) {
					File outputFile = new File(PATH, username + ".jpg");
					if (outputFile.exists()) {
						Bitmap myBitmap = BitmapFactory
								.decodeFile(outputFile.getAbsolutePath());
						profileImg.setImageBitmap(myBitmap);
					}
				} else {
					int position = app.getProfileAvatar();
					profileImg.setImageResource(Constants.avatars[position]);
					profile_image_position = position;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();

		// Android calls onActivityResult before onResume, so a just-picked avatar is already
		// stored through app.setProfileAvatar when this re-reads it.
		if (isUser) {
			refreshProfileImg(isUser);
		}
	}

	/**
	 * Offers a single button to Settings, where the user can log in with Facebook.
	 */
	private void showErrorFBNotFoundDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setNeutralButton("Go to Settings",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getApplicationContext(),
								SettingsActivity.class);
						startActivity(intent);
					}
				});
		alertDialog.setMessage("Please login with Facebook first");
		alertDialog.setTitle("Facebook Login Required");
		alertDialog.show();
	}

	// 1st time dialog message
	private void showMessageDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setNeutralButton("Go to My Playlists",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getApplicationContext(),
								MyPlaylistActivity.class);
						startActivity(intent);
					}
				});
		alertDialog.setMessage("Here's a special playlist for you!");
		alertDialog.setTitle("Thanks for Sharing");
		alertDialog.show();
	}

	/**
	 * Called by both share paths after a confirmed post. It always reports the share to the
	 * server, posting {"action":"user_post_facebook","value":"true"} for this username.
	 */
	public void updateUserFacebookShare() {
		LaserAnalytics.getInstance().track("click", "facebook share successful");

		JSONObject obj = new JSONObject();
		obj.put("action", "user_post_facebook");
		obj.put("value", "true");

		String jsonString = obj.toJSONString();
		new PostTask().execute("Fbsharing/update", username, jsonString);

		// check if user shared before
		if (app.getFbshare_count() == 0) {
			showMessageDialog();
			new updateUserTask(context, app).execute(username, regId);
		}

		Toast.makeText(getApplicationContext(),
				"Facebook Post Shared Successfully!", Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Must run for every result so the helper can complete tracked native share dialogs; the
		// avatar handling below runs afterwards for its own request code.
		uiHelper.onActivityResult(requestCode, resultCode, data,
				new FacebookDialog.Callback() {
					@Override
					public void onError(
							FacebookDialog.PendingCall pendingCall,
							Exception error, Bundle data) {
						Log.e("Activity",
								String.format("Error: %s", error.toString()));
					}

					@Override
					public void onComplete(
							FacebookDialog.PendingCall pendingCall, Bundle data) {
						String gesture = FacebookDialog
								.getNativeDialogCompletionGesture(data);
						// A "post" gesture is the native dialog's confirmation; any other gesture
						// is treated as a cancel.
						if (gesture.equals("post")) {
							updateUserFacebookShare();
						} else {
							Toast.makeText(getApplicationContext(),
									"facebook share cancelled",
									Toast.LENGTH_SHORT).show();
							LaserAnalytics.getInstance().track("click",
									"cancel facebook share");
						}
					}
				});

		int position;
		switch (requestCode) {
		case SELECT_AVATAR_ACTIVITY:
			if (resultCode == RESULT_OK) {
				// A missing "position" extra falls back to 0; the value indexes Constants.avatars,
				// so it must be within that array.
				position = data.getIntExtra("position", 0);
				profileImg.setImageResource(Constants.avatars[position]);
				// The choice is stored in the app, shown at once, kept for later uploads and sent
				// with the current tagline; for example, position 5 sends ("5", profile_tag,
				// username).
				app.setProfileAvatar(position);
				Log.e(TAG, "" + position);
				profile_image_position = position;
				new UpdateProfile().execute(
						String.valueOf(profile_image_position), profile_tag,
						username);
				LaserAnalytics.getInstance()
						.track("click", "change profile image");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
		// Sets the closing animation, the reverse of the one set in onCreate.
		overridePendingTransition(R.anim.activity_open_scale,
				R.anim.activity_close_translate);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the helper save its pending dialog call so it can be completed after the activity
		// is recreated.
		uiHelper.onSaveInstanceState(outState);
		overridePendingTransition(R.anim.activity_open_scale,
				R.anim.activity_close_translate);
	}

	/**
	 * Saves avatar index and tagline for a user. The params are, in order, profile_image_id,
	 * profile_tag and username. The reply body is returned as text and only logged, so the UI
	 * never waits for or reflects the result.
	 */
	private class UpdateProfile extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			String profile_image_id = params[0].toString();
			String profile_tag = params[1].toString();
			String username = params[2].toString();

			HttpClient client = new DefaultHttpClient();

			HttpPost post = new HttpPost("http://api.example/app/user/"
					+ "updateprofile");

			try {
				// add request parameters or form parameters
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair("profile_image_id",
						profile_image_id));
				nameValuePairs
						.add(new BasicNameValuePair("profile_tag", profile_tag));
				nameValuePairs.add(new BasicNameValuePair("username", username));

				// Sends the three values as a URL-encoded form body.
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// execute the post request
				HttpResponse response = client.execute(post);
				// If reading the entity fails, is stays null, the reader below throws, the error
				// is logged and result stays "".
				InputStream is = null;
				if (response != null) {
					try {
						// extract the json string from the post request
						HttpEntity entity = response.getEntity();
						is = entity.getContent();
					} catch (Exception e) {
						Log.e(TAG, "Error in http connection " + e.toString());
					}
				}
				// rebuild the string
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					// readLine drops line endings, so each line gets "\n" added back and the
					// result ends with a newline.
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();
				} catch (Exception e) {
					Log.e(TAG, "Error converting result " + e.toString());
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				Log.e(TAG, "Error in http connection " + ex.toString());
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.e(TAG, "Updated Profile " + result);

		}

	}

	/**
	 * Follows or unfollows a player. The params are the user's name, the other player's name and
	 * "add" or "remove". It returns the raw reply text, or "" when the request or read fails.
	 */
	private class changeFriendStatus extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			String username = params[0].toString();
			String friend_username = params[1].toString();
			String action = params[2].toString();

			HttpClient client = new DefaultHttpClient();

			HttpPost post = new HttpPost("http://api.example/app/friend/"
					+ "changeFriendStatus");

			try {
				// add request parameters or form parameters
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair("username", username));
				nameValuePairs.add(new BasicNameValuePair("friend_username",
						friend_username));
				nameValuePairs.add(new BasicNameValuePair("action", action));

				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// execute the post request
				HttpResponse response = client.execute(post);
				InputStream is = null;
				if (response != null) {
					try {
						// extract the json string from the post request
						HttpEntity entity = response.getEntity();
						is = entity.getContent();
					} catch (Exception e) {
						Log.e(TAG, "Error in http connection " + e.toString());
					}
				}
				// rebuild the string
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();
				} catch (Exception e) {
					Log.e(TAG, "Error converting result " + e.toString());
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				Log.e(TAG, "Error in http connection " + ex.toString());
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A reply that is not a JSON object with is_success, including the "" returned on
			// failure, is handled by the catch and the buttons stay as they are.
			try {
				Object obj = JSONValue.parse(result);
				JSONObject resultItem = (JSONObject) obj;
				String is_success = resultItem.get("is_success").toString();

				// Code "1" means now following, so the remove button is shown; "2" means
				// unfollowed, so the add button is shown; any other code changes nothing.
				if (is_success.equals("1")) {
					Toast.makeText(getApplicationContext(), "Following User",
							Toast.LENGTH_SHORT).show();

					add_friend_btn.setVisibility(View.GONE);
					remove_friend_btn.setVisibility(View.VISIBLE);

				} else if (is_success.equals("2")) {
					Toast.makeText(getApplicationContext(), "Unfollowed User",
							Toast.LENGTH_SHORT).show();
					add_friend_btn.setVisibility(View.VISIBLE);
					remove_friend_btn.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Asks whether the user already follows the other player. The params are the user's name and
	 * the other player's name, and the reply carries is_friend.
	 */
	private class checkFriendStatus extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			String username = params[0].toString();
			String friend_username = params[1].toString();

			HttpClient client = new DefaultHttpClient();

			HttpPost post = new HttpPost("http://api.example/app/friend/"
					+ "checkFriendStatus");

			try {
				// add request parameters or form parameters
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair("username", username));
				nameValuePairs.add(new BasicNameValuePair("friend_username",
						friend_username));

				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// execute the post request
				HttpResponse response = client.execute(post);
				InputStream is = null;
				if (response != null) {
					try {
						// extract the json string from the post request
						HttpEntity entity = response.getEntity();
						is = entity.getContent();
					} catch (Exception e) {
						Log.e(TAG, "Error in http connection " + e.toString());
					}
				}
				// rebuild the string
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();
				} catch (Exception e) {
					Log.e(TAG, "Error converting result " + e.toString());
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				Log.e(TAG, "Error in http connection " + ex.toString());
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				Object obj = JSONValue.parse(result);
				JSONObject resultItem = (JSONObject) obj;
				String is_friend = resultItem.get("is_friend").toString();

				// Only "0" shows the add button; any other is_friend value is taken as already
				// following and shows remove.
				if (is_friend.equals("0")) {
					add_friend_btn.setVisibility(View.VISIBLE);
					remove_friend_btn.setVisibility(View.GONE);
				} else {
					add_friend_btn.setVisibility(View.GONE);
					remove_friend_btn.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Loads the profile stats for one username and fills the labels, tagline and avatar from the
	 * reply.
	 */
	private class getUserTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String username = params[0].toString();
			String result = "";

			HttpClient client = new DefaultHttpClient();

			HttpPost post = new HttpPost("http://api.example/app/user/"
					+ "getUser");

			try {
				// add request parameters or form parameters
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair("username", username));

				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// execute the post request
				HttpResponse response = client.execute(post);
				InputStream is = null;
				if (response != null) {
					try {
						// extract the json string from the post request
						HttpEntity entity = response.getEntity();
						is = entity.getContent();
					} catch (Exception e) {
						Log.e(TAG, "Error in http connection " + e.toString());
					}
				}
				// rebuild the string
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();
				} catch (Exception e) {
					Log.e(TAG, "Error converting result " + e.toString());
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				Log.e(TAG, "Error in http connection " + ex.toString());
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed before parsing, so the progress dialog closes even when the reply is empty
			// or malformed.
			if (mProgressDialog.isShowing())
				mProgressDialog.dismiss();

			Log.e(TAG, result);
			try {
				Object obj = JSONValue.parse(result);
				JSONObject resultItem = (JSONObject) obj;
				score = resultItem.get("score").toString();
				win_ratio = resultItem.get("win_ratio").toString();
				win_count = resultItem.get("win_count").toString();
				// Overwrites the shared profile_tag, so a later avatar change resends the server's
				// tagline rather than an empty one.
				profile_tag = resultItem.get("profile_tag").toString();
				// The server's avatar index selects from Constants.avatars; an out-of-range or
				// non-numeric value throws into the catch after the text labels are already set.
				int profile_image_id = Integer.parseInt(resultItem.get(
						"profile_image_id").toString());

				score_lbl.setText(score);
				win_count_lbl.setText(win_count);
				win_ratio_lbl.setText(win_ratio + "%");
				user_bio.setText(profile_tag);
				profileImg.setImageResource(Constants.avatars[profile_image_id]);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
