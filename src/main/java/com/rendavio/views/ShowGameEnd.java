/*
 * Shows the end-of-game screen. It reads the finished round's score and game details from the
 * launching Intent and picks a coin reward by comparing scores against the locally stored game. It
 * then posts the result, together with every locally stored response row, to the game server, and
 * fills a per-question list of both players' answers. Control runs from onCreate to PostGameTask,
 * whose onPostExecute fills the opponent panel and then starts GetGameResponsesTask, whose
 * onPostExecute installs a MySimpleArrayAdapter. The fields set in onCreate are shared state that
 * those UI-thread callbacks read later. A share button posts to Facebook, and the first successful
 * feed share shows a reward dialog and refreshes the user.
 */
package com.rendavio.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.rendavio.Constants;
import com.rendavio.MyApplication;
import com.rendavio.PersistentStore;
import com.rendavio.R;
import com.rendavio.Util;
import com.rendavio.models.Game;
import com.rendavio.tasks.PostTask;
import com.rendavio.tasks.updateUserTask;
import com.zenvovio.analytics.LaserAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ShowGameEnd extends Activity {
	private String TAG = "ShowEndGameActivity";
	private PersistentStore db;
	protected MyApplication app;
	Context context;
	/**
	 * 0 means the opponent plays next, a positive id names a game row in the local store, and -1
	 * earns a single coin; any other value leaves game null and coins_earned at 0.
	 */
	int game_id = 0;
	private String player_username;
	private String regId;
	private String opponent_username;
	int playlist_id = 0;
	private String playlist_type;
	private String correct_count;
	String playlist_item_list;
	private ListView listview;

	TextView opponentName;
	TextView playerName;
	Game game = null;
	/**
	 * Only coins_earned has an initializer, but all three are int fields and start at 0;
	 * coins_earned stays 0 unless a branch in onCreate sets it, and that value is what
	 * PostGameTask sends.
	 */
	private int opponent_score, my_score, coins_earned = 0;
	private Button fb_share_btn;
	private Button main_menu_btn;
	private Button main_menu_btn2;
	private UiLifecycleHelper uiHelper;
	/**
	 * Directory where the player's downloaded profile picture, named after the username, is looked
	 * up.
	 */
	private File PATH;
	TextView oppPointsLbl, oppPointsLbl2;
	ImageView playerProfile;
	ImageView opponentProfile;
	ImageView coinsImg;
	private Button show_results_btn;
	/**
	 * The popup panel is shown first; the results panel replaces it when show_results_btn is
	 * pressed.
	 */
	private LinearLayout showPopupLayout;
	private LinearLayout showResultsLayout;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
		setContentView(R.layout.activity_show_game_end);
		getActionBar().hide();
		
		context = getApplicationContext();

		// Facebook lifecycle helper; shareFBDialog hands it the native share dialog call so the
		// result can be matched back to this activity.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);

		if(db==null){
			db = PersistentStore.getInstance(context);
		}
		app = (MyApplication) getApplication();
		player_username = app.getUsername();
		int playerAvatar = app.getProfileAvatar();
		PATH = app.getPATH();
		regId = app.getRegId();

		playerProfile = (ImageView) findViewById(R.id.playerProfile);
		opponentProfile = (ImageView) findViewById(R.id.opponentProfile);
		coinsImg = (ImageView) findViewById(R.id.coinsImg);
		showPopupLayout = (LinearLayout) findViewById(R.id.showPopupLayout);
		showResultsLayout = (LinearLayout) findViewById(R.id.showResultsLayout);
		
		// The second argument is ignored when isUser is true, because setUserProfileImg reads the
		// avatar from app again.
		setUserProfileImg(playerProfile,playerAvatar,true);
		playerName = (TextView) findViewById(R.id.playerName); 
		opponentName = (TextView) findViewById(R.id.opponentName); 
		
		playerName.setText(player_username);
		
		LaserAnalytics.getInstance().activityStart( this, "YOUR_LASER_APP_ID" );
		LaserAnalytics.getInstance().track("activity", "ShowGameEnd");


		Intent intent = getIntent();
		// Each numeric extra must be present as a decimal string, because parseInt throws on null
		// or non-numeric text and onCreate would stop here.
		game_id = Integer.parseInt(intent.getStringExtra("game_id"));
		opponent_username = intent.getStringExtra("username");
		my_score = Integer.parseInt(intent.getStringExtra("game_points"));
		playlist_id = Integer.parseInt(intent.getStringExtra("playlist_id"));
		playlist_item_list = intent.getStringExtra("playlist_item_list");
		correct_count = intent.getStringExtra("correct_count");
		playlist_type = intent.getStringExtra("playlist_type");

		TextView userPointsLbl = (TextView) findViewById(R.id.userPointsLbl); 
		TextView userPointsLbl2 = (TextView) findViewById(R.id.userPointsLbl2);
		oppPointsLbl = (TextView) findViewById(R.id.oppPointsLbl);
		oppPointsLbl2 = (TextView) findViewById(R.id.oppPointsLbl2);

		TextView firstLine = (TextView) findViewById(R.id.firstLine);
		TextView secondLine = (TextView) findViewById(R.id.secondLine);

		userPointsLbl.setText(my_score+"");
		userPointsLbl2.setText("Points");
		
		// Worked example with a turn value of 1: a score of 40 against the opponent's 55 gives 1
		// coin, 55 against 55 gives 2, and 60 against 55 gives 3; with any other turn value the
		// message and coins are left untouched.
		if(game_id==0){
			firstLine.setText("You scored "+my_score+" points!\n\nIt's your opponent's turn next!");
			secondLine.setText("\n(Your score will be updated once your opponent completed their turn)");
		} else if(game_id>0){
			// The returned game is kept in a field because PostGameTask.onPostExecute reads the
			// opponent's name, score and avatar from it.
			game = db.get_game(game_id);
			if(game.getTurn() == 1){
				opponent_score =  game.getOpponent_score();
				Log.e(TAG, "Opponent Score: "+opponent_score);
				if(my_score < opponent_score){
					firstLine.setText("Keep trying! Here's 1 coin for playing!");
					coins_earned = 1;
					coinsImg.setImageResource(R.drawable.coins_1);
				} else if(my_score == opponent_score){
					firstLine.setText("It's a draw! Here's 2 coins for playing!");
					coins_earned = 2;
					coinsImg.setImageResource(R.drawable.coins_2);
				} else {
					firstLine.setText("You won! Here's 3 coins for winning!");
					coins_earned = 3;
					coinsImg.setImageResource(R.drawable.coins_3);
				}
			}
		} else if(game_id==-1){
			firstLine.setText("Here's 1 coin for playing!");
			coins_earned = 1;
			coinsImg.setImageResource(R.drawable.coins_1);
		}
		
		// The summary popup is shown first, whatever branch ran above.
		showPopupLayout.setVisibility(View.VISIBLE);
		showResultsLayout.setVisibility(View.GONE);
		
		// Builds one JSON object per row of the local responses table, so every stored row is
		// sent, not only this game's rows.
		JSONArray gameResponses = new JSONArray();
		SQLiteDatabase db2 = db.getReadableDatabase();

		try {
			// Columns are read by position, from 1 to 6, so this depends on the table's column
			// order; column 0 is not sent. The keys go into the payload exactly as they are
			// spelled here.
			Cursor cursor = db2.rawQuery("SELECT * from rendavio_game_responses", null);
			if (cursor.moveToFirst()) {
				do{
					JSONObject jObject = new JSONObject();
					jObject.put("playlist_item_id",cursor.getString(1));
					jObject.put("question_answer",cursor.getString(2));
					jObject.put("user_answer",cursor.getString(3));
					jObject.put("user_correct_flag",cursor.getString(4));
					jObject.put("reponse_time",cursor.getString(5));
					jObject.put("qustion_answer_set",cursor.getString(6));
					gameResponses.add(jObject);
				}while(cursor.moveToNext());
			}
			cursor.close();
		} catch(Exception e){
			e.printStackTrace();
		}

		// if cellular or wifi is enabled
		if(Util.checkConnection(context)){
			new PostGameTask(gameResponses).execute();
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				// Empty handler; the button only dismisses the dialog.
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			alertDialog.setMessage("Unable to connect to the internet. Please try again.");
			alertDialog.setTitle("No Internet Connection");
			alertDialog.show();
		}
		
		show_results_btn = (Button) findViewById(R.id.show_results_btn);				
		// Only swaps the panels; the list may still be empty if the background tasks have not
		// finished.
		show_results_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPopupLayout.setVisibility(View.GONE);
				showResultsLayout.setVisibility(View.VISIBLE);
			}
		});

		fb_share_btn = (Button) findViewById(R.id.fb_share_btn);				
		fb_share_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareFBDialog("I've scored "+my_score+" points playing RendaVio! Join me in this KPop Music Video Trivia game!");
			}
		});

		main_menu_btn2 = (Button) findViewById(R.id.main_menu_btn2);				
		main_menu_btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MainMenuFragmentActivity.class);
				// finish() removes this screen, so going back from the main menu does not return
				// to it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		});

		// Same action as main_menu_btn2; each panel has its own main menu button.
		main_menu_btn = (Button) findViewById(R.id.main_menu_btn);				
		main_menu_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MainMenuFragmentActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		});

		// Stays without an adapter until GetGameResponsesTask parses a non-empty player response.
		listview = (ListView) findViewById(R.id.listview);

	}

	/**
	 * Prefers the native share dialog when Facebook can present it and otherwise falls back to the
	 * web feed dialog. Only the feed path reaches updateUserFacebookShare; the native path's
	 * result goes through uiHelper instead.
	 */
	private void shareFBDialog(String desc) {
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(), 
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			Toast.makeText(getApplicationContext(), "Loading Facebook Share", Toast.LENGTH_SHORT).show();

			// The current time appended to the picture address makes each share request a distinct
			// image URL, so a cached copy is not reused.
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
			.setLink("https://www.game-site.example/?r="+app.getReferral_code())
			.setCaption("Music Video Challenge For KPop Fans")
			.setPicture("http://game-site.example/site/images/facebook_post_image.png?fbrefresh="+System.currentTimeMillis())
			.setDescription(desc)
			.setName("RendaVio")
			.build();
			// Registers the pending call with the helper so the share result can be matched to
			// this dialog.
			uiHelper.trackPendingDialogCall(shareDialog.present());
		}
		else {
			publishFeedDialog(desc);
		}
	}

	/**
	 * Needs an open active Facebook session; without one it prompts the user to log in and builds
	 * no dialog.
	 */
	private void publishFeedDialog(String desc)
	{
		Session session = Session.getActiveSession();
		boolean fbOpened = false;
		
		if (session != null && session.isOpened()) {
			fbOpened=true;
		}
		if(!fbOpened){
			Toast.makeText(getApplicationContext(), "Please Login With Facebook First!", Toast.LENGTH_SHORT).show();
			showErrorFBNotFoundDialog();
		} else {
			try {
				Bundle params = new Bundle();
				params.putString("name", "RendaVio");
				params.putString("caption", "Music Video Challenge For KPop Fans");
				params.putString("description", desc);
				params.putString("link", "https://www.game-site.example/?r="+app.getReferral_code());
				params.putString("picture", "http://game-site.example/site/images/facebook_post_image.png?fbrefresh="+System.currentTimeMillis());

				WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this,
						Session.getActiveSession(),
						params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {

							@Override
							public void onComplete(Bundle values,
									FacebookException error) {
								// There are four outcomes: a post id means the story was posted,
								// no id means Cancel was pressed, a cancel exception means the
								// dialog was closed, and any other error is reported as a failure.
								if (error == null) {
									// When the story is posted, record the share
									final String postId = values.getString("post_id");
									if (postId != null) {
										updateUserFacebookShare();
									} else {
										// User clicked the Cancel button
										Toast.makeText(getApplicationContext(), 
												"Publish cancelled", 
												Toast.LENGTH_SHORT).show();
										LaserAnalytics.getInstance().track("click", "cancel facebook share");
									}
								} else if (error instanceof FacebookOperationCanceledException) {
									// User clicked the "x" button
									Toast.makeText(getApplicationContext(), 
											"Publish cancelled", 
											Toast.LENGTH_SHORT).show();
									LaserAnalytics.getInstance().track("click", "cancel facebook share");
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
				e.printStackTrace();
			}
		}
	}

	/**
	 * The neutral button opens SettingsActivity, where the user can log in with Facebook; the
	 * dialog has no other action.
	 */
	private void showErrorFBNotFoundDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setNeutralButton("Go to Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(intent);
			}
		});

		alertDialog.setMessage("Please login with Facebook first");
		alertDialog.setTitle("Facebook Login Required");
		alertDialog.show();
	}

	/**
	 * Shown from updateUserFacebookShare only when the app's share count is 0.
	 */
	private void showMessageDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setNeutralButton("Go to My Playlists", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(getApplicationContext(), MyPlaylistActivity.class);
				startActivity(intent);
			}
		});

		alertDialog.setMessage("Here's a special playlist for you!");
		alertDialog.setTitle("Thanks for Sharing");
		alertDialog.show();
	}

	/**
	 * Reports a successful feed share by posting {"action":"user_post_facebook","value":"true"}
	 * through PostTask for this username. When the app's share count is 0, it also shows the
	 * reward dialog and runs updateUserTask with the username and registration id.
	 */
	public void updateUserFacebookShare(){
		LaserAnalytics.getInstance().track("click", "facebook share successful");
		JSONObject obj = new JSONObject();
		obj.put("action", "user_post_facebook");
		obj.put("value", "true");

		String jsonString = obj.toJSONString();
		new PostTask().execute("Fbsharing/update",player_username,jsonString);
		if(app.getFbshare_count()==0){
			showMessageDialog();
			new updateUserTask(context,app).execute(player_username,regId);
		}
		Toast.makeText(getApplicationContext(), "Facebook Post Shared Successfully!", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
	}

	/**
	 * Fetches both players' responses for game_id and turns them into list rows; it is started
	 * only from PostGameTask.onPostExecute, after the result post returns.
	 */
	private class GetGameResponsesTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected void onPreExecute() {
			// do nothing for now
		}
		@Override
		protected String doInBackground(String... params) {
			// set up the http client
			HttpClient httpclient = new DefaultHttpClient();    
			HttpPost httppost = new HttpPost("http://api.game-server.example/app/games/getGameResponses");
			// Stays empty if the request fails, so onPostExecute then gets an empty string, its
			// parsing fails inside the try, and the list gets no adapter.
			String responseStr = "";
			// start processing the request. The response is returned by execute()
			try{
				// put in all the parameters we need
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("username", player_username));
				nameValuePairs.add(new BasicNameValuePair("game_id", String.valueOf(game_id)));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpEntity entity = httpclient.execute(httppost).getEntity();
				InputStream content = entity.getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				String s="";
				// readLine drops line breaks, so a multi-line response is joined with no
				// separators before parsing.
				while ((s = buffer.readLine()) != null) {
					responseStr += s;
				}
				return responseStr;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return responseStr;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			// Six parallel lists; the same index refers to the same question across the user lists
			// and, when present, the opponent lists.
			List<String> user_answer_list = new ArrayList<String>();      
			List<Integer> user_correct_list = new ArrayList<Integer>();
			List<String> user_response_time_list = new ArrayList<String>();
			List<String> opp_answer_list = new ArrayList<String>();      
			List<Integer> opp_correct_list = new ArrayList<Integer>();
			List<String> opp_response_time_list = new ArrayList<String>();
			Log.e(TAG, "result: "+result);

			try {

				// Expects an array of objects whose player_response and opponent_response values
				// are themselves JSON array text, so each is parsed a second time below.
				JSONArray resultParsed = (JSONArray) JSONValue.parse(result);
				for(int i=0;i<resultParsed.size();i++){
					JSONObject resultItem = (JSONObject) resultParsed.get(i);
					String player_response = resultItem.get("player_response").toString();
					String opponent_response = resultItem.get("opponent_response").toString();

					// parse out player response
					JSONArray resultParsed2 = (JSONArray) JSONValue.parse(player_response);
					// An empty player response ends the method, and no adapter is set from this
					// item or any later one.
					if(resultParsed2.size()==0){
						return;
					}

					for(int j=0;j<resultParsed2.size();j++){

						JSONObject resultItem2 = (JSONObject) resultParsed2.get(j);

						String user_answer = resultItem2.get("user_answer").toString();
						int response_time = Integer.parseInt(resultItem2.get("response_time").toString());
						int user_correct_flag = Integer.parseInt(resultItem2.get("user_correct_flag").toString());

						user_answer_list.add(user_answer);
						user_correct_list.add(user_correct_flag);
						// Milliseconds are rounded to whole seconds: 1499 gives 1 ("1 second"),
						// 2500 gives 3 ("3 seconds"), and 400 rounds to 0 but the check below
						// still shows "1 second".
						int response = Math.round(response_time/1000f);
						if(response<=1){
							user_response_time_list.add("1 second");
						} else {
							user_response_time_list.add(String.valueOf(response)+" seconds");
						}

					}
					// parse out opponent response
					JSONArray resultParsed3 = (JSONArray) JSONValue.parse(opponent_response);
					// An empty opponent array leaves the opponent lists shorter than the player's;
					// the adapter then leaves those opponent columns unfilled.
					if(resultParsed3.size()>0){
						for(int k=0;k<resultParsed3.size();k++){

							JSONObject resultItem3 = (JSONObject) resultParsed3.get(k);

							String user_answer = resultItem3.get("user_answer").toString();
							int response_time = Integer.parseInt(resultItem3.get("response_time").toString());
							int user_correct_flag = Integer.parseInt(resultItem3.get("user_correct_flag").toString());

							opp_answer_list.add(user_answer);
							opp_correct_list.add(user_correct_flag);
							int response = Math.round(response_time/1000f);
							if(response<=1){
								opp_response_time_list.add("1 second");
							} else {
								opp_response_time_list.add(String.valueOf(response)+" seconds");
							}

						}
					}


					// The lists are not cleared between outer items and a new adapter is set each
					// pass, so the last adapter holds the rows of all items read so far.
					String[] user_answer_arr = user_answer_list.toArray(new String[user_answer_list.size()]);
					String[] user_response_time_arr = user_response_time_list.toArray(new String[user_response_time_list.size()]);
					Integer[] user_correct_arr = user_correct_list.toArray(new Integer[user_correct_list.size()]);
					String[] opp_answer_arr = opp_answer_list.toArray(new String[opp_answer_list.size()]);
					String[] opp_response_time_arr = opp_response_time_list.toArray(new String[opp_response_time_list.size()]);
					Integer[] opp_correct_arr = opp_correct_list.toArray(new Integer[opp_correct_list.size()]);

					// Uses the application context saved in onCreate for the adapter and its
					// inflater.
					MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(context, 
							user_answer_arr,
							user_response_time_arr,
							user_correct_arr,
							opp_answer_arr,
							opp_response_time_arr,
							opp_correct_arr);
					listview.setAdapter(adapter);

				}

			} catch(Exception e){
				e.printStackTrace();
			}

		}
	}

	/**
	 * The row count comes from user_answer_arr, passed to super. Every other array is read at the
	 * same position, so the user arrays must be at least that long, while the opponent arrays may
	 * be shorter.
	 */
	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] user_answer_arr;
		private final String[] user_response_time_arr;
		private final Integer[] user_correct_arr;
		private final String[] opp_answer_arr;
		private final String[] opp_response_time_arr;
		private final Integer[] opp_correct_arr;

		public MySimpleArrayAdapter(Context context,  
				String[] user_answer_arr, String[] user_response_time_arr, Integer[] user_correct_arr, 
				String[] opp_answer_arr, String[] opp_response_time_arr, Integer[] opp_correct_arr){
			super(context, R.layout.list_item_show_game_end, user_answer_arr);
			this.context = context;
			this.user_answer_arr = user_answer_arr;
			this.user_correct_arr = user_correct_arr;
			this.user_response_time_arr = user_response_time_arr;
			this.opp_answer_arr = opp_answer_arr;
			this.opp_correct_arr = opp_correct_arr;
			this.opp_response_time_arr = opp_response_time_arr;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each row shows the player's answer in the unsuffixed views and the opponent's answer
			// in the views ending in 2.
			View rowView = inflater.inflate(R.layout.list_item_show_game_end, parent, false);

			TextView firstLineTextView = (TextView) rowView.findViewById(R.id.firstLine);
			TextView secondLineTextView = (TextView) rowView.findViewById(R.id.secondLine);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			firstLineTextView.setText(user_answer_arr[position]);
			// A correct flag of 1 shows a check and the response time; any other value shows a
			// cross and leaves the second line as the layout defines it.
			if(user_correct_arr[position]==1){
				imageView.setImageResource(R.drawable.check);
				secondLineTextView.setText(user_response_time_arr[position]);
			} else {
				imageView.setImageResource(R.drawable.cross);
			}

			// Guards against shorter opponent arrays, for example when the opponent has not played
			// yet, and leaves those opponent views at their layout defaults.
			if(opp_answer_arr.length>position){
				ImageView imageView2 = (ImageView) rowView.findViewById(R.id.icon2);
				TextView firstLineTextView2 = (TextView) rowView.findViewById(R.id.firstLine2);
				TextView secondLineTextView2 = (TextView) rowView.findViewById(R.id.secondLine2);
				firstLineTextView2.setText(opp_answer_arr[position]);
				if(opp_correct_arr[position]==1){
					imageView2.setImageResource(R.drawable.check);
					secondLineTextView2.setText(opp_response_time_arr[position]);
				} else {
					imageView2.setImageResource(R.drawable.cross);
				}

			}
			return rowView;
		}
	}

	/**
	 * Posts the finished round together with the response rows collected in onCreate, then sets up
	 * the opponent panel and starts the response fetch.
	 */
	private class PostGameTask extends AsyncTask<String, Integer, String>
	{
		private JSONArray gameResponses;
		private PostGameTask(JSONArray gameResponses) {
			this.gameResponses = gameResponses;
		}
		@Override
		protected void onPreExecute() {
			// do nothing for now
		}
		@Override
		protected String doInBackground(String... params) {
			// set up the http client
			HttpClient httpclient = new DefaultHttpClient();    
			HttpPost httppost = new HttpPost("http://api.game-server.example/app/games/postGame");
			String responseStr = "";
			// start processing the request. The response is returned by execute()
			try{
				// put in all the parameters we need
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("username", player_username));
				nameValuePairs.add(new BasicNameValuePair("opponent_username", opponent_username));
				nameValuePairs.add(new BasicNameValuePair("score", String.valueOf(my_score)));
				nameValuePairs.add(new BasicNameValuePair("game_id", String.valueOf(game_id)));
				nameValuePairs.add(new BasicNameValuePair("playlist_id", String.valueOf(playlist_id)));
				// String.valueOf turns a missing playlist_type into the literal text "null", while
				// playlist_item_list and correct_count are passed as they are.
				nameValuePairs.add(new BasicNameValuePair("playlist_type", String.valueOf(playlist_type)));
				nameValuePairs.add(new BasicNameValuePair("coins_earned", String.valueOf(coins_earned)));
				nameValuePairs.add(new BasicNameValuePair("playlist_item_list", playlist_item_list));
				nameValuePairs.add(new BasicNameValuePair("correct_count", correct_count));
				// json-simple renders the array as JSON text, so the server receives it as a
				// single form field.
				nameValuePairs.add(new BasicNameValuePair("gameResponses", gameResponses.toString()));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpEntity entity = httpclient.execute(httppost).getEntity();
				InputStream content = entity.getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				String s="";
				while ((s = buffer.readLine()) != null) {
					responseStr += s;
				}
				return responseStr;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return responseStr;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {

			// The response is only logged; the panel update below does not depend on whether the
			// post succeeded.
			Log.e(TAG, "results: "+result);

			// For game_id 0, avatar index 0 and waiting text stand in for the opponent. For a
			// positive id, the opponent comes from the locally stored game. For -1, the panel is
			// left as laid out.
			if(game_id==0){
				try {
					setUserProfileImg(opponentProfile,0,false);
					oppPointsLbl.setText("Waiting");
					oppPointsLbl2.setText("for oppponent");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(game_id>0){
				opponentName.setText(game.getOpponent_name());
				oppPointsLbl.setText(game.getOpponent_score()+"");
				oppPointsLbl2.setText("Points");
				setUserProfileImg(opponentProfile,game.getOpponent_profile_image_id(),false);
			}

			// The fetch is started only here, after the post completes, so the two requests run
			// one after the other.
			new GetGameResponsesTask().execute();

		}


	}

	/**
	 * For the player, it loads PATH/username.jpg when the profile image setting is not "default"
	 * and the file exists, and otherwise uses the avatar index from app. For the opponent, it uses
	 * the given avatar index. An index outside Constants.avatars throws, the exception is caught,
	 * and the image stays as it was.
	 */
	private void setUserProfileImg(ImageView profileImg,int opponent_profile_image_id, boolean isUser) {
		try {

			if(isUser==true){
				if (!app.getProfileImg().equals("default")) {
					File outputFile = new File(PATH,player_username + ".jpg");
					// If the file is missing, the image view keeps its layout image and no avatar
					// is used in its place.
					if (outputFile.exists()) {
						Bitmap myBitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
						profileImg.setImageBitmap(myBitmap);
					}
				} else {
					int position = app.getProfileAvatar();
					profileImg.setImageResource(Constants.avatars[position]);
				}
			} else {
				profileImg.setImageResource(Constants.avatars[opponent_profile_image_id]);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}



}
